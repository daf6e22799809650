/*
 * Maps a list index to a content type by fetching that event from items and applying the supplied
 * contentType function.
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.EventItem

/** LazyColumn `items` 的 contentType：按下标取列表项并求其 contentType。 */
class NoticeItemContentType(
    private val contentType: (EventItem) -> Any?,
    private val items: List<EventItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
