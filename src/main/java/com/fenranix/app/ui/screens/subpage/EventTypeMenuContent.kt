/*
 * Fills a dropdown menu with one item for each entry of EVENT_TYPES, each shown by its
 * eventTypeLabel text. Picking an item stores the type and closes the menu by clearing the shared
 * menu flag.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.EVENT_TYPES
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun ColumnScope.EventTypeMenuContent(
    tokens: ThemeTokens,
    eventTypeState: MutableState<String>,
    typeMenuState: MutableState<Boolean>,
) {
    EVENT_TYPES.forEach { type ->
        DropdownMenuItem(
            text = { Text(eventTypeLabel(type), color = tokens.text, fontSize = 13.5.sp) },
            onClick = {
                eventTypeState.value = type
                typeMenuState.value = false
            },
        )
    }
}
