/*
 * Compose subpages for account administration: a list of all accounts, a list of non-student
 * accounts, an editor for one account, and one new-account form used by both creation entry
 * points. Accounts are read from state.data.adminUsers and changed through the view model's edit,
 * status, delete and create calls. Tapping a list row opens the "admin-user" page with the
 * account's name as title and its id as ref.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.ui.state.AppViewModel

/** Roles a new account can get: a student, or one of the admin roles. */
internal val ADMIN_ROLES = listOf("学生") + AdminData.adminRoles

/**
 * Known status codes get a display label; any other value is shown as it is.
 */
private fun statusLabel(status: String) = when (status) {
    "active" -> "正常"
    "suspended" -> "已停用"
    else -> status
}

/**
 * Only the last row gets isLast. A blank college shows a dash, and the tier shows its enum name.
 */
@Composable
private fun UserRows(users: List<AdminUser>, onOpen: (String, String, String) -> Unit) = Panel {
    users.forEachIndexed { i, u ->
        NavRow(
            icon = "user", title = u.name,
            subtitle = "${u.role} · ${u.college.ifBlank { "—" }} · ${u.tier.name}",
            value = statusLabel(u.status), isLast = i == users.lastIndex,
            onClick = { onOpen("admin-user", u.name, u.id) },
        )
    }
}

/** 用户管理：全部账号，点开管理单个账号。 */
@Composable
fun AdminUsersSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    BodyPad {
        PrimaryBtn("新建用户", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-user-new", "新建用户", "") }
        SubSection("全部用户 · ${state.data.adminUsers.size}")
        UserRows(state.data.adminUsers, onOpen)
    }
}

/** 管理员管理：学生以外的账号。 */
@Composable
fun AdminAdminsSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    // Every account whose role is not the student role counts as an admin.
    val admins = state.data.adminUsers.filter { it.role != "学生" }
    BodyPad {
        PrimaryBtn("指定管理员", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-admin-new", "指定管理员", "") }
        SubSection("管理员 · ${admins.size}")
        UserRows(admins, onOpen)
    }
}

/** 单个账号：资料、角色与会员、状态、删除。 */
@Composable
fun AdminUserSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    // A deleted or unknown account renders nothing.
    val user = state.data.adminUsers.firstOrNull { it.id == refId } ?: return
    // Keyed on user.id, so saving, which changes the user object, does not reset these fields.
    var name by remember(user.id) { mutableStateOf(user.name) }
    var college by remember(user.id) { mutableStateOf(user.college) }
    val role = remember(user.id) { mutableStateOf(user.role) }
    val tier = remember(user.id) { mutableStateOf(user.tier) }
    BodyPad {
        ConfigCard {
            LabeledInputRow("姓名", { name = it }, "姓名", name, SingleLine)
            CardDivider()
            LabeledInputRow("学院", { college = it }, "所在学院", college, SingleLine)
        }
        Spacer(Modifier.height(12.dp))
        Panel { RoleTierSelectRows(role, tier)(this) }
        Spacer(Modifier.height(12.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // The edit is passed as a transform of the stored account, so fields not edited here,
            // such as status, are kept.
            viewModel.editAdminUser(user.id) { it.copy(name = name.trim(), college = college.trim(), role = role.value, tier = tier.value) }
        }
        SubSection("账号状态")
        Panel { AdminUserInfoRows(user)(this) }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An active account can be suspended. Any other status, including one not in
            // statusLabel, offers "启用账号", which sets it to active.
            val active = user.status == "active"
            PrimaryBtn(if (active) "停用账号" else "启用账号", modifier = Modifier.weight(1f), danger = active) {
                viewModel.setUserStatus(user.id, if (active) "suspended" else "active")
            }
            PrimaryBtn("删除账号", modifier = Modifier.weight(1f), danger = true) {
                // The account is deleted before the page is popped; the early return above handles
                // a recomposition with no matching user.
                viewModel.deleteAdminUser(user.id)
                viewModel.popSub()
            }
        }
    }
}

@Composable
private fun NewAccountForm(viewModel: AppViewModel, roles: List<String>, label: String) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var college by remember { mutableStateOf("") }
    // roles.first() needs a non-empty list; both callers pass a fixed role list.
    val role = remember { mutableStateOf(roles.first()) }
    val tier = remember { mutableStateOf(MembershipTier.FREE) }
    BodyPad {
        ConfigCard {
            LabeledInputRow("姓名", { name = it }, "真实姓名", name, SingleLine)
            CardDivider()
            // Only digits are kept, up to 11, so a pasted "138-0013-8000" becomes "13800138000".
            LabeledInputRow("手机号", { phone = it.filter(Char::isDigit).take(11) }, "11 位手机号", phone, SingleLine, KeyboardType.Phone)
            CardDivider()
            LabeledInputRow("初始密码", { password = it }, "至少 6 位", password, SingleLine, KeyboardType.Password, secret = true)
            CardDivider()
            LabeledInputRow("学院", { college = it }, "所在学院（可选）", college, SingleLine)
        }
        Spacer(Modifier.height(12.dp))
        Panel {
            // This is a structural list comparison. The user form shows both the role and tier
            // pickers, while the admin form shows only a role picker, so tier stays FREE.
            if (roles == ADMIN_ROLES) RoleTierSelectRows(role, tier)(this)
            else SelectRow("角色", role.value, roles) { role.value = it }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn(label, modifier = Modifier.fillMaxWidth()) {
            // The tier is sent as its enum name. The page closes right after the call.
            viewModel.createAdminUser(name, phone, password, role.value, tier.value.name, college)
            viewModel.popSub()
        }
    }
}

/** 新建用户。 */
@Composable
fun AdminUserNewSub(viewModel: AppViewModel) = NewAccountForm(viewModel, ADMIN_ROLES, "创建用户")

/** 指定管理员：新建一个管理员账号。 */
@Composable
fun AdminAdminNewSub(viewModel: AppViewModel) = NewAccountForm(viewModel, AdminData.adminRoles, "创建管理员")
