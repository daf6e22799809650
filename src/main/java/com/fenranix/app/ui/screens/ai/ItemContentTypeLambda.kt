package com.fenranix.app.ui.screens.ai

import kotlin.jvm.functions.Function1

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Same index rule as the key mapping; the item is passed to contentType unchanged.
     */
    override fun invoke(idx: Int) = contentType(items[idx])
}
