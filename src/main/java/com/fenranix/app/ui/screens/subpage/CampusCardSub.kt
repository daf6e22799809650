/*
 * Builds the campus card page and the pages for campus services that are not connected yet. The
 * card face reads the school, the holder's name and the student number from the view model state.
 * The balance panel comes from campusCardSubColumn, and the pay button calls the onPay callback
 * supplied by the caller. Pay, meal, network and print pages all use CampusInfoPage with their own
 * icon, title and hint.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 校园卡：卡面（学校、持卡人、学号）、余额与消费，付款码另开一页。 */
@Composable
fun CampusCardSub(viewModel: AppViewModel, onPay: () -> Unit) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    BodyPad {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(tk.accent, tk.accent2))).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(st.school.name, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            // The holder name falls back from the profile name to the signed-in user's name, then
            // to an empty string.
            Text(st.profile.name.ifBlank { st.user?.name.orEmpty() }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // A blank student number shows a placeholder instead of an empty line.
            Text(st.profile.studentNo.ifBlank { "学号未填写" }, color = Color.White.copy(alpha = 0.8f), fontSize = 12.5.sp)
        }
        SubSection("余额与消费")
        Panel(campusCardSubColumn(tk))
        Spacer(Modifier.height(14.dp))
        PrimaryBtn("付款码", icon = "wallet", modifier = Modifier.fillMaxWidth(), onClick = onPay)
    }
}

/** 付款码：一卡通未对接时说明原因。 */
@Composable
fun CampusPaySub() = CampusInfoPage("wallet", "暂无付款码", "绑定一卡通后在此出示付款码（待对接学校一卡通系统）")

/** 食堂排队 */
@Composable
fun CampusMealSub() = CampusInfoPage("utensils", "暂无排队数据", "各食堂窗口的排队人数将显示在这里（待对接学校食堂系统）")

/** 校园网 */
@Composable
fun CampusNetSub() = CampusInfoPage("wifi", "尚未绑定校园网账号", "绑定后显示流量、余额与在线设备（待对接学校网络中心）")

/** 云打印 */
@Composable
fun CampusPrintSub() = CampusInfoPage("file", "暂无打印点", "上传文档到校内自助打印点（待对接学校打印系统）")

/** 尚未对接学校系统的页面：图标、标题与说明，样式同 campusCardSubColumn。 */
@Composable
private fun CampusInfoPage(icon: String, title: String, hint: String) {
    // A centred icon, title and hint inside a panel; this is the whole content of each page that
    // is not yet connected.
    val tk = LocalTokens.current
    BodyPad {
        Panel {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppIcon(icon, color = tk.text3, size = 30)
                Text(title, color = tk.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(hint, Modifier.padding(horizontal = 24.dp), color = tk.text3, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
