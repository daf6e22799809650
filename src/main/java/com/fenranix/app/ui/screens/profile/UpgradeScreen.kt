/*
 * Shows the paid membership tiers from the loaded admin data as cards, with the user's current
 * tier on top. Each card lists price, storage, AI quota and granted permissions. Choosing a card
 * pushes the checkout sub-page with that tier's id. The profile decides whether a card is active,
 * which changes its border, badge and button label.
 */
package com.fenranix.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.AdminPill
import com.fenranix.app.ui.screens.subpage.BodyPad
import com.fenranix.app.ui.screens.subpage.PrimaryBtn
import com.fenranix.app.ui.screens.subpage.formatK
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/** 升级会员（全屏页）：列出各付费档位与权限，选一档进入激活码兑换。 */
@Composable
fun UpgradeScreen(viewModel: AppViewModel, onClose: () -> Unit) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // Cheapest first; the free tier is what everyone has, so it is not offered.
    val tiers = s.data.adminTiers.filter { it.price > 0 }.sortedBy { it.price }
    Column(Modifier.fillMaxSize().background(t.bg).statusBarsPadding().navigationBarsPadding()) {
        OverlayHeader("升级会员", onClose)
        BodyPad {
            // The effective tier is shown even when it is not one of the paid cards below.
            Text("当前：${s.profile.effectiveTier.displayName}", color = t.text2, fontSize = 13.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 10.dp))
            tiers.forEach { tier ->
                TierCard(tier, s.profile) { viewModel.pushSub("upgrade-checkout", "开通 ${tier.name}", tier.id) }
                Spacer(Modifier.height(12.dp))
            }
            Text("目前仅支持激活码开通；激活码可向学校管理员获取。", color = t.text3, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 6.dp))
        }
    }
}

@Composable
private fun TierCard(tier: AdminTier, profile: UserProfile, onChoose: () -> Unit) {
    val t = LocalTokens.current
    // Active is decided by the profile for each tier id, so more than one card can show as active
    // if the profile says so.
    val active = profile.hasActiveTier(tier.id)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(t.surface)
            .border(if (active) 2.dp else 1.dp, if (active) tier.color else t.border, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppIcon("crown", tint = tier.color, size = 22)
            Text(tier.name, color = t.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            if (active) AdminPill("已开通", "green")
            // The price is shown per month as stored, e.g. price 15 reads ¥15/月.
            Text("¥${tier.price}/月", color = tier.color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // The AI part appears only for a positive weekly quota, which is converted to Int before
        // formatting; storage is printed as stored.
        Text("云盘 ${tier.storage}" + (if (tier.aiQuotaWeek > 0) " · AI ${formatK(tier.aiQuotaWeek.toInt())} 积分/周" else ""),
            color = t.text2, fontSize = 12.5.sp)
        // Perms are listed in tierPerms order. A key missing from the tier's map counts as not
        // granted, because only an explicit true passes.
        AdminData.tierPerms.filter { tier.perms[it.key] == true }.forEach { perm ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AppIcon("check", tint = Brand.success, size = 15)
                Text(perm.label, color = t.text, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
        // An active tier can still be extended with another code.
        PrimaryBtn(if (active) "续期" else "开通 ${tier.name}", icon = "tag", color = tier.color, modifier = Modifier.fillMaxWidth(), onClick = onChoose)
    }
}
