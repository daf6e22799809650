/*
 * Builds two tappable rows from a theme, a view model and a navigation callback, each remembering
 * its click handler keyed on the object it calls.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

// Server panel rows: connectivity test and log viewer
internal class ServerActionRows(
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel,
    private val push: (String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Tapping asks the view model to ping the server; the icon uses the theme accent.
        NavRow("sync", tokens.accent, "\u8054\u901a\u6d4b\u8bd5", onClick = remember(viewModel) {
    { viewModel.pingServer() }
})
        // Calls push with the route "admin-logs", a title and an empty third argument.
        NavRow("file", Color(0xFF6E7480), "\u67e5\u770b\u65e5\u5fd7", isLast = true, onClick = remember(push) {
    { push("admin-logs", "\u8fd0\u884c\u65e5\u5fd7", "") }
})
    }
}
