/*
 * Renders a list of grades as rows inside a caller's Column. Each row shows the course name, a
 * metadata line and the score, coloured by band, with thin dividers between rows. The composable
 * is an extension on ColumnScope, so it has to be called from within a Column. The theme tokens
 * given at construction supply every colour that is not a brand colour.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.Grade
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

class GradeRowsContent(
    private val grades: List<Grade>,
    private val themeTokens: ThemeTokens,
) {

    @Composable
    fun ColumnScope.Content() {
        grades.forEachIndexed { index, grade ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all the width left over after the score text.
                Column(Modifier.weight(1f)) {
                    Text(
                        grade.course,
                        color = themeTokens.text,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Credits and GPA each appear only when positive. The separator is added only
                    // if credits already wrote something, so credits 3 with gpa 0 yields just the
                    // credits part.
                    val meta = buildString {
                        if (grade.credits > 0) append("${trimNum(grade.credits)} 学分")
                        if (grade.gpa > 0) {
                            if (isNotEmpty()) append(" · ")
                            append("绩点 ${trimNum(grade.gpa)}")
                        }
                    }
                    // When neither value is positive, the string stays empty and the course code
                    // is shown instead.
                    Text(
                        meta.ifBlank { grade.code },
                        color = themeTokens.text3,
                        fontSize = 12.sp,
                    )
                }
                val numeric = grade.score.toDoubleOrNull()
                Text(
                    grade.score.ifBlank { "—" },
                    fontSize = if (numeric != null) 22.sp else 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = when {
                        // Branches are checked top down, so a score of 85 fails the 90 test and
                        // gets the accent colour. Any number below 60, including negatives, falls
                        // through to warn.
                        numeric != null && numeric >= 90 -> Brand.success
                        numeric != null && numeric >= 80 -> themeTokens.accent
                        numeric != null && numeric >= 60 -> themeTokens.text
                        numeric != null -> Brand.warn
                        // Non-numeric scores get warn only when they contain one of the two listed
                        // markers. Other text, including the dash placeholder, keeps the normal
                        // colour.
                        grade.score.contains("不及格") ||
                            grade.score.contains("缺考") -> Brand.warn
                        else -> themeTokens.text
                    },
                )
            }
            // Dividers go only between rows, never after the last one.
            if (index != grades.lastIndex) {
                Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(themeTokens.border))
            }
        }
    }
}
