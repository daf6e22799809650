package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.AdminData
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.OverlayKind
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import java.text.SimpleDateFormat
import java.util.Locale

/** 会员权益：已开通的付费档位与到期日，当前档位的 AI 配额与功能权限。 */
@Composable
fun MembershipPerksSub(viewModel: AppViewModel) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val paid = s.data.adminTiers.filter { it.price > 0 && s.profile.hasActiveTier(it.id) }
    val current = s.data.adminTiers.firstOrNull { it.id == s.profile.effectiveTier.name.lowercase() }
    BodyPad {
        SubSection("已开通")
        Panel {
            if (paid.isEmpty()) NavRow("crown", t.text3, s.profile.effectiveTier.displayName, subtitle = "尚未开通付费会员", isLast = true) {
                viewModel.openOverlay(OverlayKind.UPGRADE)
            }
            else MembershipPerksRows(paid, s.profile, format, t)
        }
        if (current != null) {
            SubSection("${current.name} · 权益")
            Panel {
                NavRow("cloud", Brand.info, "云盘空间", value = current.storage)
                AdminData.tierPerms.forEachIndexed { i, perm ->
                    val on = current.perms[perm.key] == true
                    NavRow(if (on) "check-circle" else "close", if (on) Brand.success else t.text3, perm.label,
                        value = if (on) "已包含" else "未包含", isLast = i == AdminData.tierPerms.lastIndex)
                }
            }
            // The quota panel shows only the quotas above zero.
            if (current.aiQuotaWeek > 0L || current.aiImageQuotaWeek > 0L) {
                SubSection("AI 额度")
                Panel { with(MembershipPerksSubPanel(current, t)) { Panel() } }
            }
        }
        Text("会员到期后自动回到 Free，已保存的数据不受影响。", color = t.text3, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp))
    }
}
