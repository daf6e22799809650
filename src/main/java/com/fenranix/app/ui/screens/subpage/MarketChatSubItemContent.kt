/*
 * Turns the message at one list index into a ChatBubble. The bubble counts as the user's own when
 * the sender id equals meId, and its avatar data comes from the profile in the current app state.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel

internal class MarketChatSubItemContent(
    private val items: List<ChatMessage>,
    private val meId: String,
    private val viewModel: AppViewModel,
    private val state: State<AppState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie inside items; an out-of-range index throws IndexOutOfBoundsException.
        val m = items[index]
        ChatBubble(
            msg = m,
            mine = m.senderId == meId,
            meAvatarUri = state.value.profile.avatarUri,
            meInitial = state.value.profile.initial,
            viewModel = viewModel,
        )
    }
}
