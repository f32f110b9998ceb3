/*
 * HTTP methods as the header interceptor sees them.
 */
package com.jalrovik.common.network.retrofit

object RequestMethod {
    /** Whether a request of this method carries a body that can be read and rebuilt. */
    fun supportBody(method: String): Boolean = method in setOf("POST", "PUT", "PATCH", "DELETE")
}
