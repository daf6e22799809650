/*
 * Builds the admin tab as one scrolling LazyColumn whose sections depend on whether the current
 * user is a super admin or a school admin. AdminScreen reads the view model's state on each
 * recomposition and derives counts from it. It passes those counts, and the raw State object, to
 * the item composables. Taps call back into the view model through setSubPage or pushSub to open
 * sub pages. AdminStat, AdminGroupTitle and AdminNavCard are the shared building blocks, and each
 * reads its colours from LocalTokens.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.UserRole
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.AdminPill
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

// Admin (管理) tab.
@Composable
fun AdminScreen(model: AppViewModel) {
    val tk = LocalTokens.current
    // The delegated value is read directly throughout this function.
    val state by model.state.collectAsState()
    // Keeps the State wrapper itself rather than a snapshot value, and hands it to the item
    // helpers below.
    val appState = model.state.collectAsState()
    val user = state.user
    // With no signed-in user the role falls back to SCHOOL_ADMIN, so the school layout is shown
    // rather than the platform one.
    val role = user?.role ?: UserRole.SCHOOL_ADMIN
    val isSuperAdmin = role == UserRole.SUPER_ADMIN
    val school = state.school
    val featureCount = school.features.count
    val adminUserCount = state.data.adminUsers.size
    // A substring match on the role text. For example, a role of "平台管理员" counts because it
    // contains "管理", while a role without those characters does not.
    val managerCount = state.data.adminUsers.count { it.role.contains("管理") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp)
    ) {
        // Hero
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isSuperAdmin) "平台治理控制台" else "学校管理控制台",
                            color = tk.text,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = if (isSuperAdmin)
                                "统筹学校、账号、权限、功能开关与审计"
                            else
                                "管理本校账号、功能开关、教学配置与数据",
                            color = tk.text2,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        AdminPill(if (isSuperAdmin) "超管" else "校管")
                        AdminPill("prod", "good")
                    }
                }
            }
        }

        // Builds a fresh helper object whenever this item composes, and calls its Content inside
        // that receiver scope.
        item { with(AdminScreenStatsItem(isSuperAdmin, tk, adminUserCount, managerCount, featureCount, appState)) { Content() } }

        // Key figures
        item {
            F2FGrid(minWidth = 92) {
                // Each branch emits exactly four tiles, so the grid keeps the same shape for both
                // roles. The "prod" value is a fixed literal, not read from state.
                if (isSuperAdmin) {
                    AdminStat("${state.data.schools.size}", "学校", tk.brand, Modifier.fillMaxWidth())
                    AdminStat("$adminUserCount", "账号", tk.accent, Modifier.fillMaxWidth())
                    AdminStat("$managerCount", "管理员", tk.cyan, Modifier.fillMaxWidth())
                    AdminStat("prod", "环境", tk.good, Modifier.fillMaxWidth())
                } else {
                    AdminStat("$featureCount", "已开功能", tk.accent, Modifier.fillMaxWidth())
                    AdminStat("${state.data.courses.size}", "课程", tk.cyan, Modifier.fillMaxWidth())
                    AdminStat("${state.data.homeworks.size}", "作业", tk.warn, Modifier.fillMaxWidth())
                    AdminStat("prod", "环境", tk.good, Modifier.fillMaxWidth())
                }
            }
        }

        // Platform briefing — super admins only
        if (isSuperAdmin) {
            // The briefing title is fixed text. Only the school and manager counts in the body
            // come from state, and the action button asks the view model to reload data.
            item { AdminGroupTitle("平台状态") }
            item {
                BriefingCard(
                    eyebrow = "今日关注",
                    title = "平台状态良好",
                    body = "后台接口均已联通，${state.data.schools.size} 所学校、$managerCount 位管理员数据正常。",
                    icon = "sparkles",
                    tone = "violet",
                    actionLabel = "刷新数据",
                    onAction = { model.loadData() }
                )
            }
        }

        // Platform settings (super admins), then the school's own modules
        if (isSuperAdmin) {
            item { AdminGroupTitle("平台配置") }
            // Platform configuration entries appear only for super admins, and are placed before
            // the school modules that every role sees.
            item { with(AdminScreenNavItem(model, managerCount, appState)) { Content() } }
        }
        item { with(AdminScreenGroupTitleItem(isSuperAdmin, school)) { Content() } }
        item { AdminModules(featureCount, model, adminUserCount, isSuperAdmin, appState) }
        item {
            Column(modifier = Modifier.padding(top = 10.dp)) {
                // Unlike the other cards, this one opens its page with pushSub, passing a route
                // key plus a separate title. Its pill shows the live notice count.
                AdminNavCard("bell", tk.warn, "通知管理", "发布与删除本校通知 · 抓取源", "${state.data.notices.size} 条") {
                    model.pushSub("admin-notice-sources", "通知管理")
                }
            }
        }

        // The same position holds a different heading per role, so the cards below it fall under
        // "平台治理" or "内容治理".
        item { AdminGroupTitle(if (isSuperAdmin) "平台治理" else "内容治理") }

        // Platform sections — super admins only
        if (isSuperAdmin) {
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The string passed to setSubPage is the same text as the card title. Editing
                    // one of them does not change the other.
                    AdminNavCard("activity", tk.cyan, "运行与审计", "接口、日志、备份与告警", null) { model.setSubPage("运行与审计") }
                    AdminNavCard("shield-check", tk.good, "权限管理", "角色、模块、敏感动作", null) { model.setSubPage("权限管理") }
                    AdminGroupTitle("系统行为")
                    // The settings card appears both here and in the school-only block below.
                    // Because the two blocks exclude each other, each role sees exactly one
                    // settings entry.
                    AdminNavCard("settings", tk.accent, "设置", "账号、安全、主题与外观", null) { model.setSubPage("设置") }
                }
            }
        }

        // School sections and app capability entries
        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Everything inside this check is shown only to school admins. The capability and
                // version entries after it are shown to both roles.
                if (!isSuperAdmin) {
                    AdminNavCard("file-text", tk.rose, "内容管理", "学校自定义文案、页面标题、功能文字说明", null) { model.setSubPage("内容管理") }
                    // Passing onClick by name behaves the same as the trailing lambdas used on the
                    // other cards.
                    AdminNavCard("sparkles", tk.accent, "功能开关", "首页、考试、行为、科研等模块开关与排序", "$featureCount 项", onClick = { model.setSubPage("功能开关") })
                    AdminGroupTitle("系统行为")
                    AdminNavCard("settings", tk.accent, "设置", "账号、安全、主题与外观", null) { model.setSubPage("设置") }
                    AdminNavCard("bot", tk.accentDeep, "AI 助手设置", "云端差异、本地差异、提示词、风险与记号", null) { model.setSubPage("AI 助手设置") }
                    AdminGroupTitle("组织架构")
                    AdminNavCard("building-2", tk.warn, "学校与体系", "学校、年级、班级、体系管理", null) { model.setSubPage("学校与体系") }
                    AdminGroupTitle("账号与业务")
                    // The pill reuses adminUserCount, so it matches the account tile in the key
                    // figures grid.
                    AdminNavCard("users", tk.brand, "账号与密码", "平台管理员、学校管理员、批量设密", "$adminUserCount 个", onClick = { model.setSubPage("账号与密码") })
                }

                AdminGroupTitle("应用能力")
                AdminNavCard("mail", tk.accent, "反馈审核", "用户反馈与问题追踪", null) { model.setSubPage("反馈审核") }
                AdminNavCard("mic", tk.cyan, "听力与测评", "题库管理与听力测评", null) { model.setSubPage("听力与测评") }
                AdminNavCard("map-pin", tk.good, "企业微信考勤", "定位考勤与打卡记录", null) { model.setSubPage("企业微信考勤") }

                AdminGroupTitle("版本管理")
                // The "BUILD 5" pill is a literal string, not read from state.
                AdminNavCard(
                    icon = "star",
                    color = tk.warn,
                    title = "应用版本管理",
                    subtitle = "此处 build 与 pubspec / Web 最高版本号同步。脚本会在改业务功能时按策略 bump；管理员可在本地编辑器手动改并执行 version:set 同步到 build 号。",
                    pill = "BUILD 5"
                ) { model.setSubPage("版本管理") }
            }
        }
    }
}

/**
 * Draws one key-figure tile: a large coloured value above a small grey label, centred inside a
 * rounded, bordered surface.
 */
