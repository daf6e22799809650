/*
 * Renders the list of lives and replays for one course inside a column that the caller supplies.
 * Which branch shows depends on the loading flag read from state and on whether the fixed lives
 * list is empty. A loading message appears only while nothing is cached yet, and an empty hint
 * appears otherwise. Each row, when tapped, hands the course's classId and the live's id to
 * model.openLive.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.CourseLive
import com.fenranix.app.data.model.CoursePlatform
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

/** 直播/回放列表内容：加载中、空列表提示、逐项点击打开。 */
internal class CoursePlaySubLiveListContent(
    private val lives: List<CourseLive>,
    private val tokens: ThemeTokens,
    private val platform: CoursePlatform?,
    private val state: State<AppState>,
    private val model: AppViewModel,
    private val course: OnlineCourse,
) {
    /**
     * Declared as an operator so that a holder of this object can call it like a function from
     * inside a Column, passing that column's scope.
     */
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Making the caller's ColumnScope the receiver places every emitted child in the caller's
        // column rather than in a new container.
        with(panel) {
            // Reading state.value inside a composable subscribes to it, so this branch is
            // re-evaluated when the loading flag changes. If lives already holds items, the rows
            // show even while loading.
            if (state.value.courseLivesLoading && lives.isEmpty()) {
                Text(
                    "正在同步直播 / 回放…",
                    color = tokens.text2,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            } else if (lives.isEmpty()) {
                // When the platform is null, the Elvis operator substitutes a fixed default name
                // into the hint.
                Text(
                    "暂无直播 / 回放 · 点右上「同步」登录${platform?.name ?: "畅课"}抓取",
                    color = tokens.text2,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            } else {
                // The index is needed only to skip the divider after the last row.
                lives.forEachIndexed { index, live ->
                    val active = live.status.contains("进行") || live.status.contains("直播中")
                    // A status counts as active when it contains either of two marker substrings.
                    // Active rows use Brand.danger and the "video" icon, and all other rows use
                    // course.color and "play".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { model.openLive(course.classId, live.id) }
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(if (active) Brand.danger else course.color),
                            contentAlignment = Alignment.Center,
                        ) { AppIcon(if (active) "video" else "play", size = 15, tint = Color.White) }
                        // Giving this column weight 1f lets the title take the leftover width,
                        // which keeps the status pill pinned to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(
                                live.title,
                                color = tokens.text,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                                maxLines = 1,
                            )
                            // Blank parts are dropped before joining. With time "19:00" and a
                            // blank status the line reads "19:00". With both parts blank the text
                            // is empty.
                            Text(
                                listOf(live.time, live.status).filter { it.isNotBlank() }
                                    .joinToString(" · "),
                                color = tokens.text2,
                                fontSize = 12.sp,
                            )
                        }
                        // The pill is left out entirely for a blank status, so the subtitle and
                        // the pill never both show an empty status.
                        if (live.status.isNotBlank()) {
                            // A percent of 50 in RoundedCornerShape fully rounds the ends. The
                            // background is the row's accent colour at 13% alpha.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(
                                        (if (active) Brand.danger else course.color).copy(alpha = 0.13f),
                                    )
                                    .padding(horizontal = 9.dp, vertical = 3.dp),
                            ) {
                                Text(
                                    live.status,
                                    color = if (active) Brand.danger else course.color,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                    // For a one-item list lastIndex is 0, so no divider is drawn.
                    if (index != lives.lastIndex)
                        // The 1dp divider is inset 60dp from the start, so it does not run under
                        // the icon column.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 60.dp)
                                .height(1.dp)
                                .background(tokens.border),
                        )
                }
            }
        }
    }
}
