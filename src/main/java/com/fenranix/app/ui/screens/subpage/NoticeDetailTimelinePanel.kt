/*
 * Emits one row for each event timeline entry, in list order, with the entry's time as the
 * subtitle; an empty timeline emits nothing.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * notice-detail 赛事时间线
 */
internal class NoticeDetailTimelinePanel(
    private val ev: EventItem,
    private val t: ThemeTokens,
) {
    /**
     * Each index is compared with lastIndex, so with three entries only index 2 is flagged.
     */
    @Composable
    fun ColumnScope.Panel() {
                    // 赛事时间线（名称 + 时间，逐行；最后一行不带分割线）
                    ev.timeline.forEachIndexed { i, tl ->
                        NavRow(
                            icon = "clock", iconColor = t.accent,
                            title = tl.name, subtitle = tl.time,
                            isLast = i == ev.timeline.lastIndex,
                        )
                    }
    }
}
