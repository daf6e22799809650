package com.fenranix.app.ui.state

import androidx.compose.ui.geometry.Offset

/** 子界面入口描述。*/
data class SubpageEntry(
    val id: Int,
    val type: String,
    val title: String,
    val refId: String = "",
    val origin: Offset = Offset.Unspecified,
)
