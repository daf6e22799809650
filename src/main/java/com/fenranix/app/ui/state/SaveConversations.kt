/*
 * Saves each fetched conversation through conversationStore, in list order.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AiConversation

/** 把拉取到的会话逐条存入本地。 */
internal fun AppViewModel.saveConversations(convs: List<AiConversation>) {
    convs.forEach { conversationStore.save(it) }
}
