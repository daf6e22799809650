/*
 * Admin pages for interfaces, server runtime config, logs, AI models, school campus parsing and
 * notice sources. Each page reads AppViewModel.state and keeps its form fields in remembered
 * Compose state. On save it builds a new object or list and passes it to a view-model update call.
 * Most editors key that state on refId so a different item resets the form. The notice-source
 * editor reads its item through LocalAdminEditingNoticeSource and writes through
 * saveNoticeSources, which merges the form data back into the full NoticeSource records.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.UUID

import com.fenranix.app.data.campus.AuthTarget
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.Notice
import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import androidx.compose.ui.text.input.KeyboardType.Companion.Uri

/** An admin form's body with its save button under it. */
@Composable
internal fun AdminEditForm(onSubmit: () -> Unit, content: @Composable ColumnScope.() -> Unit) = BodyPad {
    // Caller content comes first, then the save button under a 16dp gap.
    content()
    Spacer(Modifier.height(16.dp))
    PrimaryBtn("保存", modifier = Modifier.fillMaxWidth(), onClick = onSubmit)
}

/**
 * Splits on ASCII commas, full-width commas and newlines, then trims and drops blanks: "a.edu,
 * b.edu，\n" gives [a.edu, b.edu].
 */
private fun splitHosts(text: String) = text.split(',', '，', '\n').map { it.trim() }.filter { it.isNotEmpty() }

/** 接口与模型。 */
@Composable
fun AdminInterfacesSub(onOpen: (String, String, String) -> Unit) = BodyPad {
    Panel { with(AdminInterfaceNavRows(onOpen)) { invoke() } }
}

/** 服务器运行时配置：按分组编辑，联通测试、日志与重置。 */
@Composable
fun AdminServerConfigSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // Keyed on Unit, so the refresh runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshAdminConfig() }
    // Edits by setting name; rows write into it and the save button reads it.
    val draft = remember { mutableStateMapOf<String, String>() }
    val items = state.adminConfig
    // Switches are chosen from the server's current values: a setting whose value is exactly
    // "true" or "false" shows a switch, any other value shows a text input.
    val boolKeys = items.filter { it.value == "true" || it.value == "false" }.map { it.name }.toSet()
    var confirmReset by remember { mutableStateOf(false) }
    BodyPad {
        // groupBy keeps groups in the order each one first appears in items.
        items.groupBy { it.group }.forEach { (group, rows) ->
            SubSection(group)
            Panel { AdminServerConfigSubRows(rows, draft, boolKeys)(this) }
        }
        Spacer(Modifier.height(12.dp))
        PrimaryBtn("保存配置", modifier = Modifier.fillMaxWidth()) {
            // Sends only keys the server knows whose draft differs from the server value; with
            // server x = "5", a draft x = "5" is left out and x = "6" is sent.
            val changed = draft.filter { (k, v) -> items.any { it.name == k && it.value != v } }
            // No update call is made when nothing changed.
            if (changed.isNotEmpty()) viewModel.updateAdminConfig(changed)
        }
        SubSection("服务器")
        Panel { ServerActionRows(t, viewModel, onOpen)(this) }
        SubSection("数据")
        // Two taps are needed: the first only arms the confirm label, the second resets and then
        // sets the flag back to false.
        PrimaryBtn(if (confirmReset) "确认重置：恢复初始数据" else "重置服务器数据", modifier = Modifier.fillMaxWidth(), danger = true) {
            if (confirmReset) viewModel.resetServerData()
            confirmReset = !confirmReset
        }
    }
}

