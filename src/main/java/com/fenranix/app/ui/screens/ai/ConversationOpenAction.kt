/*
 * Pairs an open callback with one conversation so it can be called without arguments, handing over
 * that conversation's id.
 */
package com.fenranix.app.ui.screens.ai

import com.fenranix.app.data.model.AiConversationMeta
import kotlin.jvm.functions.Function0

internal class ConversationOpenAction(
    private val onOpen: (String) -> Unit,
    private val c: AiConversationMeta,
) : Function0<Unit> {
    override fun invoke() = onOpen(c.id)
}
