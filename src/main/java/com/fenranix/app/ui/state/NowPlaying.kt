/*
 * Immutable snapshot of current playback; activity and course id are derived, not stored.
 */
package com.fenranix.app.ui.state

/** 当前正在播放的媒体（如课程）。 */
data class NowPlaying(
    val kind: MediaKind = MediaKind.NONE,
    val mediaId: String = "",
    val isPlaying: Boolean = false,
    val favorite: Boolean = false,
    val title: String = "",
    val subtitle: String = "",
    val artworkUri: String? = null,
) {
    /**
     * Whitespace-only mediaId counts as inactive.
     */
    val active: Boolean get() = kind != MediaKind.NONE && mediaId.isNotBlank()
    /**
     * Empty for any non-course kind.
     */
    val courseId: String get() = if (kind == MediaKind.COURSE) mediaId else ""
}
