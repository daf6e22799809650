/*
 * Builds the "model and usage" sheet inside AiSheet. It reads the AI UI state from the view model
 * and lays out, top to bottom: usage, engine choice, the model list, a key field for a selected
 * cloud model, local-model download and import controls, and a form for adding a custom local
 * model. Each control calls one or two AppViewModel methods, and the sheet re-renders from the
 * updated state flow. The private helpers at the end format subtitles, status text, reset times
 * and sizes.
 */
package com.fenranix.app.ui.screens.ai

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AiUsageWindow
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.BodyPad
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.screens.subpage.PrimaryBtn
import com.fenranix.app.ui.screens.subpage.SubSection
import com.fenranix.app.ui.state.AiEngine
import com.fenranix.app.ui.state.AiUiState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.ModelStatus
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 模型与用量：本账号的 AI 额度，推理引擎与对话模型的选择、云端模型的密钥，
 * 端侧模型的下载 / 取消 / 导入 / 删除，以及接入自定义的本地模型。
 */
@Composable
internal fun AiModelPanel(viewModel: AppViewModel, onClose: () -> Unit) {
    val t = LocalTokens.current
    val ai = viewModel.state.collectAsState().value.ai
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importModel(uri)
    }
    // The counters may have moved since the page opened.
    LaunchedEffect(Unit) { viewModel.refreshAiUsage() }
    AiSheet("模型与用量", onClose) {
        BodyPad {
            UsageSection(viewModel, ai)

            SubSection("推理引擎")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EngineChip("云端模型", "cloud", ai.engine == AiEngine.CLOUD) { viewModel.setAiEngine(AiEngine.CLOUD) }
                EngineChip("端侧模型", "cpu", ai.engine == AiEngine.LOCAL) { viewModel.setAiEngine(AiEngine.LOCAL) }
            }

            SubSection("对话模型")
            Panel {
                val models = ai.availableModels
                // The selected row is found by comparing ids, so both the accent icon and "in use"
                // follow ai.selectedModel.
                models.forEachIndexed { i, m ->
                    NavRow(
                        icon = if (m.isLocal) "cpu" else "cloud",
                        iconColor = if (m.id == ai.selectedModel?.id) t.accent else t.text3,
                        title = m.displayName,
                        subtitle = modelNote(m),
                        value = if (m.id == ai.selectedModel?.id) "使用中" else null,
                        isLast = i == models.lastIndex,
                        onClick = {
                            viewModel.selectModel(m.id)
                            if (!m.isLocal) viewModel.setCloudModel(m.id)
                        },
                    )
                }
            }
            val sel = ai.selectedModel
            // The key field appears only for a selected cloud model.
            if (sel != null && !sel.isLocal) {
                // Keyed by the model id, so switching models reseeds the field with that model's
                // stored key. An unsaved edit for model A is dropped when B is chosen.
                var key by remember(sel.id) { mutableStateOf(sel.apiKey) }
                AiField("API Key · ${sel.modelName}", key, { key = it }, "留空则使用服务器配置的密钥")
                Spacer(Modifier.height(8.dp))
                // Saves the field text as typed, including an empty string.
                PrimaryBtn("保存密钥", "check", modifier = Modifier.fillMaxWidth()) { viewModel.setModelApiKey(sel.id, key) }
            }

            SubSection("端侧模型")
            Panel {
                NavRow(
                    icon = "cpu",
                    title = ai.modelFileName,
                    subtitle = ai.message.ifBlank { "下载或导入后可离线对话" },
                    value = statusLabel(ai),
                    isLast = true,
                )
            }
            // The progress bar and byte counter appear only while downloading or importing.
            if (ai.modelStatus == ModelStatus.DOWNLOADING || ai.modelStatus == ModelStatus.IMPORTING) {
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(progress = { ai.progress }, color = t.accent, trackColor = t.surface3,
                    modifier = Modifier.fillMaxWidth())
                // An unknown total shows when totalBytes is zero or negative. For example,
                // 5,242,880 downloaded of an unknown total reads "5.0 MB / 未知".
                Text("${mb(ai.downloadedBytes)} / ${if (ai.totalBytes > 0) mb(ai.totalBytes) else "未知"}",
                    color = t.text3, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            AiField("模型下载地址", ai.modelUrl, viewModel::setAiModelUrl, "https://…/model.litertlm")
            AiField("访问令牌（可选）", ai.token, viewModel::setAiToken, "下载需要授权时填写")
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // During a download this slot becomes a cancel button. Otherwise it reads
                // "continue" when some bytes exist and the model is not ready, and "download" in
                // every other case.
                if (ai.modelStatus == ModelStatus.DOWNLOADING) {
                    PrimaryBtn("取消下载", "close", danger = true, modifier = Modifier.weight(1f)) { viewModel.cancelDownload() }
                } else {
                    PrimaryBtn(if (ai.downloadedBytes > 0 && !ai.ready) "继续下载" else "下载模型", "download",
                        modifier = Modifier.weight(1f)) { viewModel.downloadModel() }
                }
                PrimaryBtn("导入文件", "folder", color = Brand.info, modifier = Modifier.weight(1f)) {
                    importer.launch(arrayOf("*/*"))
                }
            }
            // The delete button is offered only once the model is ready.
            if (ai.ready) {
                Spacer(Modifier.height(8.dp))
                PrimaryBtn("删除模型", "trash", danger = true, modifier = Modifier.fillMaxWidth()) { viewModel.deleteModel() }
            }

            SubSection("接入本地模型")
            // The form state uses plain remember and is lost when the sheet leaves composition.
            var provider by remember { mutableStateOf("") }
            var name by remember { mutableStateOf("") }
            var url by remember { mutableStateOf("") }
            AiField("提供方", provider, { provider = it }, "例如 Google")
            AiField("名称", name, { name = it }, "留空则用文件名")
            AiField("直链 URL", url, { url = it }, "https://…/model.litertlm")
            Spacer(Modifier.height(12.dp))
            PrimaryBtn("添加并使用", "plus", modifier = Modifier.fillMaxWidth()) {
                viewModel.addLocalModel(provider, name, url)
                // addLocalModel is called even with a blank URL, but the fields are cleared only
                // when the URL was not blank, so an incomplete entry stays editable.
                if (url.isNotBlank()) { provider = ""; name = ""; url = "" }
            }
        }
    }
}

