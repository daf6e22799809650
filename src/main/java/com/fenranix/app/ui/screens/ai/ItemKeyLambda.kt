package com.fenranix.app.ui.screens.ai

import kotlin.jvm.functions.Function1

/** Maps a list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * idx must be in 0 until items.size, or items[idx] throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int) = key(items[idx])
}