/** 运行日志：最新的在上。 */
@Composable
fun AdminLogsSub(viewModel: AppViewModel) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    BodyPad {
        SubSection("运行日志 · ${state.appLogs.size}") {
            Text("清空", Modifier.clickable { viewModel.clearLogs() }, color = t.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Panel {
            // The empty-state text shows inside the same panel; AdminLogRows is still called with
            // the empty list.
            if (state.appLogs.isEmpty()) Text("暂无日志", Modifier.padding(14.dp), color = t.text3, fontSize = 13.sp)
            with(AdminLogRows(state.appLogs, t)) { invoke() }
        }
    }
}

/** AI 可用模型。 */
@Composable
fun AdminAiModelsSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val models = state.ai.models
    BodyPad {
        // An empty id tells the editor to create a new model.
        PrimaryBtn("新增模型", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-ai-model", "新增模型", "") }
        SubSection("模型 · ${models.size}")
        Panel {
            models.forEachIndexed { i, m ->
                NavRow(
                    icon = if (m.isImage) "image" else "cpu", title = m.displayName,
                    subtitle = (if (m.isLocal) "端侧" else "云端") + " · ${m.maxTokens} tokens · ×${m.price}",
                    isLast = i == models.lastIndex, onClick = { onOpen("admin-ai-model", m.modelName, m.id) },
                )
            }
        }
    }
}

/** 新增或编辑一个模型。 */
@Composable
fun AdminAiModelEditSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // A null model, for an empty or unknown refId, means the form creates a new model, and every
    // field below falls back to its default.
    val model = state.ai.models.firstOrNull { it.id == refId }
    var provider by remember(refId) { mutableStateOf(model?.provider ?: "") }
    var modelName by remember(refId) { mutableStateOf(model?.modelName ?: "") }
    var url by remember(refId) { mutableStateOf(model?.url ?: "") }
    var apiKey by remember(refId) { mutableStateOf(model?.apiKey ?: "") }
    // A new model starts at 4096 tokens and a price multiplier of 1.0, shown as text.
    var maxTokens by remember(refId) { mutableStateOf(model?.maxTokens?.toString() ?: "4096") }
    var price by remember(refId) { mutableStateOf(model?.price?.toString() ?: "1.0") }
    var kind by remember(refId) { mutableStateOf(model?.kind ?: "chat") }
    val method = remember(refId) { mutableStateOf(model?.callMethod ?: "api") }
    val supportsThinking = remember(refId) { mutableStateOf(model?.supportsThinking ?: false) }
    val isMultimodal = remember(refId) { mutableStateOf(model?.isMultimodal ?: false) }
    BodyPad {
        ConfigCard {
            LabeledInputRow("提供方", { provider = it }, "如 Fenranix", provider, SingleLine)
            CardDivider()
            LabeledInputRow("模型名", { modelName = it }, "调用时的模型名", modelName, SingleLine)
            CardDivider()
            LabeledInputRow("接口地址", { url = it }, "留空用服务端默认", url, SingleLine, Uri)
            CardDivider()
            LabeledInputRow("密钥", { apiKey = it }, "API Key（可选）", apiKey, SingleLine, secret = true)
            CardDivider()
            // Only digits are kept, at most 7, so the largest value is 9,999,999 and toIntOrNull
            // on save cannot overflow.
            LabeledInputRow("token 上限", { maxTokens = it.filter(Char::isDigit).take(7) }, "如 4096", maxTokens, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("计费倍率", { price = it }, "如 1.0", price, SingleLine, KeyboardType.Decimal)
        }
        Spacer(Modifier.height(12.dp))
        Panel {
            adminAiModelEditSubCallMode(method)(this)
            // The menu shows labels, but kind stores only "image" or "chat"; any label starting
            // with 图片 maps to image.
            SelectRow("类型", if (kind == "image") "图片 image" else "对话 chat", listOf("对话 chat", "图片 image")) {
                kind = if (it.startsWith("图片")) "image" else "chat"
            }
        }
        Spacer(Modifier.height(12.dp))
        Panel { adminAiModelEditSubToggles(supportsThinking, isMultimodal)(this) }
        // The extra note shows only for image models.
        if (kind == "image") {
            Spacer(Modifier.height(12.dp))
            Panel { adminAiModelEditSubImageNote(t)(this) }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // A blank model name stops the save with a toast, and the page stays open.
            if (modelName.isBlank()) {
                viewModel.showToast("请填写模型名", "cpu")
                return@PrimaryBtn
            }
            // An existing model keeps its id; a new one gets "m-" plus the first 8 characters of a
            // random UUID.
            viewModel.saveAiModel(AiModel(
                id = model?.id ?: "m-${UUID.randomUUID().toString().take(8)}", provider = provider.trim(),
                modelName = modelName.trim(), callMethod = method.value, url = url.trim(), apiKey = apiKey.trim(),
                sizeBytes = model?.sizeBytes ?: 0, maxTokens = maxTokens.toIntOrNull() ?: 0,
                price = price.toDoubleOrNull() ?: 1.0, builtin = model?.builtin ?: false, kind = kind,
                supportsThinking = supportsThinking.value, isMultimodal = isMultimodal.value,
            ))
            viewModel.popSub()
        }
        // Delete is offered only for existing models that are not builtin.
        if (model != null && !model.builtin) {
            Spacer(Modifier.height(10.dp))
            PrimaryBtn("删除模型", modifier = Modifier.fillMaxWidth(), danger = true) {
                viewModel.deleteAiModel(model.id)
                viewModel.popSub()
            }
        }
    }
}

/** The selected school's campus config: the loaded one, else the built-in one, else an empty one. */
private fun AppState.campusConfig(): SchoolCampusConfig =
    data.campusConfigs.firstOrNull { it.schoolId == school.id }
        ?: SchoolCampusConfigs.bySchool(school.id)
        ?: SchoolCampusConfig(school.id, "", emptyList(), "", emptyMap())

/** 学校接口解析脚本：CAS 登录与各抓取目标。 */
@Composable
fun AdminSchoolParsingSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // Re-runs whenever the selected school changes, so the fetch follows the school.
    LaunchedEffect(state.school.id) { viewModel.refreshSchoolCampusConfig(state.school.id) }
    val config = state.campusConfig()
    // Keyed on the config object, so when a refresh brings a new config these drafts are replaced,
    // including any unsaved edits.
    var cas by remember(config) { mutableStateOf(config.casEntryUrl) }
    // Shown joined with ", " and parsed back by splitHosts on save, so the round trip keeps the
    // same list.
    var hosts by remember(config) { mutableStateOf(config.loginUrlContains.joinToString(", ")) }
    var fillJs by remember(config) { mutableStateOf(config.loginFillJs) }
    BodyPad {
        SubSection("${state.school.name} · CAS 登录")
        ConfigCard {
            LabeledInputRow("入口地址", { cas = it }, "CAS 登录入口 URL", cas, SingleLine, Uri)
            CardDivider()
            LabeledInputRow("登录页特征", { hosts = it }, "URL 片段，以逗号分隔", hosts)
            CardDivider()
            LabeledInputRow("填充 JS", { fillJs = it }, "用 %USER% / %PASS% 占位", fillJs)
        }
        Spacer(Modifier.height(10.dp))
        PrimaryBtn("保存登录配置", modifier = Modifier.fillMaxWidth()) {
            // The fill script is saved as typed, without trimming.
            viewModel.updateSchoolCampusConfig(config.copy(casEntryUrl = cas.trim(), loginUrlContains = splitHosts(hosts), loginFillJs = fillJs))
        }
        SubSection("抓取目标")
        Panel { AdminSchoolTargetRows(config, t, onOpen).invoke(this) }
    }
}

