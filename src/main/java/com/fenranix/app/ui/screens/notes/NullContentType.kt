/*
 * A content-type function that returns null for every item.
 */
package com.fenranix.app.ui.screens.notes

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
