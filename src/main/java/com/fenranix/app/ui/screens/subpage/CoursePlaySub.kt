/*
 * A course player screen simulates playback: nothing is decoded or streamed, and the position is
 * an Int of seconds held in state remembered per courseId. The play button toggles the shared
 * nowPlaying entry when it already points at this course, and otherwise opens the course as media.
 * playing is derived from that shared state, and a LaunchedEffect keyed on it advances the
 * position once a second while it is true. The position is written back through saveCoursePosition
 * on pause, when the slider is released and when the screen leaves. Below the player sit a
 * platform link and a live list when the course has a classId, then AI tools that build AiTaskSpec
 * values from AiPrompts.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ai.AiPrompts
import com.fenranix.app.ai.rememberAudioCapture
import com.fenranix.app.data.model.AiTaskKind
import com.fenranix.app.data.model.AiTaskSpec
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.partOf
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MediaKind
import com.fenranix.app.ui.theme.LocalTokens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 秒数 → 「m:ss」或「h:mm:ss」。 */
internal fun clockText(sec: Int): String =
    if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%d:%02d".format(sec / 60, sec % 60)

/**
 * 网课播放页：没有真正的视频流，播放只是「正在播放」状态与计时；位置打开时从进度存储恢复，
 * 播放中每秒前进，暂停与离开时存回。下面是平台内打开、直播 / 回放列表与 AI 学习助手。
 */
@Composable
fun CoursePlaySub(courseId: String, viewModel: AppViewModel) {
    val t = LocalTokens.current
    val state = viewModel.state.collectAsState()
    val s = state.value
    // Null when no course matches. The early return shows a message and sets up none of the state
    // or effects below.
    val course = s.data.onlineCourses.partOf(courseId)
    if (course == null) {
        BodyPad { Text("课程不存在或已移除", color = t.text2, fontSize = 14.sp) }
        return
    }
    val platform = s.data.coursePlatforms.firstOrNull { it.id == course.platform }
    // current means nowPlaying points at this course. playing also needs its isPlaying flag.
    val current = s.nowPlaying.kind == MediaKind.COURSE && s.nowPlaying.mediaId == courseId
    val playing = current && s.nowPlaying.isPlaying
    // The position is seeded once per courseId from stored progress. Later changes in the store do
    // not reset it while the screen stays open.
    val position = remember(courseId) { mutableIntStateOf(viewModel.coursePosition(courseId)) }
    fun save() = viewModel.saveCoursePosition(courseId, position.intValue)
    // onDispose saves when the screen leaves composition or when courseId changes.
    DisposableEffect(courseId) { onDispose { save() } }
    // A change in playing cancels the running block and starts a new one. Turning false saves
    // once, and turning true loops until the next change. The first run also saves when not
    // playing.
    LaunchedEffect(playing) {
        // 暂停时存一次；播放中每秒前进，时长已知时停在末尾。
        if (!playing) save()
        while (playing) {
            delay(1000)
            // With dur 90 and position 89, two ticks give 90 and then 90 again. With dur 0 the
            // count keeps rising with no cap.
            position.intValue = if (course.dur > 0) (position.intValue + 1).coerceAtMost(course.dur) else position.intValue + 1
        }
    }
    BodyPad {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(course.color, course.color.copy(alpha = 0.55f)))).padding(18.dp),
        ) {
            Text(course.title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Text(listOf(course.teacher, course.lecture).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            Spacer(Modifier.height(22.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.25f))
                        .clickable { if (current) viewModel.toggleMediaPlay() else viewModel.openMedia(courseId) },
                    contentAlignment = Alignment.Center,
                ) { AppIcon(if (playing) "pause" else "play", tint = Color.White, size = 30) }
            }
            Spacer(Modifier.height(18.dp))
            if (course.dur > 0) {
                // The slider exists only when dur > 0, so the division is safe. With dur 180,
                // position 45 shows 0.25, and dragging to 0.5 sets 90. Saving waits until release.
                Slider(
                    value = position.intValue.toFloat() / course.dur,
                    onValueChange = { position.intValue = (it * course.dur).toInt() },
                    onValueChangeFinished = { save() },
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
                )
            }
            Text(
                if (course.dur > 0) "${clockText(position.intValue)} / ${clockText(course.dur)}" else "已学 ${clockText(position.intValue)}",
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        if (course.classId.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            // When no platform matches course.platform, the default name is used in the label.
            PrimaryBtn("在${platform?.name ?: "畅课"}中打开课程", icon = "link", color = course.color,
                modifier = Modifier.fillMaxWidth()) { viewModel.openOnlineCourse(course.classId) }
            SubSection("直播 / 回放") {
                Text("同步", color = t.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { viewModel.syncCourseLives(course.classId) })
            }
            // The helper returns a function, and Panel applies it with its own ColumnScope
            // receiver. A course with no lives stored gets an empty list.
            val liveList = CoursePlaySubLiveListContent(s.courseLives[course.classId].orEmpty(), t, platform, state, viewModel, course)
            Panel { liveList(this) }
        }
        CourseAiTools(viewModel, course)
    }
}

