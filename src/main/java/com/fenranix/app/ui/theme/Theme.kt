package com.fenranix.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** 供 Composable 取得目前的 [ThemeTokens]。 */
val LocalTokens = staticCompositionLocalOf<ThemeTokens> { buildTokens(Palette.INDIGO, false) }

/**
 * Material3 外殼 + 自訂 token 容器。
 *
 * 把使用者選的 [palette]/[dark] 對映到實際 [ColorScheme]（primary=accent、background=bg 等），
 * 同時把完整 [ThemeTokens] 透過 [LocalTokens] 提供。
 *
 * @param dark 是否為深色主題。
 */
@Composable
fun FusioneeirTheme(
    dark: Boolean,
    palette: Palette,
    content: @Composable () -> Unit,
) {
    val t = buildTokens(palette, dark)
    // Both branches set the same roles, so the builder only decides the defaults for roles left
    // unset here, such as tertiary. error is always Brand.danger, whatever the palette.
    val scheme = if (dark) {
        darkColorScheme(
            primary = t.accent,
            onPrimary = t.onAccent,
            primaryContainer = t.accentSoft,
            onPrimaryContainer = t.accentInk,
            secondary = t.accent2,
            onSecondary = t.onAccent,
            error = Brand.danger,
            background = t.bg,
            onBackground = t.text,
            surface = t.surface,
            onSurface = t.text,
            surfaceVariant = t.surface3,
            onSurfaceVariant = t.text2,
            outline = t.border2,
            outlineVariant = t.border,
        )
    } else {
        lightColorScheme(
            primary = t.accent,
            onPrimary = t.onAccent,
            primaryContainer = t.accentSoft,
            onPrimaryContainer = t.accentInk,
            secondary = t.accent2,
            onSecondary = t.onAccent,
            error = Brand.danger,
            background = t.bg,
            onBackground = t.text,
            surface = t.surface,
            onSurface = t.text,
            surfaceVariant = t.surface3,
            onSurfaceVariant = t.text2,
            outline = t.border2,
            outlineVariant = t.border,
        )
    }

    // LocalTokens is static, so a palette or mode change recomposes everything below it. Outside
    // this provider, readers get the INDIGO light tokens.
    CompositionLocalProvider(LocalTokens provides t) {
        // Built from the same t, so the Material scheme and LocalTokens always agree.
        MaterialTheme(
            colorScheme = scheme,
            typography = appTypography,
            content = content,
        )
    }
}
