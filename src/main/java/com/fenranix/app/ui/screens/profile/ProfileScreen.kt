/*
 * Lays out the full-screen profile page and the overlay header it shares with the upgrade page.
 * Profile, school list, palette and dark mode are all read from one collected state snapshot. Each
 * tap goes back through the view model: it pushes a named sub-page, opens the upgrade overlay,
 * changes appearance or logs out. MembershipCard and PaletteRow hold no state and only report taps
 * through callbacks.
 */
package com.fenranix.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.screens.subpage.BodyPad
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.screens.subpage.PrimaryBtn
import com.fenranix.app.ui.screens.subpage.SubSection
import com.fenranix.app.ui.screens.subpage.ToggleRowBound
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.OverlayKind
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.Palette

/** 个人中心（点头像打开的全屏页）：资料卡、会员、外观、各设置入口与退出登录。 */
@Composable
fun ProfileScreen(viewModel: AppViewModel, onClose: () -> Unit) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val p = s.profile
    // The school comes from the profile's schoolId in the loaded school list; if no entry matches,
    // the state's current school name is used.
    val school = s.data.schools.firstOrNull { it.id == p.schoolId }?.name ?: s.school.name
    Column(Modifier.fillMaxSize().background(t.bg).statusBarsPadding().navigationBarsPadding()) {
        OverlayHeader("我的", onClose)
        BodyPad {
            // 资料卡：点按进入账号资料
            Panel {
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.pushSub("set-account", "账号资料") }.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    UserAvatar(p.avatarUri, p.initial, 60, tier = p.effectiveTier, model = viewModel)
                    Column(Modifier.weight(1f)) {
                        // The name falls back from the profile name to the logged-in user's name,
                        // then to 未登录 when neither exists.
                        Text(p.name.ifBlank { s.user?.name ?: "未登录" }, color = t.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                        // Blank parts are dropped, so with no college only the school shows, and
                        // with both blank the line is empty.
                        Text(listOf(school, p.college).filter { it.isNotBlank() }.joinToString(" · "), color = t.text2, fontSize = 12.5.sp)
                        Spacer(Modifier.height(5.dp))
                        VerifyBadges(p.realNameVerified, p.schoolVerified, compact = true)
                    }
                    AppIcon("chevron-right", tint = t.text3, size = 18)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Both targets are wired here: the chip opens the upgrade overlay, and the rest of the
            // card opens the perks sub-page.
            MembershipCard(p.effectiveTier, onUpgrade = { viewModel.openOverlay(OverlayKind.UPGRADE) },
                onPerks = { viewModel.pushSub("membership-perks", "会员权益") })

            SubSection("外观")
            Panel {
                // The pick goes straight to the view model; the check mark moves once the new
                // palette comes back in state.
                PaletteRow(s.palette) { viewModel.setPalette(it) }
                // Dark mode is read from state and written through the view model; this is the
                // last row of its panel.
                ToggleRowBound(s.darkMode, { viewModel.setDarkMode(it) }, "moon", Color(0xFF6E7480), "深色模式", isLast = true)
            }

            SubSection("设置")
            Panel {
                // Each row pushes a sub-page by id with its title; the account row has the same
                // target as the profile card above.
                NavRow("user", t.accent, "账号资料") { viewModel.pushSub("set-account", "账号资料") }
                NavRow("bell", Brand.warn, "通知") { viewModel.pushSub("set-notify", "通知") }
                NavRow("lock", Brand.success, "隐私") { viewModel.pushSub("set-privacy", "隐私") }
                NavRow("globe", Brand.info, "语言") { viewModel.pushSub("set-language", "语言") }
                NavRow("settings", Color(0xFF6E7480), "高级设置", subtitle = "服务器、底栏标签、实验室") { viewModel.pushSub("advanced", "高级设置") }
                NavRow("sparkle", Color(0xFFB257F0), "关于 Fenranix", isLast = true) { viewModel.pushSub("credit", "关于") }
            }
            Spacer(Modifier.height(22.dp))
            // Logout is called before onClose, so the page never closes without the logout having
            // been requested.
            PrimaryBtn("退出登录", icon = "logout", danger = true, modifier = Modifier.fillMaxWidth()) {
                viewModel.logout()
                onClose()
            }
        }
    }
}

/** 全屏页顶栏：左侧关闭、居中标题。UpgradeScreen 共用。 */
@Composable
internal fun OverlayHeader(title: String, onClose: () -> Unit) {
    val t = LocalTokens.current
    // The title is centred on the whole bar, not on the space beside the close button, so it stays
    // centred on screen.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(t.surface3).clickable(onClick = onClose).align(Alignment.CenterStart),
            contentAlignment = Alignment.Center,
        ) { AppIcon("close", tint = t.text2, size = 18) }
        Text(title, color = t.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.Center))
    }
}

/** 会员卡：当前档位与说明，「升级」打开升级页，「权益」进入权益子页。 */
@Composable
private fun MembershipCard(tier: MembershipTier, onUpgrade: () -> Unit, onPerks: () -> Unit) {
    val t = LocalTokens.current
    // The whole card opens the perks page; the upgrade chip below has its own click target for the
    // upgrade overlay.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(t.accentSoft).border(1.dp, t.border, RoundedCornerShape(18.dp))
            .clickable(onClick = onPerks).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon("crown", tint = t.accentInk, size = 26)
        Column(Modifier.weight(1f)) {
            Text(tier.displayName, color = t.accentInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(tier.desc, color = t.text2, fontSize = 12.sp)
        }
        // Pro is the top tier, so there is nothing to upgrade to.
        if (tier != MembershipTier.PRO) {
            Text("升级", color = t.onAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(t.accent).clickable(onClick = onUpgrade)
                    .padding(horizontal = 14.dp, vertical = 7.dp))
        }
    }
}

/** 主题色：每个色票一个色点与名称，选中的带勾。 */
@Composable
private fun PaletteRow(current: Palette, onPick: (Palette) -> Unit) {
    val t = LocalTokens.current
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 13.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // One column per Palette entry, spread evenly across the row; the current one gets a
            // white check and the stronger text colour.
            Palette.entries.forEach { pal ->
                Column(Modifier.clip(RoundedCornerShape(10.dp)).clickable { onPick(pal) }.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(34.dp).clip(CircleShape).background(pal.accent), contentAlignment = Alignment.Center) {
                        if (pal == current) AppIcon("check", tint = Color.White, size = 18)
                    }
                    Text(pal.displayName, color = if (pal == current) t.text else t.text3, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        // A divider inset 15dp from the start, separating this row from the dark mode toggle below
        // it.
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
    }
}
