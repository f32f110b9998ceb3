/*
 * ViewPager2 adapter that serves fragments from a fixed list, one page per entry.
 */
package com.jalrovik.common.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class BaseViewpager2Adapter(var activity: FragmentActivity, var list: List<Fragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = list.size

    /**
     * Hands back the list's own instance instead of creating a new fragment.
     */
    override fun createFragment(position: Int): Fragment = list[position]
}