/** 一个抓取目标：起点 URL、到达特征与提取 JS（留空为交互认证）。 */
@Composable
fun AdminParsingTargetSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    // refId must be a TargetKind name; any other value renders nothing.
    val kind = TargetKind.entries.firstOrNull { it.name == refId } ?: return
    val config = state.campusConfig()
    // Null when this school has no target of this kind yet, which leaves all three fields empty.
    val target = config.targets[kind]
    var url by remember(refId) { mutableStateOf(target?.url ?: "") }
    var reached by remember(refId) { mutableStateOf(target?.reachedUrlContains?.joinToString(", ") ?: "") }
    var js by remember(refId) { mutableStateOf(target?.extractJs ?: "") }
    // Map plus replaces the entry for this kind, or adds it, and leaves the other targets
    // unchanged.
    AdminEditForm(onSubmit = {
        viewModel.updateSchoolCampusConfig(config.copy(targets = config.targets + (kind to AuthTarget(url.trim(), splitHosts(reached), js))))
        viewModel.popSub()
    }) {
        ConfigCard {
            LabeledInputRow("起点 URL", { url = it }, "认证从这里开始", url, SingleLine, Uri)
            CardDivider()
            LabeledInputRow("到达特征", { reached = it }, "落点 URL 片段，以逗号分隔", reached)
            CardDivider()
            LabeledInputRow("提取 JS", { js = it }, "留空为交互认证", js)
        }
    }
}

