/*
 * Stand-in for MvvmHelper's LoadStatusEntity (not served): the state sent to empty and error views.
 */
package me.hgj.mvvmhelper.net

data class LoadStatusEntity(val requestCode: String = "", val errorMessage: String = "")
