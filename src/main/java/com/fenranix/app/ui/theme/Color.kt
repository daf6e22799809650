/*
 * Builds the full token set for one palette and mode: neutrals such as backgrounds, text and
 * borders are fixed per mode, while the accent roles come from the palette's two accents. Dark
 * mode takes accentInk from accent2 with a 0.2 soft alpha, and light mode uses accent with 0.12.
 * The result feeds both FusioneeirTheme's color scheme and LocalTokens.
 */
package com.fenranix.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 由 [palette] 建出一組完整 [ThemeTokens]。
 */
fun buildTokens(palette: Palette, dark: Boolean): ThemeTokens {
    val a1 = palette.accent
    val a2 = palette.accent2
    // accent 的 0..255 RGB 分量
    val glow = Triple((a1.red * 255).toInt(), (a1.green * 255).toInt(), (a1.blue * 255).toInt())
    // Both branches share accentGlow and white onAccent text, so every palette accent sits under
    // white text in either mode.
    return if (dark) ThemeTokens(
        bg = Color(0xFF0A0B0E),
        surface = Color(0xFF15171C),
        surface2 = Color(0xFF1D2026),
        surface3 = Color(0xFF262A32),
        text = Color(0xFFF4F6F9),
        text2 = Color(0xFFA6ACB8),
        text3 = Color(0xFF6E7480),
        border = Color.White.copy(alpha = 0.08f),
        border2 = Color.White.copy(alpha = 0.13f),
        accent = a1,
        accent2 = a2,
        accentGlow = glow,
        accentSoft = a1.copy(alpha = 0.2f),
        accentInk = a2,
        onAccent = Color.White,
        scrim = Color(0xFF1E2128).copy(alpha = 0.72f),
        Color(0xFF000000),
        isDark = true
    ) else ThemeTokens(
        bg = Color(0xFFF3F4F7),
        surface = Color.White,
        surface2 = Color(0xFFFAFAFC),
        surface3 = Color(0xFFF1F2F5),
        text = Color(0xFF15171C),
        text2 = Color(0xFF5E6470),
        text3 = Color(0xFF9CA2AE),
        border = Color(0xFF14161C).copy(alpha = 0.07f),
        border2 = Color(0xFF14161C).copy(alpha = 0.12f),
        accent = a1,
        accent2 = a2,
        accentGlow = glow,
        accentSoft = a1.copy(alpha = 0.12f),
        accentInk = a1,
        onAccent = Color.White,
        scrim = Color.White.copy(alpha = 0.72f),
        Color(0xFFE7E9EF),
        isDark = false
    )
}
