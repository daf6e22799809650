/*
 * Lays out four external link rows: a website, a code repository, a contact mail address and a
 * support page. Each row comes from CreditLink, given an icon key, a title and a target string.
 * Consecutive rows are separated by 1 dp dividers in the theme border colour, inset 14 dp from the
 * start.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.theme.ThemeTokens

class CreditSubLinksPanel(
    private val t: ThemeTokens
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        CreditLink(icon = "globe", title = "官方网站", url = "homepage.example", t = t)
        // This divider is repeated after every row except the last.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(1.dp)
                .background(t.border)
        )
        CreditLink(icon = "code", title = "GitHub", url = "github.com/example-app", t = t)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(1.dp)
                .background(t.border)
        )
        CreditLink(icon = "mail", title = "联系邮箱", url = "contact@homepage.example", t = t)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(1.dp)
                .background(t.border)
        )
        // Only this final row sets isLast = true, and nothing is drawn after it, so the group ends
        // without a divider.
        CreditLink(icon = "sparkle", title = "Ko-fi 支持", url = "ko-fi.com/example-app", t = t, isLast = true)
    }

}
