/*
 * Builds a lambda with a ColumnScope receiver that, when run inside a caller's Column, draws a
 * full-width centered stack of an icon and two texts, all colored from the given ThemeTokens.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

// Panel content shown while no campus card is bound.
internal fun campusCardSubColumn(tokens: ThemeTokens): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is picked by the string key "wallet" and shares tokens.text3 with the note
        // below, while the heading between them uses text2.
        AppIcon("wallet", color = tokens.text3, size = 30)
        Text("尚未绑定一卡通", color = tokens.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Side padding plus centered text alignment makes this longer note wrap into centered
        // lines inset from the edges.
        Text("绑定后这里显示真实余额与消费记录（待对接学校一卡通系统）", modifier = Modifier.padding(horizontal = 24.dp), color = tokens.text3, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
