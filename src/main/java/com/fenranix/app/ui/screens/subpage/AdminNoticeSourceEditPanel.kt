package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.fenranix.app.ui.state.AppViewModel

/** 编辑通知抓取源：refId 是源的频道名，为空时新增。 */
@Composable
fun AdminNoticeSourceEditSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    val source = state.data.noticeSources.firstOrNull { it.channel == refId }
    CompositionLocalProvider(LocalAdminEditingNoticeSource provides source?.let(::NoticeSourceData)) {
        AdminNoticeSourceEditPanel(viewModel)
    }
}

@Composable
private fun AdminNoticeSourceEditPanel(
    viewModel: AppViewModel,
) {
    // Each field is keyed on selected?.id, so choosing another source resets the form, while a
    // configuration change keeps the edits.
    val selected = LocalAdminEditingNoticeSource.current
    var name by rememberSaveable(selected?.id) { mutableStateOf(selected?.name ?: "") }
    var url by rememberSaveable(selected?.id) { mutableStateOf(selected?.url ?: "") }
    // With no selection or no stored value this defaults to enabled, as null != false is true;
    // enableContentGet instead defaults to off.
    var enabled by rememberSaveable(selected?.id) { mutableStateOf(selected?.enabled != false) }
    var selector by rememberSaveable(selected?.id) { mutableStateOf(selected?.selector ?: "") }
    var linkBase by rememberSaveable(selected?.id) { mutableStateOf(selected?.linkBase ?: "") }
    var apiPath by rememberSaveable(selected?.id) { mutableStateOf(selected?.apiPath ?: "") }
    var contentType by rememberSaveable(selected?.id) { mutableStateOf(selected?.contentType ?: "html") }
    var enableContentGet by rememberSaveable(selected?.id) { mutableStateOf(selected?.enableContentGet == true) }
    AdminEditForm(
        onSubmit = {
            if (!name.isBlank() && !url.isBlank()) {
                val srcs = viewModel.state.value.data.noticeSources.map(::NoticeSourceData)
                // A matching id replaces the entry in place, keeping its list position; otherwise
                // the entry is appended, with id "" when nothing was selected.
                val idx = srcs.indexOfFirst { it.id == selected?.id }
                val newItem = NoticeSourceData(
                    id = selected?.id ?: "",
                    name = name.trim(),
                    url = url.trim(),
                    selector = selector.trim().ifBlank { "body" },
                    linkBase = linkBase.trim(),
                    apiPath = apiPath.trim(),
                    contentType = contentType,
                    enabled = enabled,
                    enableContentGet = enableContentGet,
                )
                if (idx >= 0) {
                    viewModel.saveNoticeSources(srcs.toMutableList().also { it[idx] = newItem })
                } else {
                    viewModel.saveNoticeSources(srcs + newItem)
                }
                // The page is popped only after the sources have been handed to the view model.
                viewModel.popSub()
            }
        },
    ) {
        ConfigCard {
            Column {
                LabeledInputRow("源名称", { name = it }, "公告源名称", name, SingleLine)
                CardDivider()
                LabeledInputRow("源地址", { url = it }, "https://example.com/notices", url, SingleLine, Uri)
                CardDivider()
                LabeledInputRow("选择器", { selector = it }, "CSS选择器，如 .announcement", selector, SingleLine)
                CardDivider()
                LabeledInputRow("链接基础", { linkBase = it }, "链接基础地址", linkBase, SingleLine)
                CardDivider()
                LabeledInputRow("接口路径", { apiPath = it }, "API接口路径", apiPath, SingleLine)
                CardDivider()
                ToggleRowBound(enableContentGet, { enableContentGet = it }, title = "内容获取")
            }
        }
        Panel {
            SelectRow("正文类型", contentType, listOf("html", "text"), { contentType = it })
            ToggleRowBound(enabled, { enabled = it }, label = "启用此源", last = true)
        }
    }
}
