/*
 * Pairs a file path with a URL as one data-class value.
 */
package com.jalrovik.common.network.file

data class FileParams(
    val path: String,
    val url: String
)
