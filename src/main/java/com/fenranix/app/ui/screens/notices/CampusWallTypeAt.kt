/*
 * Turns an item-based contentType function into an index-based one by applying it to items[i].
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.WallPost

internal class CampusWallTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<WallPost>
) : Function1<Int, Any?> {
    override operator fun invoke(`i`: Int): Any? = contentType(items[i])
}
