/*
 * ARouter service contract whose result map Router.go hands back to callers.
 */
package com.jalrovik.common.utils.arouterUtil

import com.alibaba.android.arouter.facade.template.IProvider

interface Xprovider : IProvider {
    fun result(): Map<String, Any>
}
