/*
 * Shows one attachment's name in a single-line field; each edit replaces that list element with a
 * copy, so the state list drives recomposition.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.Attachment
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * The shown text comes from attachment but edits go to attachments[index], so both must be the
 * same element or typing won't appear; an out-of-range index throws on edit.
 */
@Composable
internal fun EventNewSubNameField(attachment: Attachment, tokens: ThemeTokens, index: Int, attachments: SnapshotStateList<Attachment>) = BasicTextField(
    value = attachment.name,
    onValueChange = { attachments[index] = attachments[index].copy(name = it) },
    modifier = Modifier.fillMaxWidth(),
    singleLine = true,
    textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
    cursorBrush = SolidColor(tokens.accent),
)
