/*
 * Shows a stored status code as a select-row label and writes the chosen label back as a code.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AdminConnectorStatusSelect(statusState: MutableState<String>) {

    val status = statusState.value
    // Any code other than enabled or disabled shows as the third label.
    val option = if (status == "enabled") "已启用" else if (status == "disabled") "已停用" else "可更新"
    SelectRow(
        "状态",
        option,
        listOf("已启用", "已停用", "可更新"),
    ) {
        // Choosing the third label stores update.
        statusState.value =
            if (it == "已启用") "enabled" else if (it == "已停用") "disabled" else "update"
    }
}
