/*
 * Holds one chat transcript entry for display; only the sender tag and the text are required.
 */
package com.fenranix.app.ui.state

import android.graphics.Bitmap
import com.fenranix.app.ai.EventAction

/**
 * Optional fields default to empty, false or null, so a plain text message needs just two
 * arguments.
 */
data class AiChatMessageUi(
    val who: String,
    val text: String,
    val image: Bitmap? = null,
    val imageUrl: String = "",
    val isGeneratingImage: Boolean = false,
    val thinkingContent: String = "",
    val actions: List<EventAction> = emptyList(),
    val actionStatus: String = "",
    val actionResult: String = "",
)
