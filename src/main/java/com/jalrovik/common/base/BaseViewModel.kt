/*
 * Base view model exposing a lazily built group of event channels for the loading dialog and for
 * empty, error and success states, which views observe to update shared UI.
 */
package com.jalrovik.common.base

import androidx.lifecycle.ViewModel

import com.kunminx.architecture.domain.message.MutableResult

import me.hgj.mvvmhelper.net.LoadStatusEntity
import me.hgj.mvvmhelper.net.LoadingDialogEntity

open class BaseViewModel : ViewModel() {

    val loadingChange: UiLoadingChange by lazy { UiLoadingChange() }

    /**
     * Inner class, so each instance belongs to its view model. Each channel is created on first
     * access.
     */
    inner class UiLoadingChange {
        val loading: MutableResult<LoadingDialogEntity> by lazy { MutableResult() }
        val showEmpty: MutableResult<LoadStatusEntity> by lazy { MutableResult() }
        val showError: MutableResult<LoadStatusEntity> by lazy { MutableResult() }
        val showSuccess: MutableResult<Boolean> by lazy { MutableResult() }
    }
}