@Composable
internal fun AdminStat(value: String, label: String, color: Color, modifier: Modifier) {
    val tk = LocalTokens.current
    // The caller's modifier is applied first, so sizing such as fillMaxWidth takes effect before
    // the clip, background, border and inner padding. Clipping before the background keeps the
    // fill inside the rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(15.dp))
            .background(tk.surface)
            .border(1.dp, tk.border, RoundedCornerShape(15.dp))
            .padding(horizontal = 10.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = color, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = tk.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AdminGroupTitle(title: String) {
    val tk = LocalTokens.current
    Text(
        title,
        color = tk.text3,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(start = 6.dp, top = 20.dp, bottom = 9.dp)
    )
}

/**
 * Draws a tappable row: a tinted icon tile, a title over a subtitle, an optional pill, and a
 * trailing chevron. A null pill omits the badge entirely.
 */
@Composable
internal fun AdminNavCard(
    icon: String,
    color: Color,
    title: String,
    subtitle: String,
    pill: String?,
    onClick: () -> Unit
) {
    val tk = LocalTokens.current
    // clickable comes after clip, so the touch ripple follows the rounded corners. It also comes
    // before padding, so the whole card, padded area included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tk.surface)
            .border(1.dp, tk.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(color.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center
        ) { AppIcon(icon, color = color, size = 21) }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = tk.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = tk.text2, fontSize = 12.5.sp)
        }
        if (pill != null) AdminPill(pill, tone = "accent")
        // This 4dp spacer is added on top of the row's 13dp spacing, which puts the chevron
        // slightly further from the pill or text.
        Spacer(Modifier.width(4.dp))
        AppIcon("chevron-right", color = tk.text3, size = 18)
    }
}
