/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.fenranix.app.ui.screens.notes

internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
