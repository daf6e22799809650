/*
 * Renders up to two pill-shaped verification chips in a row, one for real-name status and one for
 * in-school status, each tinted with its Brand color. VerifyBadges decides which chips appear and
 * passes the compact flag down, and VerifyChip draws each pill, shrinking padding, icon and text
 * when compact is true.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.theme.Brand

/** 用户认证徽章（实名 / 在校）。 */
@Composable
fun VerifyBadges(realName: Boolean, inSchool: Boolean, compact: Boolean = false) {
    // With neither flag set, nothing is emitted, so no empty Row takes up space.
    if (!realName && !inSchool) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        if (realName) VerifyChip("实名", "check-circle", Brand.success, compact)
        if (inSchool) VerifyChip("在校认证", "graduation", Brand.info, compact)
    }
}

@Composable
private fun VerifyChip(label: String, icon: String, color: Color, compact: Boolean) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a full pill; the background is
    // the chip color at 12% alpha, while the icon and text use it at full strength.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The icon size is a plain number, 10 when compact and 12 otherwise, to match the smaller
        // 9.5 sp label.
        AppIcon(icon, tint = color, size = if (compact) 10 else 12)
        Text(label, fontSize = if (compact) 9.5.sp else 11.sp, fontWeight = FontWeight.Bold, color = color)
    }
}
