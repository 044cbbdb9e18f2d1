/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.dallalin.app.features.message

internal class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
