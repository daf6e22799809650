package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.remote.ServerConfigItemDto
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.LocalTokens

// =============================================================================
// Admin form atoms: pickers, labelled inputs and config rows of the admin pages
// =============================================================================

/** LabeledInputRow's one-line flag and URL keyboard, as the edit panels pass them. */
const val SingleLine = true
val Uri: KeyboardType = KeyboardType.Uri

/** A label, the picked value and a menu of [options]; picking one calls [onChange]. */
@Composable
fun SelectRow(label: String, value: String, options: List<String>, onChange: (String) -> Unit) {
    val t = LocalTokens.current
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().clickable { open = true }.padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = t.text2, fontSize = 13.sp)
            AppIcon("chevron-down", color = t.text3, size = 16)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onChange(option) })
            }
        }
    }
}

/** A text input with its label at the start; the placeholder shows while [value] is empty. */
@Composable
fun LabeledInputRow(
    label: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    value: String,
    singleLine: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
        Text(label, Modifier.width(76.dp), color = t.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            // The label names the field for screen readers.
            modifier = Modifier.weight(1f).semantics { contentDescription = label },
            textStyle = TextStyle(color = t.text, fontSize = 14.sp),
            singleLine = singleLine,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(t.accent),
            decorationBox = { inner ->
                Box {
                    if (value.isEmpty()) Text(placeholder, color = t.text3, fontSize = 14.sp)
                    inner()
                }
            },
        )
    }
}

/** The hairline between rows of a [ConfigCard]. */
@Composable
fun CardDivider() {
    Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(LocalTokens.current.border))
}

/** The card the config forms sit in. */
@Composable
fun ConfigCard(content: @Composable ColumnScope.() -> Unit) = Panel(content)

/**
 * One server setting: a switch for the keys in [boolKeys] ("true" / "false"), else a text input.
 * Edits go into [draft] under the item's name; the server's value shows until then.
 */
@Composable
fun ConfigRow(item: ServerConfigItemDto, draft: SnapshotStateMap<String, String>, boolKeys: Set<String>, isLast: Boolean = false) {
    val t = LocalTokens.current
    val value = draft[item.name] ?: item.value
    Column {
        if (item.name in boolKeys) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.label.ifBlank { item.name }, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(item.name, color = t.text3, fontSize = 11.5.sp)
                }
                Switch(checked = value == "true", onCheckedChange = { draft[item.name] = it.toString() })
            }
        } else {
            Text(
                "${item.label.ifBlank { item.name }} · ${item.name}" + if (item.live) "" else "（重启生效）",
                Modifier.padding(start = 15.dp, end = 15.dp, top = 10.dp), color = t.text2, fontSize = 12.sp,
            )
            LabeledInputRow("值", { draft[item.name] = it }, if (item.isSet) "" else "未设置", value, SingleLine, secret = item.secret)
        }
        if (!isLast) CardDivider()
    }
}

// The admin rows' names for NavRow's and ToggleRowBound's: tail is the subtitle, val0 the value,
// lastRow / last the isLast flag, iconName / iconTint the icon.

@Composable
fun NavRow(title: String, val0: String?, lastRow: Boolean, tail: String? = null, onClick: (() -> Unit)? = null) =
    NavRow(title = title, subtitle = tail, value = val0, isLast = lastRow, onClick = onClick)

@Composable
fun NavRow(title: String, iconName: String, iconTint: Color, tail: String, lastRow: Boolean = false, onClick: (() -> Unit)? = null) =
    NavRow(iconName, iconTint, title, tail, isLast = lastRow, onClick = onClick)

@Composable
fun ToggleRowBound(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, last: Boolean = false, isLast: Boolean = last) =
    ToggleRowBound(checked, onCheckedChange, title = label, isLast = isLast)

@Composable
fun ToggleRowBound(
    checked: Boolean, onCheckedChange: (Boolean) -> Unit, title: String, lastRow: Boolean,
    iconName: String? = null, iconTint: Color? = null, tail: String? = null,
) = ToggleRowBound(checked, onCheckedChange, iconName, iconTint, title, tail, isLast = lastRow)
