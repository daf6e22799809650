package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 调用方式 selector: shows "local" / "api" as labels and maps the picked label back.
internal fun adminAiModelEditSubCallMode(method: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    val options = listOf("端侧 local", "云端 api")
    val currentLabel = if (method.value == "local") "端侧 local" else "云端 api"
    SelectRow(
        label = "调用方式",
        value = currentLabel,
        options = options,
        onChange = { label -> method.value = if (label.startsWith("端侧")) "local" else "api" },
    )
}
