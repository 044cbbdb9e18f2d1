/*
 * Turns a per-item content-type function into a lookup by index, which may return null.
 */
package com.dallalin.app.features.message

internal class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
