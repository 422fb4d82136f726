/*
 * Mutable holder that pairs a text string with an Int icon value.
 */
package com.zenretor.domancards.common

class TextImageItem (var text: String, var icon: Int)
