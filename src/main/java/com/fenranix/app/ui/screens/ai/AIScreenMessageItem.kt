/*
 * Draws one message of the AI chat as an item in a lazy list. User messages sit on the right and
 * others on the left. The bubble shows one of three things, checked in order: an image-generation
 * shimmer, three dots while a streamed AI reply is still empty, or the full content with its
 * reasoning block, attached image and Markdown text. AI messages that carry actions also get a
 * confirmation card below the bubble. That card reports the message's index back to the view
 * model.
 */
package com.fenranix.app.ui.screens.ai

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.fenranix.app.ui.components.MarkdownText
import com.fenranix.app.ui.components.RemoteImage
import com.fenranix.app.ui.state.AiChatMessageUi
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * The index must be this message's position in msgs. It decides whether the thinking block counts
 * as streaming, and it selects which message the confirm and cancel callbacks act on.
 */
@Composable
internal fun LazyItemScope.AIMessageItem(
    ui: AiChatMessageUi,
    index: Int,
    msgs: List<AiChatMessageUi>,
    streaming: Boolean,
    viewModel: AppViewModel,
    state: State<AppState>,
    tokens: ThemeTokens,
) {
    val isMe = ui.who == "me"
    // streaming applies to the whole list, so any AI message with empty text gets the dots while
    // it is true.
    val isEmpty = ui.who == "ai" && ui.text.isEmpty() && streaming
    // User bubbles get a 6dp bottom-start corner and other bubbles a 6dp bottom-end corner. All
    // remaining corners are 20dp.
    val bubbleShape = RoundedCornerShape(
        topStart = 20.dp,
        topEnd = 20.dp,
        bottomStart = if (isMe) 6.dp else 20.dp,
        bottomEnd = if (isMe) 20.dp else 6.dp,
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (ui.who == "me") Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The shadow comes before the clip so it follows the bubble outline. The background is
            // applied after clipping, so it fills only the rounded shape. User bubbles get a 0dp
            // border. Padding comes last, so the content is inset within the border.
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .shadow(2.dp, bubbleShape)
                    .clip(bubbleShape)
                    .background(if (isMe) tokens.accent else tokens.surface)
                    .border(if (isMe) 0.dp else 1.dp, tokens.border, bubbleShape)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                // The shimmer wins over all other content, so an AI message generating an image
                // hides its text, thinking and picture even if they are set.
                if (ui.isGeneratingImage && ui.who == "ai") {
                    ImageGeneratingShimmer(tokens.accent)
                } else if (isEmpty) {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // These three dots are static 7dp circles with no animation.
                        repeat(3) {
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(tokens.text3),
                            )
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (ui.thinkingContent.isNotBlank() && !isMe) {
                            // isStreaming is true only for the last message of a streaming list.
                            // For example, with four messages and streaming on, index 3 gives true
                            // and index 2 gives false, so earlier reasoning blocks render as
                            // finished.
                            ThinkingBlock(
                                thinking = ui.thinkingContent,
                                isStreaming = streaming && index == msgs.lastIndex,
                                tokens = tokens,
                            )
                        }
                        // Прикреплённое фото: удалённая картинка по URL,
                        // иначе локальный bitmap.
                        if (ui.imageUrl.isNotBlank()) {
                            // A non-blank URL takes priority, and the local bitmap is then
                            // ignored. Both kinds of image are capped at 220 by 240dp with 12dp
                            // corners.
                            RemoteImage(
                                url        = ui.imageUrl,
                                viewModel  = viewModel,
                                modifier   = Modifier
                                    .widthIn(max = 220.dp)
                                    .heightIn(max = 240.dp)
                                    .clip(RoundedCornerShape(12.dp)),
                            )
                        } else if (ui.image != null) {
                            Image(
                                bitmap = ui.image.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .widthIn(max = 220.dp)
                                    .heightIn(max = 240.dp)
                                    .clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        // On the accent-coloured user bubble every text colour is white, with code
                        // on an 18% white background. AI text uses the theme tokens.
                        if (ui.text.isNotEmpty()) {
                            MarkdownText(
                                raw        = ui.text,
                                baseColor  = if (isMe) Color.White else tokens.text,
                                codeBg     = if (isMe) Color.White.copy(alpha = 0.18f) else tokens.surface3,
                                codeColor  = if (isMe) Color.White else tokens.accent,
                                quoteColor = if (isMe) Color.White else tokens.text,
                            )
                        }
                    }
                }
            }
        }
        // The card is drawn outside the bubble and only for AI messages. Reading state.value
        // during composition makes this item recompose whenever the app state changes.
        if (ui.who == "ai" && ui.actions.isNotEmpty()) {
            EventActionCard(
                actions = ui.actions,
                status  = ui.actionStatus,
                result  = ui.actionResult,
                events  = state.value.data.events,
                onConfirm = { viewModel.aiConfirmActions(index) },
                onDismiss = { viewModel.aiCancelActions(index) },
            )
        }
    }
}
