/*
 * Renders the AI chat page. It collects the app state and the chat flow from the view model and
 * shows the messages in a lazy list that follows the newest one. Typed text, an optional image and
 * voice input all feed one local send path. Input text, the attached bitmap, the open panel and
 * the follow-up chips live in this composable, while sending, conversations, usage and the
 * thinking toggle go through AppViewModel. The history and model panels are drawn over the page in
 * the same Box, and a back press closes an open panel first. RoundIcon and AiSheet are also used
 * by the sibling panel files.
 */
package com.fenranix.app.ui.screens.ai

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ai.rememberAudioCapture
import com.fenranix.app.ai.rememberVoiceController
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AiEngine
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.launch

/** AI 页上叠放的面板。 */
private enum class AiPanel { NONE, HISTORY, MODEL }

/**
 * Fusion AI 对话页（子页 "ai-chat"，自带顶栏）：消息流、追问建议、图片与语音输入，
 * 以及历史对话面板和「模型与用量」面板。
 */
@Composable
fun AIScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val tokens = LocalTokens.current
    // Kept as a State object rather than a delegated value because it is handed unchanged to every
    // AIMessageItem; `ai` below is read from it once per composition.
    val state = viewModel.state.collectAsState()
    val chat by viewModel.aiChat.collectAsState()
    val ai = state.value.ai
    val msgs = chat.messages
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft text uses rememberSaveable, so it survives a configuration change. The attachment,
    // the open panel and the suggestions only use remember and are reset when the activity is
    // recreated.
    var input by rememberSaveable { mutableStateOf("") }
    // A MutableState holder rather than a delegated var, so loadAttachment can receive the holder
    // and write the decoded bitmap into it from a coroutine.
    val attached = remember { mutableStateOf<Bitmap?>(null) }
    var panel by remember { mutableStateOf(AiPanel.NONE) }
    var suggestions by remember { mutableStateOf(emptyList<String>()) }
    val listState = rememberLazyListState()

    // While this page is shown a finished reply posts no notification; the panels' lists load here.
    DisposableEffect(viewModel) {
        // The flag is raised before the loads start and is lowered in onDispose, so it is true
        // only while this page is in composition.
        viewModel.setAiScreenActive(true)
        viewModel.loadConversations()
        viewModel.refreshAiUsage()
        onDispose { viewModel.setAiScreenActive(false) }
    }
    // Follows the newest message while it streams in.
    LaunchedEffect(msgs.size, msgs.lastOrNull()?.text?.length) {
        // Keyed on both the message count and the length of the last message's text, so the list
        // also jumps while a reply grows in place. For example, a reply going from 40 to 80
        // characters changes the key and re-runs the scroll. scrollToItem jumps without animation.
        if (msgs.isNotEmpty()) listState.scrollToItem(msgs.lastIndex)
    }
    // Follow-up questions are asked for once a reply has finished; a new send clears them.
    LaunchedEffect(chat.streaming, msgs.size) {
        // Clearing first means the chips vanish as soon as a reply starts streaming or a new
        // message is added, before any new list is fetched.
        suggestions = emptyList()
        // Requires no stream in progress, an "ai" message last, and at least one "me" message
        // somewhere. For example, [ai greeting] alone asks for nothing, while [ai, me, ai] asks.
        if (!chat.streaming && msgs.lastOrNull()?.who == "ai" && msgs.any { it.who == "me" }) {
            // The whole history is passed in list order as (who, text) pairs.
            suggestions = viewModel.suggestFollowups(msgs.map { it.who to it.text })
        }
    }

    // GetContent yields null when the picker is cancelled; only a real uri starts decoding in the
    // page's coroutine scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadAttachment(context, uri, attached) }
    }
    // Partial and final recognizer results both replace the whole draft, so text typed before
    // dictation is overwritten. Server transcription below appends instead.
    val voice = rememberVoiceController(
        onPartial = { input = it },
        onFinal = { input = it },
        onError = { viewModel.showToast(it, "mic") },
    )
    // Without the system recognizer, a recording goes to the server's transcription.
    val capture = rememberAudioCapture(
        onResult = { file ->
            scope.launch {
                // A successful transcription is appended with a space and then trimmed. For
                // example, "" + " " + "hello" gives "hello", and "hi" + " " + "there" gives "hi
                // there". On failure a toast shows the exception message or a fallback text.
                runCatching { viewModel.transcribe(file) }
                    .onSuccess { text -> input = (input + " " + text).trim() }
                    .onFailure { viewModel.showToast("转写失败：${it.message ?: "未连接"}", "mic") }
                // The recording file is deleted after both the success and the failure branch have
                // run.
                file.delete()
            }
        },
        onError = { viewModel.showToast(it, "mic") },
    )
    // Combines both voice routes, so the mic button and the placeholder reflect whichever one is
    // active.
    val listening = voice.listening || capture.recording

    // A local function that reads the current chat, attachment and draft at call time; both the
    // suggestion chips and the send button use it.
    fun send(text: String) {
        val image = attached.value
        // Does nothing while a reply streams. A blank text is accepted only with an image, so an
        // image-only send passes an empty trimmed string.
        if (chat.streaming || (text.isBlank() && image == null)) return
        // The trimmed text is given for both of the first two arguments; the image, if any, goes
        // as a one-element list.
        viewModel.aiSend(text.trim(), text.trim(), listOfNotNull(image))
        // The draft and the attachment are cleared only after the view model has received them;
        // `image` already holds the bitmap.
        input = ""
        attached.value = null
    }

    Box(Modifier.fillMaxSize().background(tokens.bg)) {
        // The inset paddings are applied to this column only, so imePadding lifts the input bar
        // above the keyboard while the overlay panels below cover the full Box.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // 顶栏：返回 · 标题与当前模型 · 历史 / 新对话 / 模型
            Row(
                Modifier.fillMaxWidth().background(tokens.surface).padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoundIcon("chevron-left", "返回", Color.Transparent, tokens.accent, onBack)
                // The title area opens the same model panel as the settings icon.
                Column(
                    Modifier.weight(1f).clickable { panel = AiPanel.MODEL }.padding(horizontal = 6.dp),
                ) {
                    Text("Fusion AI", color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    // Shows the selected model's display name, or falls back to ai.modelName when
                    // no model is selected.
                    Text(
                        ai.selectedModel?.displayName ?: ai.modelName,
                        color = tokens.text3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                RoundIcon("history", "历史对话", Color.Transparent, tokens.text2) { panel = AiPanel.HISTORY }
                RoundIcon("plus", "新对话", Color.Transparent, tokens.text2) { viewModel.aiNewConversation() }
                RoundIcon("settings", "模型与用量", Color.Transparent, tokens.text2) { panel = AiPanel.MODEL }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(tokens.border))

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The list-key helpers are compiled function classes, so they are called, not passed.
                val typeOf = ItemContentTypeLambda({ NullItemLambda.invoke(it) }, msgs)
                // Rows have no key, so they are identified by position. Each item receives the
                // whole list, its index and the streaming flag.
                items(msgs.size, contentType = { typeOf.invoke(it) }) { i ->
                    AIMessageItem(msgs[i], i, msgs, chat.streaming, viewModel, state, tokens)
                }
            }

            // 端侧引擎的提示：加载中，或模型还没就绪
            if (ai.engine == AiEngine.LOCAL && (ai.engineLoading || !ai.ready)) {
                // The hint row is tappable only when the model is not ready; while the model is
                // loading but already ready, the tap does nothing.
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !ai.ready) { panel = AiPanel.MODEL }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    AppIcon("cpu", tint = tokens.accent, sizeDp = 15)
                    // The loading text wins over the not-ready text when both conditions hold.
                    Text(
                        if (ai.engineLoading) "正在加载端侧模型…" else "端侧模型未就绪 · 点此下载或导入，或改用云端模型",
                        color = tokens.text2, fontSize = 12.sp,
                    )
                }
            }
            if (suggestions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A tapped chip is sent as-is through send(), which still refuses it while a
                    // reply is streaming.
                    suggestions.forEach { q ->
                        Text(
                            q, color = tokens.accentInk, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(tokens.accentSoft)
                                .clickable { send(q) }.padding(horizontal = 12.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            // A 56 dp cropped preview of the pending image; the close button drops it without
            // touching the draft text.
            attached.value?.let { bmp ->
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Image(
                        bmp.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                    )
                    RoundIcon("close", "移除图片", tokens.surface3, tokens.text2) { attached.value = null }
                }
            }
            // 深度思考只对支持它的云端模型开放
            if (ai.engine == AiEngine.CLOUD && ai.selectedModel?.supportsThinking == true) {
                Row(Modifier.padding(start = 16.dp, top = 4.dp)) {
                    // The on/off look comes from the chat flow's thinkingEnabled; toggleThinking
                    // changes it there, not locally.
                    val on = chat.thinkingEnabled
                    Row(
                        Modifier.clip(RoundedCornerShape(50)).background(if (on) tokens.accentSoft else tokens.surface3)
                            .clickable { viewModel.toggleThinking() }.padding(horizontal = 11.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        AppIcon("sparkle", tint = if (on) tokens.accentInk else tokens.text3, sizeDp = 14)
                        Text("深度思考", color = if (on) tokens.accentInk else tokens.text2, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // 输入栏：图片 · 语音 · 文本 · 发送
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RoundIcon("image", "添加图片", tokens.surface3, tokens.text2) { picker.launch("image/*") }
                // While either voice route is active, the button turns into a highlighted stop
                // button.
                RoundIcon(if (listening) "stop" else "mic", if (listening) "停止语音" else "语音输入",
                    if (listening) tokens.accentSoft else tokens.surface3, if (listening) tokens.accent else tokens.text2) {
                    // The system recognizer is preferred. Server recording is used only when no
                    // recognizer is available and transcription is ready; otherwise a toast
                    // explains that neither is available.
                    when {
                        voice.available -> voice.toggle()
                        viewModel.transcribeReady -> capture.toggle()
                        else -> viewModel.showToast("语音输入不可用：本机没有语音识别，也未连接服务器", "mic")
                    }
                }
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(tokens.surface3)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The placeholder is drawn under the field in the same Box and only while the
                    // draft is empty; during voice input it reads as a listening prompt.
                    if (input.isEmpty()) {
                        Text(if (listening) "正在听…" else "问我任何事，或让我画一张图", color = tokens.text3, fontSize = 15.sp)
                    }
                    // The field grows up to five lines before its own content scrolls.
                    BasicTextField(
                        value = input,
                        onValueChange = { input = it },
                        maxLines = 5,
                        textStyle = TextStyle(color = tokens.text, fontSize = 15.sp),
                        cursorBrush = SolidColor(tokens.accent),
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "输入消息" },
                    )
                }
                // Mirrors the guard in send() so the button's colours match what a tap would do;
                // send() still re-checks.
                val canSend = !chat.streaming && (input.isNotBlank() || attached.value != null)
                RoundIcon("send", "发送", if (canSend) tokens.accent else tokens.surface3,
                    if (canSend) Color.White else tokens.text3) { send(input) }
            }
        }

        // The panels are drawn after the Column inside the Box, so they cover the whole page
        // including the input bar.
        when (panel) {
            AiPanel.HISTORY -> ConversationPanel(viewModel) { panel = AiPanel.NONE }
            AiPanel.MODEL -> AiModelPanel(viewModel) { panel = AiPanel.NONE }
            AiPanel.NONE -> Unit
        }
    }
    // Enabled only while a panel is open; with no panel, the back press is left to other handlers.
    BackHandler(enabled = panel != AiPanel.NONE) { panel = AiPanel.NONE }
}

/** 圆形图标按钮；[label] 是它的无障碍说明。 */
@Composable
internal fun RoundIcon(icon: String, label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // A 40 dp circle holding a 20 dp icon; the label is set on the Box, so the whole button
    // carries the accessibility text.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(bg).clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, tint = fg, sizeDp = 20) }
}

/** AI 页的底部面板：遮罩 + 带标题和关闭按钮的抽屉；点遮罩关闭。 */
@Composable
internal fun AiSheet(
    title: String,
    onClose: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // A full-screen 45 % black scrim with the sheet aligned to its bottom edge.
    val t = LocalTokens.current
    // Plain tap handlers rather than clickable, so the sheet's rows stay separate semantics nodes.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(onClose) { detectTapGestures { onClose() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 90 % of the height and rounds only its top corners;
        // navigationBarsPadding keeps its content above the system bar.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(t.bg)
                // Taps on the sheet stop here instead of reaching the scrim.
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 10.dp, top = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, color = t.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                // Caller actions sit between the title, which takes the remaining width, and the
                // close button.
                actions()
                RoundIcon("close", "关闭", t.surface3, t.text2, onClose)
            }
            // Content runs in ColumnScope, so callers can use weight. ConversationPanel relies on
            // this for its LazyColumn.
            content()
        }
    }
}
