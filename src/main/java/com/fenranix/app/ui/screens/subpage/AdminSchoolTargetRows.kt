/*
 * Renders one navigation row per TargetKind inside a caller's column, showing each target's
 * configured URL or a placeholder and forwarding taps through the push callback.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.ui.theme.ThemeTokens

internal class AdminSchoolTargetRows(
    private val config: SchoolCampusConfig,
    private val tokens: ThemeTokens,
    private val push: (String, String, String) -> Unit,
) {
    @Composable
    fun invoke(panel: ColumnScope) {
        with(panel) {
            // Rows follow enum declaration order and cover every kind, even ones missing from
            // config.targets.
            TargetKind.entries.forEachIndexed { index, kind ->
                val t = config.targets[kind]
                // Only the final entry gets isLast set to true.
                val lastRow = index == TargetKind.entries.lastIndex
                // The when has no else branch, so a new TargetKind will not compile until it is
                // given an icon and title here.
                val (icon, title) = when (kind) {
                    TargetKind.COURSE_TABLE -> "calendar" to "课表抓取"
                    TargetKind.GRADES -> "graduation" to "成绩查询"
                    TargetKind.EXAMS -> "assignment" to "考试安排"
                    TargetKind.ONLINE_COURSE -> "play" to "在线课程（交互）"
                    TargetKind.ONLINE_COURSE_LIVES -> "video" to "在线课程直播抓取"
                    TargetKind.LIBRARY_SEATS -> "library" to "图书馆座位"
                    TargetKind.LIBRARY_ACCOUNT -> "book" to "借阅书目"
                    TargetKind.LIBRARY_RESERVE -> "link" to "图书馆预约（交互）"
                }
                // A null target or blank URL (for example "  ") shows the placeholder subtitle. A
                // tap pushes "admin-parsing-target" with the kind name as both remaining
                // arguments.
                NavRow(
                    icon = icon,
                    iconColor = tokens.accent,
                    title = title,
                    subtitle = t?.url?.takeIf { it.isNotBlank() } ?: "未配置",
                    value = null,
                    isLast = lastRow,
                    danger = false,
                    onClick = { push("admin-parsing-target", kind.name, kind.name) },
                )
            }
        }
    }
}