/** 本账号的 AI 用量：各额度窗口、本周用量与生图次数（来自服务器），以及本机累计。 */
@Composable
private fun UsageSection(viewModel: AppViewModel, ai: AiUiState) {
    // The refresh chip sits in the section header, next to the title.
    SubSection("用量与额度") { SheetChip("刷新", "sync") { viewModel.refreshAiUsage() } }
    val u = ai.usage
    Panel {
        // Without server data a single placeholder row replaces the tier, windows and weekly rows.
        if (u == null) {
            NavRow(icon = "coins", title = "暂无用量数据", subtitle = "连接服务器后显示本账号的额度")
        } else {
            NavRow(icon = "crown", title = "会员等级", value = u.tier.uppercase())
            // One row per usage window, showing used / quota with the remaining amount and reset
            // time as subtitle.
            u.windows.forEach { w -> NavRow(icon = "clock", title = "${w.label}额度", subtitle = windowNote(w), value = "${w.used} / ${w.quota}") }
            NavRow(icon = "flame", title = "本周已用", value = "${u.tokensUsedWeek}")
            // A weekly image quota of zero or less is shown as unlimited. For example, 3 used with
            // quota 0 gives "3 · 不限", and 3 of 10 gives "3 / 10".
            NavRow(icon = "image", title = "本周生图",
                value = if (u.imageQuotaWeek > 0) "${u.imageUsedWeek} / ${u.imageQuotaWeek}" else "${u.imageUsedWeek} · 不限")
        }
        // The on-device total is always shown last, with or without server data.
        NavRow(icon = "cpu", title = "本机累计", value = "${ai.tokensUsed} token", isLast = true)
    }
}

/**
 * A selected chip is filled with the accent colour and uses onAccent for its icon and text; an
 * unselected one uses the surface colour with a border.
 */
@Composable
private fun EngineChip(label: String, icon: String, on: Boolean, onClick: () -> Unit) {
    val t = LocalTokens.current
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(if (on) t.accent else t.surface)
            .border(1.dp, if (on) t.accent else t.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AppIcon(icon, tint = if (on) t.onAccent else t.text2, sizeDp = 16)
        Text(label, color = if (on) t.onAccent else t.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 带标题的单行输入框；标题也是它的无障碍说明。 */
@Composable
private fun AiField(label: String, value: String, onChange: (String) -> Unit, hint: String) {
    // The hint is drawn beneath the field only while the value is empty, as in the chat input.
    val t = LocalTokens.current
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = t.text2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        Box(Modifier.fillMaxWidth().clip(shape).background(t.surface).border(1.dp, t.border, shape)
            .padding(horizontal = 12.dp, vertical = 11.dp)) {
            if (value.isEmpty()) Text(hint, color = t.text3, fontSize = 14.sp)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = t.text, fontSize = 14.sp),
                cursorBrush = SolidColor(t.accent),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            )
        }
    }
}

/**
 * listOfNotNull drops the optional parts whose takeIf returned null. A local 2,147,483,648-byte
 * model that supports thinking gives "端侧 · 2048.0 MB · 深度思考". A size of 0 omits the size, and a
 * multimodal cloud model gives "云端 · 识图".
 */
private fun modelNote(m: AiModel): String = listOfNotNull(
    if (m.isLocal) "端侧" + (if (m.sizeBytes > 0) " · ${mb(m.sizeBytes)}" else "") else "云端",
    "深度思考".takeIf { m.supportsThinking },
    "识图".takeIf { m.isMultimodal },
).joinToString(" · ")

private fun statusLabel(ai: AiUiState): String = when (ai.modelStatus) {
    ModelStatus.ABSENT -> "未下载"
    // The progress fraction is multiplied by 100 and truncated, so 0.456 shows as 45 %.
    ModelStatus.DOWNLOADING -> "下载中 ${(ai.progress * 100).toInt()}%"
    ModelStatus.IMPORTING -> "导入中"
    ModelStatus.READY -> "已就绪"
    ModelStatus.ERROR -> "出错"
}

/**
 * A new formatter is made per call; it prints month-day hour:minute in the device's default time
 * zone.
 */
private fun windowNote(w: AiUsageWindow): String =
    "剩余 ${w.remaining} · ${SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(w.resetAtMs))} 重置"

/**
 * Divides by 1,048,576, so 1,572,864 bytes gives "1.5 MB". String.format uses the default locale,
 * which decides the decimal separator.
 */
private fun mb(bytes: Long): String = "%.1f MB".format(bytes / 1_048_576.0)
