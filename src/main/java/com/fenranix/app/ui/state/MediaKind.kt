package com.fenranix.app.ui.state

/** 正在播放的媒体类型。 */
enum class MediaKind { NONE, COURSE, NOISE }
