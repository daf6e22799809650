/*
 * Turns notice-card taps into view model calls. Opening pushes the notice detail sub-page;
 * favouriting duplicates the event and confirms with a toast.
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.state.AppViewModel

/** 告示卡片：打开通知详情子页。 */
class OpenNoticeHandler(
    private val viewModel: AppViewModel,
) : (EventItem) -> Unit {
    /**
     * The event id is the sub-page argument.
     */
    override fun invoke(event: EventItem) = viewModel.pushSub("notice-detail", event.title, event.id)
}

/** 告示卡片：收藏，把这条通知复制一份到自己的事件里。 */
class FavoriteNoticeHandler(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.duplicateEvent(id)
        viewModel.showToast("已收藏到我的事件", "star")
    }
}
