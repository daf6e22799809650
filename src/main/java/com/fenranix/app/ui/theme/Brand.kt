package com.fenranix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 跨主題共用的品牌語義色（成功/警告/失敗/資訊）。
 */
object Brand {
    /**
     * success, warn and info reuse the MINT, AMBER and SKY accents.
     */
    val success: Color = Color(0xFF10C08A)
    val warn: Color = Color(0xFFF0922E)
    val danger: Color = Color(0xFFFF5A4D)
    val info: Color = Color(0xFF2BA6E0)
}