/** The notice source that the edit page shows; null for a new one. */
val LocalAdminEditingNoticeSource = compositionLocalOf<NoticeSourceData?> { null }

/**
 * The edit page's form of a [NoticeSource]: [id] is the channel it is saved under, [selector] the
 * item XPath, [linkBase] where links come from, and [apiPath] the detail page's XPath, used only
 * while [enableContentGet] is on.
 */
data class NoticeSourceData(
    val id: String,
    val name: String,
    val url: String,
    val selector: String,
    val linkBase: String,
    val apiPath: String,
    val contentType: String,
    val enabled: Boolean,
    val enableContentGet: Boolean,
) {
    /**
     * The channel fills both id and name; content fetching counts as on only when the source has a
     * non-blank detail XPath.
     */
    constructor(s: NoticeSource) : this(
        s.channel, s.channel, s.listUrl, s.itemXpath, s.linkSource, s.detailXpath, s.contentType, s.enabled, s.detailXpath.isNotBlank(),
    )
}

/** Saves the edited sources; the fields the form doesn't show keep their values. */
internal fun AppViewModel.saveNoticeSources(list: List<NoticeSourceData>) {
    // Matches by the old channel, d.id, and then writes d.name as the channel, so a rename keeps
    // the other fields; with no match, a fresh NoticeSource is the base.
    val old = state.value.data.noticeSources
    updateNoticeSources(list.map { d ->
        (old.firstOrNull { it.channel == d.id } ?: NoticeSource(d.name)).copy(
            channel = d.name, listUrl = d.url, itemXpath = d.selector, linkSource = d.linkBase.ifBlank { "href" },
            detailXpath = if (d.enableContentGet) d.apiPath else "", contentType = d.contentType, enabled = d.enabled,
        )
    })
}

/** 通知抓取源，及本校已发布的通知。 */
@Composable
fun AdminNoticeSourcesSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val notices = state.data.notices
    var tag by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    BodyPad {
        PrimaryBtn("新增抓取源", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-notice-source", "新增抓取源", "") }
        SubSection("抓取源 · ${state.data.noticeSources.size}")
        Panel { NoticeSourceRows(state.data.noticeSources, onOpen, t) }
        SubSection("已发布通知 · ${notices.size}")
        // The published-notices panel is drawn only when at least one notice exists.
        if (notices.isNotEmpty()) Panel {
            notices.forEachIndexed { i, n ->
                Row(Modifier.fillMaxWidth().padding(start = 15.dp, end = 9.dp, top = 11.dp, bottom = 11.dp)) {
                    Text("${n.tag} · ${n.title}", Modifier.weight(1f), color = t.text, fontSize = 14.sp)
                    // Deleting filters by id from the list read at composition and sends the
                    // result.
                    Text("删除", Modifier.clickable { viewModel.updateNotices(notices.filterNot { it.id == n.id }) }.padding(horizontal = 6.dp),
                        color = t.rose, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                if (i != notices.lastIndex) CardDivider()
            }
        }
        Spacer(Modifier.height(12.dp))
        ConfigCard {
            LabeledInputRow("分类", { tag = it }, "如 教务处", tag, SingleLine)
            CardDivider()
            LabeledInputRow("标题", { title = it }, "通知标题", title, SingleLine)
            CardDivider()
            LabeledInputRow("正文", { body = it }, "通知内容", body)
        }
        Spacer(Modifier.height(10.dp))
        PrimaryBtn("发布通知", modifier = Modifier.fillMaxWidth()) {
            // A blank title publishes nothing and keeps the fields.
            if (title.isBlank()) return@PrimaryBtn
            // A blank tag becomes "通知"; the id is "n-" plus 8 UUID characters, and the date is
            // today's.
            val notice = Notice("n-${UUID.randomUUID().toString().take(8)}", tag.trim().ifBlank { "通知" }, title.trim(), LocalDate.now().toString(), body.trim(), true)
            viewModel.updateNotices(notices + notice)
            // Clears the form only after a publish.
            tag = ""; title = ""; body = ""
        }
    }
}
