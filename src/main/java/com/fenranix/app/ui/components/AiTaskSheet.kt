/*
 * Shows a bottom sheet that runs an AI task for the given spec, streams its output into a Markdown
 * result area, and offers copy, retry and either finish or apply actions. Each change of spec or
 * retry epoch relaunches one effect, which clears the result, error and applied note, sets
 * loading, collects viewModel.runAiTask into the result and clears loading at the end. Button
 * enablement comes from those states: copy and apply wait for a finished, error-free, non-blank
 * result, while retry and finish only wait for loading to end. The scrim, the close icon and the
 * finish button all close through viewModel.closeAiTask.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.AiTaskKind
import com.fenranix.app.data.model.AiTaskSpec
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * Every piece of local state is keyed on spec, so opening the sheet with a different spec starts
 * from empty text, no error and epoch 0.
 */
@Composable
fun AiTaskSheet(viewModel: AppViewModel, spec: AiTaskSpec) {
    val tk = LocalTokens.current
    val c = LocalClipboardManager.current
    val state by viewModel.state.collectAsState()
    // The MutableState object is kept apart from the delegated var so it can be handed to
    // AppendingCollector, while the rest of the function reads and writes the same value through
    // result.
    val resultState = remember(spec) { mutableStateOf("") }
    var result by resultState
    var error by remember(spec) { mutableStateOf("") }
    var applied by remember(spec) { mutableStateOf("") }   // 应用后的提示
    var loading by remember(spec) { mutableStateOf(false) }
    // Only its changes matter: each increment changes a LaunchedEffect key, which cancels any
    // running collection and starts a fresh one.
    var epoch by remember(spec) { mutableIntStateOf(0) }   // 重试触发器

    // spec 变化 → 自动开始流式生成
    LaunchedEffect(spec, epoch) {
        // Clearing everything first means a retry never shows the previous answer, error or
        // applied note next to the new stream.
        result = ""; error = ""; applied = ""; loading = true
        try {
            // The engines stream pieces, so each one is appended to the result.
            viewModel.runAiTask(spec.prompt).collect(AppendingCollector(resultState))
            // A stream that finishes with only whitespace counts as empty, so the error branch is
            // shown instead of the placeholder text.
            if (result.isBlank()) error = "模型没有返回内容"
        } catch (e: Exception) {
            // Any exception thrown by the task or the collection ends up as the error text, with a
            // fallback when it has no message.
            error = e.message ?: "生成失败"
        } finally {
            loading = false
        }
    }

    val isDisplay = spec.kind is AiTaskKind.Display
    // One shared source with no indication lets both the scrim and the sheet take taps without a
    // ripple.
    val source = remember { MutableInteractionSource() }
    // 全屏遮罩；底部弹起
    Box(Modifier.fillMaxSize().background(Color.Black.copy(0.45f))
        .clickable(indication = null, interactionSource = source) { viewModel.closeAiTask() },
        contentAlignment = Alignment.BottomCenter) {
        // The sheet is capped at 560dp; its own empty click handler takes taps inside it, so only
        // taps on the dimmed area outside close the sheet.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(tk.bg)
                .clickable(indication = null, interactionSource = source) {}
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top) {
            // 头部
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.size(34.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(tk.accent, tk.accent2))), contentAlignment = Alignment.Center) {
                    AppIcon("sparkle", tint = Color.White, size = 18)
                }
                Column(Modifier.weight(1f)) {
                    Text(spec.title, color = tk.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    Text("token 计数 ${state.ai.tokensUsed}", color = tk.text3, fontSize = 11.sp)
                }
                Box(Modifier.size(32.dp).clip(CircleShape).background(tk.surface3)
                    .clickable { viewModel.closeAiTask() }, contentAlignment = Alignment.Center) {
                    AppIcon("close", tint = tk.text2, size = 17)
                }
            }
            Spacer(Modifier.height(14.dp))
            // 结果区
            Box(Modifier.weight(1f, fill = false).fillMaxWidth().heightIn(min = 80.dp)
                .clip(RoundedCornerShape(16.dp)).background(tk.surface)
                .border(1.dp, tk.border, RoundedCornerShape(16.dp)).padding(14.dp)) {
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Error wins over everything; the three dots show only while loading and
                    // before the first text arrives, so partial text streams into the Markdown
                    // view as soon as it is non-blank.
                    when {
                        error.isNotBlank() -> Text("⚠️ $error", color = tk.text2, fontSize = 14.sp)
                        loading && result.isBlank() -> Row(verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            repeat(3) { Box(Modifier.size(7.dp).clip(CircleShape).background(tk.text3)) }
                        }
                        else -> MarkdownText(result.ifBlank { "（无内容）" }, tk.text, tk.surface3,
                            fontSize = 14.5.sp, codeColor = tk.accent, quoteColor = tk.text)
                    }
                    // The note comes from applyAiTaskResult and stays until the next run clears
                    // it.
                    if (applied.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            AppIcon("check", tint = Brand.success, size = 15)
                            Text(applied, color = tk.text2, fontSize = 12.5.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // 动作区
            val done = !loading && error.isBlank() && result.isNotBlank()
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                SheetBtn("复制", "copy", secondary = true, enabled = done, modifier = Modifier.weight(1f)) {
                    c.setText(AnnotatedString(result)); viewModel.showToast("已复制", "copy")
                }
                // Retry is blocked while loading, so it cannot restart a run that is still
                // streaming; after an error or a finished run it reruns the same prompt.
                SheetBtn("重试", "sync", secondary = true, enabled = !loading, modifier = Modifier.weight(1f)) {
                    epoch++
                }
                // Display tasks only read the result, so their main button simply closes; other
                // kinds get the spec's apply label and a wider button.
                if (isDisplay) {
                    SheetBtn("完成", "check", secondary = false, enabled = !loading, modifier = Modifier.weight(1f)) {
                        viewModel.closeAiTask()
                    }
                } else {
                    SheetBtn(spec.applyLabel, "check", secondary = false, enabled = done,
                        modifier = Modifier.weight(1.4f)) {
                        // The returned text becomes the confirmation shown under the result; an
                        // empty string shows nothing.
                        applied = viewModel.applyAiTaskResult(spec.kind, result)
                    }
                }
            }
        }
    }
}

/**
 * Draws one action button: an icon and a bold label in a rounded row that only reacts to clicks
 * when enabled.
 */
@Composable
private fun SheetBtn(label: String, icon: String, secondary: Boolean = false, enabled: Boolean = true,
                     modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tk = LocalTokens.current
    // Disabled and secondary buttons use the same colours, so for a secondary button only the
    // click handling changes with enabled; a primary button switches from accent and white to the
    // muted colours when disabled.
    val bg = when { !enabled -> tk.surface3; secondary -> tk.surface3; else -> tk.accent }
    val fg = when { !enabled -> tk.text2; secondary -> tk.text2; else -> Color.White }
    Row(modifier.clip(RoundedCornerShape(12.dp)).background(bg)
        .clickable(enabled = enabled, onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        AppIcon(icon, tint = fg, size = 15); Spacer(Modifier.width(6.dp))
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
