/*
 * Deletes a notice card's event by handing its id straight to the view model's deleteEvent.
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.ui.state.AppViewModel

/**
 * 告示卡片：删除票据。
 */
class NoticeDeleteHandler(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteEvent(id)
    }
}
