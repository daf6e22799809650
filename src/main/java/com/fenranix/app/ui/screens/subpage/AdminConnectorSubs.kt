/*
 * Two admin pages for course-platform connectors: a list whose rows super admins can open, and an
 * editor for one connector. The editor copies the connector's fields into local Compose state and
 * never edits the list in place. Save and delete both rebuild state.data.connectors, hand the new
 * list to updateConnectors, then call popSub, so the page closes right after either action.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

import com.fenranix.app.data.model.UserRole
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 连接器与脚本：网课平台连接器；超管可点开编辑。 */
@Composable
fun AdminConnectorsSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // Only SUPER_ADMIN counts here; a null user or any other role gives false.
    val isSuper = state.user?.role == UserRole.SUPER_ADMIN
    BodyPad {
        SubSection("网课平台连接器 · ${state.data.connectors.size}")
        Panel {
            // Title and id reach this lambda as nullable; orEmpty turns null into an empty string
            // before onOpen gets them.
            with(AdminConnectorsColumnContent(state.data.connectors, isSuper, { type, title, id -> onOpen(type, title.orEmpty(), id.orEmpty()) }, t)) { invoke() }
        }
    }
}

/** 编辑一个连接器：名称、版本、鉴权与状态。 */
@Composable
fun AdminConnectorEditSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    val list = state.data.connectors
    // Renders nothing when refId matches no connector, for example after a delete has reached
    // state but before the page has closed.
    val connector = list.firstOrNull { it.id == refId } ?: return
    // Keyed on refId, so opening a different connector resets the drafts instead of keeping the
    // previous one's text.
    var name by remember(refId) { mutableStateOf(connector.name) }
    var ver by remember(refId) { mutableStateOf(connector.ver) }
    var auth by remember(refId) { mutableStateOf(connector.auth) }
    val status = remember(refId) { mutableStateOf(connector.status) }
    BodyPad {
        ConfigCard {
            LabeledInputRow("名称", { name = it }, "平台名称", name, SingleLine)
            CardDivider()
            LabeledInputRow("版本", { ver = it }, "如 v1.0.0", ver, SingleLine)
            CardDivider()
            LabeledInputRow("鉴权", { auth = it }, "OAuth2 / Token / 学号绑定…", auth, SingleLine)
        }
        Spacer(Modifier.height(12.dp))
        Panel { AdminConnectorStatusSelect(status) }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // Text fields are trimmed, and updated becomes today's date in LocalDate's yyyy-MM-dd
            // form.
            val edited = connector.copy(name = name.trim(), ver = ver.trim(), auth = auth.trim(), status = status.value, updated = LocalDate.now().toString())
            // Replaces the entry by id in place, so the list keeps its order.
            viewModel.updateConnectors(list.map { if (it.id == connector.id) edited else it })
            viewModel.popSub()
        }
        Spacer(Modifier.height(10.dp))
        PrimaryBtn("删除连接器", modifier = Modifier.fillMaxWidth(), danger = true) {
            viewModel.updateConnectors(list.filterNot { it.id == connector.id })
            viewModel.popSub()
        }
    }
}
