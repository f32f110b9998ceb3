/*
 * Pager adapter that builds each page fragment from a FragmentPagerItems list. instantiateItem
 * records each created fragment by position, destroyItem forgets it, and getPage reads the record
 * so callers can reach a live page. Only the current fragment is resumed.
 */
package com.jalrovik.common.base

import android.view.ViewGroup

import androidx.collection.SparseArrayCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

import java.lang.ref.WeakReference

/**
 * fm must be non-null, because the !! throws otherwise.
 */
class BaseFragmentAdapter(fm: FragmentManager?, private val pages: FragmentPagerItems) :
    FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Weak references let released fragments be collected, and getPage then returns null for those
     * positions.
     */
    private val holder = SparseArrayCompat<WeakReference<Fragment>>(pages.size)

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment =
        getPagerItem(position).instantiate(pages.context, position)

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).apply {
            if (this is Fragment) {
                holder.put(position, WeakReference(this))
            }
        }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        holder.remove(position)
        super.destroyItem(container, position, obj)
    }

    override fun getPageTitle(position: Int): CharSequence? = getPagerItem(position).title

    override fun getPageWidth(position: Int): Float = getPagerItem(position).width

    fun getPage(position: Int): Fragment? = holder[position]?.get()

    /**
     * Throws ClassCastException if an entry is not a FragmentPagerItem.
     */
    protected fun getPagerItem(position: Int): FragmentPagerItem =
        pages[position] as FragmentPagerItem
}
