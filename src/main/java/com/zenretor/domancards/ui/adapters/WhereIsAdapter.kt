/*
 * Supplies a ViewPager2 with a fixed number of pages, each built as a WhereIsFragment from its
 * position.
 */
package com.zenretor.domancards.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zenretor.domancards.ui.fragments.WhereIsFragment

class WhereIsAdapter(
    fragmentActivity: FragmentActivity, private val itemsCount: Int,
) : FragmentStateAdapter(fragmentActivity) {

    /**
     * The count is set once at construction, so the pages run from 0 to itemsCount minus one.
     */
    override fun getItemCount(): Int {
        return itemsCount
    }

    override fun createFragment(position: Int): Fragment {
        return WhereIsFragment.newInstance(position)
    }

}