/** AI 学习助手：总结生成笔记，其余只读展示；课堂收音经服务器转写后再总结。 */
@Composable
private fun CourseAiTools(viewModel: AppViewModel, course: OnlineCourse) {
    val scope = rememberCoroutineScope()
    // Calling with no transcript gives the plain summary, and a recorded transcript goes into the
    // same prompt. Both target a new note for this course, while the other three tasks pass only a
    // title and a prompt.
    fun summary(transcript: String = "") = AiTaskSpec("课程总结",
        AiPrompts.courseSummary(course.title, course.teacher, course.lecture, transcript),
        AiTaskKind.NewNoteForCourse(course.id), "生成笔记")
    val capture = rememberAudioCapture(
        onResult = { file ->
            viewModel.showToast("正在转写课堂录音…", "mic")
            scope.launch {
                // Any failure in transcribe becomes an empty string and takes the blank branch.
                // The audio file is deleted before the check, whatever the outcome.
                val text = runCatching { viewModel.transcribe(file) }.getOrDefault("")
                file.delete()
                if (text.isBlank()) viewModel.showToast("转写失败或没有听到内容", "mic")
                else viewModel.startAiTask(summary(text))
            }
        },
        onError = { viewModel.showToast(it, "mic") },
    )
    SubSection("AI 学习助手")
    Panel {
        NavRow(icon = "magic", title = "课程总结", subtitle = "生成结构化复习笔记", onClick = { viewModel.startAiTask(summary()) })
        NavRow(icon = "assignment", title = "自测题", subtitle = "5 道题附参考答案", onClick = {
            viewModel.startAiTask(AiTaskSpec("自测题", AiPrompts.courseQuiz(course.title, course.teacher, course.lecture)))
        })
        NavRow(icon = "star", title = "重点提取", onClick = {
            viewModel.startAiTask(AiTaskSpec("重点提取", AiPrompts.courseHighlight(course.title, course.teacher, course.lecture)))
        })
        NavRow(icon = "globe", title = "英文精简版", onClick = {
            viewModel.startAiTask(AiTaskSpec("英文精简版", AiPrompts.courseTranslate(course.title, course.teacher, course.lecture)))
        })
        // The icon and title follow capture.recording. When transcribeReady is false, a tap only
        // shows a toast and does not touch the capture.
        NavRow(
            icon = if (capture.recording) "stop" else "mic",
            title = if (capture.recording) "停止收音并总结" else "课堂收音",
            subtitle = "录下课堂声音，经服务器转写后生成总结", isLast = true,
            onClick = { if (viewModel.transcribeReady) capture.toggle() else viewModel.showToast("转写需要先连接服务器", "globe") },
        )
    }
}
