package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 深度思考 / 多模态 capability toggles.
internal fun adminAiModelEditSubToggles(
    supportsThinking: MutableState<Boolean>,
    isMultimodal: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    ToggleRowBound(
        checked = supportsThinking.value,
        onCheckedChange = { supportsThinking.value = it },
        label = "支持深度思考（enable_thinking）",
    )
    ToggleRowBound(
        checked = isMultimodal.value,
        onCheckedChange = { isMultimodal.value = it },
        label = "多模态（可接收图片输入）",
        last = true,
    )
}
