/*
 * Base fragment that inflates its view binding in onCreateView and releases it in onDestroyView,
 * so the view tree is not held after the view is gone. The view model is created on first use, and
 * click wiring runs in onViewCreated.
 */
package com.jalrovik.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import com.jalrovik.common.ext.createViewModel
import com.jalrovik.common.ext.inflateBinding

abstract class BaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {
    protected val vm: VM by lazy { createViewModel(this) }
    protected var binding: VB? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because binding is null at those
     * times.
     */
    val vb: VB get() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = inflateBinding(this, inflater, container, false)
        return vb.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindViewClick()
    }

    open fun onBindViewClick() {}

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
