/*
 * Mutable generic holder for a response envelope with string code and message fields, where data
 * and extensions share type T, and toString prints all six fields.
 */
package com.jalrovik.common.network.retrofit

import androidx.annotation.Keep

@Keep
class ResponseData<T> {
    var code: String? = null
    var msg: String? = null
    var data: T? = null
    var totalMillis: String? = null
    var extensions: T? = null
    var info: String? = null

    override fun toString(): String {
        return "Data(msg=$msg, totalMillis=$totalMillis, data=$data, code=$code, extensions=$extensions, info=$info)"
    }


}
