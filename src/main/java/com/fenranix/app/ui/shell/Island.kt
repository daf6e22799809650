/*
 * Draws the shell's dynamic island in two forms from one list of IslandEntry values. The collapsed
 * pill shows only the first entry and a count of the rest. The expanded panel sits over a dimming
 * scrim and lists every entry. faceOf maps each entry kind (event, course media or white noise) to
 * the icon, color, title and subtitle that both forms use, and awayLabel turns an event's minutes
 * into a relative label. Every action is a callback, and the island keeps no state besides its
 * interaction sources.
 */
package com.fenranix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.eventTypeColor
import com.fenranix.app.data.model.eventTypeIcon
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.LocalTokens

/** 距开始的分钟数 → “进行中 / 12 分钟后 / 3 小时后 / 2 天后”。 */
private fun awayLabel(minutes: Int): String = when {
    // Zero or negative minutes mean the event has already started.
    minutes <= 0 -> "进行中"
    minutes < 60 -> "$minutes 分钟后"
    // Integer division rounds down: 119 minutes gives 1 hour, and 1500 minutes gives 1 day.
    minutes < 24 * 60 -> "${minutes / 60} 小时后"
    else -> "${minutes / (24 * 60)} 天后"
}

/** 条目的图标、颜色、标题与副标题，胶囊与展开面板共用。 */
private data class EntryFace(val icon: String, val color: Color, val title: String, val sub: String)

/**
 * The when must be exhaustive because it has no else branch, so a new IslandEntry subtype fails to
 * compile here until it gets a face.
 */
private fun faceOf(e: IslandEntry): EntryFace = when (e) {
    is IslandEntry.Event -> EntryFace(eventTypeIcon(e.ev.eventType), eventTypeColor(e.ev.eventType), e.ev.title, awayLabel(e.minutesAway))
    is IslandEntry.Media -> EntryFace("video", e.course.color, e.course.title, if (e.isPlaying) "正在播放" else "已暂停")
    is IslandEntry.Noise -> EntryFace(e.type.icon, Color(e.type.colorHex), e.type.label, if (e.isPlaying) "白噪音 · 播放中" else "白噪音 · 已暂停")
}

/**
 * 收起的动态岛：显示第一条（正在播放或最近的日程）。点胶囊展开；播放条目带播放/暂停键，日程条目带打开键。
 * 没有条目时显示学校名。
 */
