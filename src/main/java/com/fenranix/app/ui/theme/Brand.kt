package com.fenranix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 跨主題共用的品牌語義色（成功/警告/失敗/資訊）。
 */
object Brand {
    /**
     * Success, Warn and Info reuse the MINT, AMBER and SKY accents.
     */
    val Success: Color = Color(0xFF10C08A)
    val Warn: Color = Color(0xFFF0922E)
    val Danger: Color = Color(0xFFFF5A4D)
    val Info: Color = Color(0xFF2BA6E0)
}
