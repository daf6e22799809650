/*
 * Builds a group of three legal-document rows separated by 1 dp dividers in the theme border
 * colour. Each row's click handler passes the shared legalDoc state to setLegalDoc together with a
 * fixed key: "privacy", "eula" or "licenses".
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.theme.ThemeTokens

class CreditSubLegalPanel(
    private val t: ThemeTokens,
    private val legalDoc: MutableState<String?>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        LegalDocRow(icon = "shield", title = "隐私政策", t = t) {
            setLegalDoc(legalDoc, "privacy")
        }
        // The 14 dp start padding insets the divider, which still spans the rest of the width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(1.dp)
                .background(t.border)
        )
        LegalDocRow(icon = "file", title = "用户协议（EULA）", t = t) {
            setLegalDoc(legalDoc, "eula")
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(1.dp)
                .background(t.border)
        )
        // Only this final row passes isLast = true, and no divider follows it, so the group ends
        // without a trailing line.
        LegalDocRow(icon = "code", title = "开放源代码许可证", t = t, isLast = true) {
            setLegalDoc(legalDoc, "licenses")
        }
    }

}
