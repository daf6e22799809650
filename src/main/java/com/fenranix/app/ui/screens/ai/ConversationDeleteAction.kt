/*
 * Wraps a delete callback and one conversation into a no-argument action that passes that
 * conversation's id.
 */
package com.fenranix.app.ui.screens.ai

import com.fenranix.app.data.model.AiConversationMeta
import kotlin.jvm.functions.Function0

internal class ConversationDeleteAction(
    private val onDelete: (String) -> Unit,
    private val c: AiConversationMeta,
) : Function0<Unit> {
    override fun invoke() = onDelete(c.id)
}