@Composable
fun CollapsedIsland(
    entries: List<IslandEntry>,
    school: School,
    onExpand: () -> Unit,
    onMediaToggle: () -> Unit,
    onEventTap: (EventItem) -> Unit,
) {
    val t = LocalTokens.current
    // Only the first entry is shown, and the caller decides the order.
    val first = entries.firstOrNull()
    Row(
        Modifier.fillMaxSize().clip(RoundedCornerShape(23.dp)).background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(23.dp))
            .clickable(onClick = onExpand).padding(start = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no entries the pill falls back to the school's name and color with an empty
        // subtitle, which hides the second line.
        val face = first?.let(::faceOf) ?: EntryFace("graduation", school.color, school.name, "")
        Box(Modifier.size(34.dp).clip(CircleShape).background(face.color), contentAlignment = Alignment.Center) {
            AppIcon(face.icon, tint = Color.White, size = 17)
        }
        Column(Modifier.weight(1f)) {
            Text(face.title, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (face.sub.isNotEmpty()) Text(face.sub, color = t.text3, fontSize = 11.sp, maxLines = 1)
        }
        // Counts the hidden entries, so three entries show +2.
        if (entries.size > 1) Text("+${entries.size - 1}", color = t.text3, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        when (first) {
            is IslandEntry.Media, is IslandEntry.Noise -> {
                // This branch admits only Media or Noise, so when the Media cast gives null the
                // Noise cast cannot fail.
                val playing = (first as? IslandEntry.Media)?.isPlaying ?: (first as IslandEntry.Noise).isPlaying
                // The nested clickable takes the tap, so the play button toggles playback without
                // expanding the island.
                AppIcon(if (playing) "pause" else "play", Modifier.clip(CircleShape).clickable(onClick = onMediaToggle).padding(4.dp), tint = t.accent, size = 20)
            }
            is IslandEntry.Event -> AppIcon("chevron-right", Modifier.clip(CircleShape).clickable { onEventTap(first.ev) }.padding(4.dp), tint = t.text3, size = 18)
            // first is null only when entries is empty, and then there is no trailing control.
            null -> Unit
        }
    }
}

/** 展开的动态岛：播放控制（课程或白噪音）与接下来的日程；点遮罩收起。 */
@Composable
fun ExpandedIsland(
    entries: List<IslandEntry>,
    activeSchool: School,
    onClose: () -> Unit,
    onToggleMediaPlay: () -> Unit,
    onMediaPrev: () -> Unit,
    onMediaNext: () -> Unit,
    onToggleMediaFavorite: () -> Unit,
    onOpenCurrentMedia: () -> Unit,
    onOpenNoise: () -> Unit,
    onOpenEvent: (EventItem) -> Unit,
) {
    val t = LocalTokens.current
    // The scrim has its own interaction source and no indication, so tapping it closes the island
    // without a ripple.
    val scrimTap = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
            .clickable(interactionSource = scrimTap, indication = null, onClick = onClose),
    ) {
        // The empty clickable on the panel absorbs taps that miss a row, so they never reach the
        // scrim and close the island.
        Column(
            Modifier.statusBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp).fillMaxWidth()
                .clip(RoundedCornerShape(26.dp)).background(t.surface).border(1.dp, t.border, RoundedCornerShape(26.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(activeSchool.name, color = t.text3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            entries.forEach { e ->
                val face = faceOf(e)
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.surface2)
                        .clickable {
                            // Tapping a row opens its entry: the event, the current media or the
                            // noise page.
                            when (e) {
                                is IslandEntry.Event -> onOpenEvent(e.ev)
                                is IslandEntry.Media -> onOpenCurrentMedia()
                                is IslandEntry.Noise -> onOpenNoise()
                            }
                        }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(face.color), contentAlignment = Alignment.Center) {
                        AppIcon(face.icon, tint = Color.White, size = 19)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(face.title, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The location is appended only for events that have a non-blank one.
                        Text(
                            if (e is IslandEntry.Event && e.ev.location.isNotBlank()) "${face.sub} · ${e.ev.location}" else face.sub,
                            color = t.text2, fontSize = 12.sp, maxLines = 1,
                        )
                    }
                    // Media rows get previous, play/pause, next and favorite buttons. Noise rows
                    // get only play/pause, wired to the same toggle as media. Event rows get only
                    // a chevron, and the row click does the opening.
                    when (e) {
                        is IslandEntry.Media -> {
                            IslandButton("skip-back", onMediaPrev)
                            IslandButton(if (e.isPlaying) "pause" else "play", onToggleMediaPlay)
                            IslandButton("skip-forward", onMediaNext)
                            IslandButton(if (e.favorite) "heart-filled" else "heart", onToggleMediaFavorite)
                        }
                        is IslandEntry.Noise -> IslandButton(if (e.isPlaying) "pause" else "play", onToggleMediaPlay)
                        is IslandEntry.Event -> AppIcon("chevron-right", tint = t.text3, size = 18)
                    }
                }
            }
            Spacer(Modifier.height(2.dp))
            Box(Modifier.align(Alignment.CenterHorizontally).size(width = 36.dp, height = 4.dp).clip(CircleShape).background(t.border2))
        }
    }
}

/**
 * A 32dp circular tap target with an accent-colored icon, used for each media control in the
 * expanded rows.
 */
@Composable
private fun IslandButton(icon: String, onClick: () -> Unit) {
    val t = LocalTokens.current
    Box(Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        AppIcon(icon, tint = t.accent, size = 19)
    }
}
