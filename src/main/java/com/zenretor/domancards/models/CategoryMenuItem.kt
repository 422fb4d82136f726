/*
 * Menu entry that wraps a category with its translation and reports TYPE_CATEGORY.
 */
package com.zenretor.domancards.models

class CategoryMenuItem(val categoryWithTranslation: CategoryWithTranslation) : ListMenuItem() {
    override fun getType(): Int {
        return ListMenuItem.TYPE_CATEGORY
    }
}
