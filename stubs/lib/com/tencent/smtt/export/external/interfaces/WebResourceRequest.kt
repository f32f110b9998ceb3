/*
 * Stand-in for the Tencent X5 WebResourceRequest (not served): the requested url.
 */
package com.tencent.smtt.export.external.interfaces

import android.net.Uri

open class WebResourceRequest(val url: Uri)
