package com.fenranix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon

/** 底部导航栏上方的提示条；何时收起由 ViewModel 的 showToast 决定。 */
@Composable
fun ToastBar(text: String, iconName: String) {
    Box(Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 104.dp, start = 24.dp, end = 24.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.shadow(8.dp, RoundedCornerShape(50)).clip(RoundedCornerShape(50))
                .background(Color(0xEE1E2330)).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppIcon(iconName, tint = Color.White, size = 16)
            Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
