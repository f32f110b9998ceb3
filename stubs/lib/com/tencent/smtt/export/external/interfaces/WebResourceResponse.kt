/*
 * Stand-in for the Tencent X5 WebResourceResponse (not served): the system response type.
 */
package com.tencent.smtt.export.external.interfaces

import java.io.InputStream

open class WebResourceResponse(mimeType: String?, encoding: String?, data: InputStream?) :
    android.webkit.WebResourceResponse(mimeType, encoding, data)
