/*
 * Extensions shared by the base screens and utilities: click throttling, a toast, runtime
 * permissions through PermissionFra, and view models and view bindings created from the type
 * arguments that a subclass gives to BaseActivity or BaseFragment.
 */
package com.jalrovik.common.ext

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewbinding.ViewBinding
import com.blankj.utilcode.util.ToastUtils
import com.jalrovik.common.utils.PermissionFra
import java.lang.reflect.ParameterizedType

private var lastClickTime = 0L

/**
 * Runs action on a click unless another click went through less than interval ms before.
 */
fun View.clickNoRepeat(interval: Long = 500, action: (view: View) -> Unit) {
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClickTime >= interval) {
            lastClickTime = now
            action(it)
        }
    }
}

fun showToast(msg: String?) {
    ToastUtils.showShort(msg)
}

/**
 * Requests permissions with a PermissionFra added to this activity; success runs once all are granted.
 */
fun FragmentActivity.xPermission(permissions: Array<String>, success: () -> Unit) {
    val fragment = PermissionFra()
    fragment.permissions = permissions
    fragment.succeed = success
    supportFragmentManager.beginTransaction().add(fragment, PermissionFra.TAG).commitAllowingStateLoss()
}

/**
 * The first type argument of owner's generic superclasses that is a base, such as the VM of
 * BaseActivity<VM, VB>.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> typeArgument(owner: Any, base: Class<T>): Class<T> {
    var cls: Class<*>? = owner.javaClass
    while (cls != null) {
        (cls.genericSuperclass as? ParameterizedType)?.actualTypeArguments
            ?.firstOrNull { it is Class<*> && base.isAssignableFrom(it) }?.let { return it as Class<T> }
        cls = cls.superclass
    }
    throw IllegalArgumentException("${owner.javaClass.name} gives no ${base.simpleName} type argument")
}

@Suppress("UNCHECKED_CAST")
fun <VM : ViewModel> createViewModel(owner: ViewModelStoreOwner): VM =
    ViewModelProvider(owner).get(typeArgument(owner, ViewModel::class.java)) as VM

@Suppress("UNCHECKED_CAST")
fun <VB : ViewBinding> inflateBinding(activity: Activity): VB =
    typeArgument(activity, ViewBinding::class.java).getMethod("inflate", LayoutInflater::class.java)
        .invoke(null, activity.layoutInflater) as VB

@Suppress("UNCHECKED_CAST")
fun <VB : ViewBinding> inflateBinding(
    fragment: Fragment, inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean
): VB = typeArgument(fragment, ViewBinding::class.java)
    .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
    .invoke(null, inflater, container, attachToParent) as VB
