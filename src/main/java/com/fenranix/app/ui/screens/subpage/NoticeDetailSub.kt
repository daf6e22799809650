/*
 * Shows one school notice, found by refId among the view model's events: its type, its source and
 * time, an optional timeline, a body built from the summary and memo, an on-demand AI summary, and
 * its attachments. The AI summary lives only in this page's state. Tapping the row launches a
 * coroutine that appends the text streamed by runAiTask into refined, and once refined has text it
 * replaces the row.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ai.AiPrompts
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.MarkdownText
import com.fenranix.app.ui.screens.notices.displayTime
import com.fenranix.app.ui.screens.notices.sourceName
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.launch

/** 学校通知详情：来源与时间、赛事时间线、正文与附件；正文可交给 AI 提炼要点。 */
@Composable
fun NoticeDetailSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // refined is keyed by refId, so moving to another notice starts with no summary.
    val refined = remember(refId) { mutableStateOf("") }
    val refining = remember { mutableStateOf(false) }
    val refineError = remember { mutableStateOf("") }
    val ev = state.data.events.firstOrNull { it.id == refId }
    // A missing notice shows only a message, and the function returns before anything else is
    // composed.
    if (ev == null) {
        BodyPad { Text("该通知不存在或已删除", color = t.text3, fontSize = 14.sp, modifier = Modifier.padding(6.dp)) }
        return
    }
    // Non-blank summary and memo are joined by a blank line. If both are blank the body is empty;
    // the panel then shows a placeholder, and the AI prompt receives the empty text.
    val body = listOf(ev.summary, ev.memo).filter { it.isNotBlank() }.joinToString("\n\n")
    BodyPad {
        EventTypePill(ev.eventType)
        Spacer(Modifier.height(8.dp))
        Text(ev.title, color = t.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        // A blank source or time is dropped, so the separator only appears when both are present.
        Text(listOf(ev.sourceName, ev.displayTime).filter { it.isNotBlank() }.joinToString(" · "), color = t.text3, fontSize = 12.5.sp)
        if (ev.timeline.isNotEmpty()) {
            SubSection("时间线")
            Panel { with(NoticeDetailTimelinePanel(ev, t)) { Panel() } }
        }
        SubSection("正文")
        Panel { Box(Modifier.padding(15.dp)) { MarkdownText(body.ifBlank { "这条通知没有正文。" }, t.text, t.surface3, fontSize = 14.5.sp, model = viewModel) } }
        SubSection("AI 提炼")
        Panel {
            if (refined.value.isBlank()) {
                NavRow("sparkle", t.accent, if (refining.value) "提炼中…" else "提炼要点", subtitle = "分点列出时间、地点、对象与截止时间", isLast = true,
                    onClick = if (refining.value) null else ({
                        refining.value = true
                        // The flag and the cleared error are set before the coroutine starts, so
                        // the very next frame already shows "提炼中…".
                        refineError.value = ""
                        scope.launch {
                            // Each streamed chunk is appended as it arrives. If the stream fails,
                            // runCatching turns the failure into the error text, and the chunks
                            // received before the failure stay in refined.
                            runCatching { viewModel.runAiTask(AiPrompts.noticeRefine(ev.title, body)).collect { refined.value += it } }
                                .onFailure { refineError.value = it.message ?: "AI 提炼失败" }
                            // This runs after both success and failure, so the row becomes
                            // tappable again whenever refined is still blank.
                            refining.value = false
                        }
                    }))
            } else {
                Box(Modifier.padding(15.dp)) { MarkdownText(refined.value, t.text, t.surface3, fontSize = 14.sp, model = viewModel) }
            }
        }
        // The error is shown below the panel, and it is cleared on the next tap.
        if (refineError.value.isNotBlank()) Text(refineError.value, color = Brand.danger, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp, top = 6.dp))
        EventAttachments(viewModel, ev.attachments)
    }
}
