/*
 * Lays out library loans inside an enclosing column, one row per loan. Each row has a gradient
 * cover block, the title and due status, and a 续借 button, with thin dividers between rows. The due
 * line merges the due text and the overdue flag. Tapping the button only calls the view model's
 * openLibraryReserve, whichever loan it sits on.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.LibraryLoan
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

// =============================================================================
//  图书馆子页
// =============================================================================
@Composable
internal fun ColumnScope.LoanListContent(
    loans: List<LibraryLoan>,
    tokens: ThemeTokens,
    viewModel: AppViewModel,
) {
    // The index is used only to leave out the divider after the last loan.
    loans.forEachIndexed { index, loan ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 34 by 44 dp cover placeholder filled with a gradient between the two accent
            // colours.
            Box(
                Modifier
                    .size(34.dp, 44.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Brush.linearGradient(listOf(tokens.accent, tokens.accent2))),
            )
            // weight(1f) gives this column all the width the cover and button leave free, so a
            // long title wraps to at most two lines instead of squeezing the button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(loan.title, color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // A blank due string is dropped. Due text D with overdue gives "D到期 · 已逾期". No due
                // text and not overdue joins to blank, which becomes "无到期信息".
                val due = listOfNotNull(loan.due.takeIf { it.isNotBlank() }?.let { "${it}到期" }, if (loan.overdue) "已逾期" else null)
                    .joinToString(" · ").ifBlank { "无到期信息" }
                Text(due, color = if (loan.overdue) Brand.danger else tokens.text3, fontSize = 12.sp)
            }
            Text(
                "续借",
                color = tokens.accent,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(tokens.accentSoft)
                    .padding(horizontal = 13.dp, vertical = 6.dp)
                    .clickable { viewModel.openLibraryReserve() },
            )
        }
        // The 60 dp inset equals 14 padding + 34 cover + 12 spacing, so the divider starts under
        // the text column.
        if (index != loans.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(tokens.border))
    }
}
