/*
 * Stand-in for MvvmHelper's LoadingDialogEntity (not served): whether the loading dialog shows.
 */
package me.hgj.mvvmhelper.net

data class LoadingDialogEntity(val isShow: Boolean = false, val loadingMessage: String = "")
