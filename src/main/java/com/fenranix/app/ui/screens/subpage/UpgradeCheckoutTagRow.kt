/*
 * Shows a fixed activation-code row, tinted with the theme accent and marked as the last row of
 * its group.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.Composable
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun UpgradeCheckoutTagRow(
    tokens: ThemeTokens
) {
    NavRow("tag", tokens.accent, "激活码", value = "仅支持", isLast = true)
}
