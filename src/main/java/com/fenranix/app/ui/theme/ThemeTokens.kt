package com.fenranix.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 一组主題 token，由 [buildTokens] 依色票與亮/暗模式建出，經 [LocalTokens] 提供。
 *
 * [accentGlow] is the accent's 0..255 RGB triple. [scrim] is the translucent glass fill (the nav
 * bar's strip). [backdrop] is one step below [bg] in both modes; buildTokens passes it by
 * position.
 */
data class ThemeTokens(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val text: Color,
    val text2: Color,
    val text3: Color,
    val border: Color,
    val border2: Color,
    val accent: Color,
    val accent2: Color,
    val accentGlow: Triple<Int, Int, Int>,
    val accentSoft: Color,
    val accentInk: Color,
    val onAccent: Color,
    val scrim: Color,
    val backdrop: Color,
    val isDark: Boolean,
    /** The admin console's hues, one per palette, the same in every palette and mode. */
    val brand: Color = Palette.INDIGO.accent,
    val rose: Color = Palette.CORAL.accent,
    val good: Color = Brand.success,
    val accentDeep: Color = Palette.GRAPE.accent,
    val cyan: Color = Brand.info,
    val warn: Color = Brand.warn,
    /** The tutorial card's title and body styles. */
    val mName: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
    val mSub: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
)
