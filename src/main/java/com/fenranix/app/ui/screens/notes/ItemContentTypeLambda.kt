/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.fenranix.app.ui.screens.notes

internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
