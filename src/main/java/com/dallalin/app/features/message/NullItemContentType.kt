/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dallalin.app.features.message

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
