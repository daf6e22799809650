/*
 * Renders the upgrade checkout for one tier: a header card for the tier looked up by id, a
 * payment-method row, an activation-code field and a redeem button. The field text, feedback
 * message, success flag and loading flag are local states. All four are passed as MutableState to
 * redeemUpgradeCode, which is launched in a coroutine from this composable's scope. Editing the
 * code clears the feedback. The loading flag, set here before launch, stops a second send.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.launch

/** 开通会员：[tierId] 档位的说明与激活码兑换（仅支持激活码）。兑换成功后返回上一页。 */
@Composable
fun UpgradeCheckoutSub(viewModel: AppViewModel, tierId: String) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // This scope is tied to the composable, so leaving the screen cancels a redeem still running
    // in it.
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // An unknown tierId gives null and the header card is skipped, but the code field and button
    // still show.
    val tier = s.data.adminTiers.firstOrNull { it.id == tierId }
    BodyPad {
        if (tier != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(tier.color).padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(Color.White.copy(alpha = 0.22f)), contentAlignment = Alignment.Center) {
                    AppIcon("crown", tint = Color.White, size = 24)
                }
                Column(Modifier.weight(1f)) {
                    Text(tier.name, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    Text("云盘 ${tier.storage}", color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp)
                }
                Text("¥${tier.price}/月", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        SubSection("支付方式")
        Panel { UpgradeCheckoutTagRow(t) }
        SubSection("激活码")
        Panel {
            Box(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 14.dp)) {
                // The placeholder is drawn under the field only while the field is empty, because
                // BasicTextField has no placeholder of its own.
                if (code.value.isEmpty()) Text("输入激活码", color = t.text3, fontSize = 15.sp)
                // Each edit clears the old feedback, so a failure message does not stay on screen
                // over a new code.
                BasicTextField(
                    value = code.value, onValueChange = { code.value = it; feedback.value = "" }, singleLine = true,
                    textStyle = TextStyle(color = t.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    cursorBrush = SolidColor(t.accent), modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The text color follows ok: the success color when ok is true, the danger color
        // otherwise.
        if (feedback.value.isNotEmpty()) {
            Text(feedback.value, color = if (ok.value) Brand.success else Brand.danger, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp))
        }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn(if (loading.value) "兑换中…" else "兑换", icon = "check", modifier = Modifier.fillMaxWidth()) {
            // A blank code or a redeem still running is not sent again.
            if (loading.value || code.value.isBlank()) return@PrimaryBtn
            // loading is set before the launch, so a second tap in the same frame already sees it
            // and returns.
            loading.value = true
            scope.launch { redeemUpgradeCode(viewModel, code, feedback, ok, loading) }
        }
    }
}
