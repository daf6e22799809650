package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.partOf
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.screens.subpage.SubSection
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 课程没有在线课时按 id 轮换的配色。 */
private val courseColors = listOf(
    Color(0xFF5B5BF0), Color(0xFF10C08A), Color(0xFFF0922E), Color(0xFFB257F0), Color(0xFF2BA6E0), Color(0xFFFF5A4D),
)

/** 课程的强调色：有在线课用平台色，否则按 id 取一个固定色。 */
internal fun courseColor(courseId: String, online: OnlineCourse?): Color =
    online?.color ?: courseColors[Math.floorMod(courseId.hashCode(), courseColors.size)]

/** 在线课进度：直播中显示「直播中」，否则「已学 n%」；没有在线课时为 null。 */
internal fun onlineProgressLabel(online: OnlineCourse?): String? = when {
    online == null -> null
    online.live -> "直播中"
    else -> "已学 ${(online.progress * 100).toInt()}%"
}

/** 课程卡片：色块图标、课名、老师与学分、上课时间；有在线课时加进度条。 */
@Composable
internal fun CourseCard(course: Course, accent: Color, online: OnlineCourse?, modifier: Modifier, onClick: () -> Unit) {
    val t = LocalTokens.current
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(accent), contentAlignment = Alignment.Center) {
                AppIcon(if (online != null) "play" else "book", tint = Color.White, size = 17)
            }
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(course.name, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                val sub = listOf(course.teacher, if (course.credits > 0) "${course.credits} 学分" else "")
                    .filter { it.isNotBlank() }.joinToString(" · ")
                if (sub.isNotBlank()) Text(sub, color = t.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (course.schedule.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(course.schedule, color = t.text3, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        val progress = onlineProgressLabel(online)
        if (online != null && progress != null) {
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(t.surface3)) {
                Box(Modifier.fillMaxWidth(online.progress.coerceIn(0f, 1f)).height(4.dp).background(accent))
            }
            Spacer(Modifier.height(4.dp))
            Text(progress, color = accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 全部课程：课表课程网格（有在线课的占满一行），底部是课程平台的连接。 */
@Composable
fun AllCoursesScreen(viewModel: AppViewModel) {
    val t = LocalTokens.current
    val state = viewModel.state.collectAsState().value
    val courses = state.data.courses
    val online = state.data.onlineCourses
    val span: (LazyGridItemSpanScope, Course) -> GridItemSpan = { scope, c ->
        GridItemSpan(if (online.partOf(c.id) != null) scope.maxLineSpan else 1)
    }
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val content = AllCoursesItemContent(courses, online, viewModel)
        items(
            count = courses.size,
            key = AllCoursesKeyWrapper({ it.id }, courses),
            span = AllCoursesSpanWrapper(span, courses),
            contentType = AllCoursesContentTypeWrapper(AllCoursesNullContentType, courses),
        ) { i -> content(this, i) }
        if (courses.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text("还没有课程 · 在「校园 › 课表」同步后显示", color = t.text2, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 24.dp))
        }
        if (state.data.coursePlatforms.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                SubSection("课程平台")
                Panel {
                    state.data.coursePlatforms.forEachIndexed { i, p ->
                        val status = state.coursePlatformStatus[p.id]
                        NavRow(
                            icon = p.iconName, iconColor = p.color, title = p.name, subtitle = p.sub,
                            value = when (status) { "connected" -> "已连接"; "connecting" -> "连接中…"; else -> "连接" },
                            isLast = i == state.data.coursePlatforms.lastIndex,
                            onClick = if (status == null) ({ viewModel.connectCoursePlatform(p.id) }) else null,
                        )
                    }
                }
            }
        }
    }
}
