package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.fenranix.app.data.model.AdminData

@Composable
internal fun AdminNoticeSourceEditSub(
    navigator: SubPageNavigator,
    modifier: Modifier = Modifier,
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
    SubPageContainer(
        screen = SubScreen.AdminNoticeSourceEdit,
        navigator = navigator,
        modifier = modifier,
        onSubmit = {
            if (!name.isBlank() && !url.isBlank()) {
                val srcs = AdminData.noticeSources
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
                    AdminData.noticeSources = srcs.toMutableList().also { it[idx] = newItem }
                } else {
                    AdminData.noticeSources = srcs + newItem
                }
                // The page is popped only after AdminData.noticeSources has been reassigned.
                navigator.pop()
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
                ToggleRow("内容获取", enableContentGet, { enableContentGet = it })
            }
        }
        Panel {
            SelectRow("正文类型", contentType, listOf("html", "text"), { contentType = it })
            ToggleRowBound(enabled, { enabled = it }, label = "启用此源", last = true)
        }
    }
}
