package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.EventItem

/** LazyColumn `items` 的 key 生成器：按下标取列表项并求其 key。 */
class NoticeItemKey(
    private val key: (EventItem) -> Any,
    private val items: List<EventItem>,
) : (Int) -> Any {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
