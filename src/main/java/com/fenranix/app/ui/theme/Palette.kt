package com.fenranix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 品牌色票：每組提供 accent / accent2 兩個重音色；
 * 背景/卡片等語義 token 由 [buildTokens] 依亮/暗模式產生。
 */
enum class Palette(val id: String, val displayName: String, val accent: Color, val accent2: Color) {
    /**
     * id is the lowercase key and displayName the shown label. MINT, SKY and AMBER accents equal
     * Brand success, info and warn.
     */
    INDIGO("indigo", "靛蓝", Color(0xFF5B5BF0), Color(0xFF8E8BFF)),
    CORAL("coral", "珊瑚", Color(0xFFFF6A5C), Color(0xFFFF9A82)),
    MINT("mint", "薄荷", Color(0xFF10C08A), Color(0xFF54E0B0)),
    GRAPE("grape", "葡萄", Color(0xFFB257F0), Color(0xFFD08CFA)),
    SKY("sky", "天青", Color(0xFF2BA6E0), Color(0xFF6FD0F5)),
    AMBER("amber", "落日", Color(0xFFF0922E), Color(0xFFFBC069)),
}
