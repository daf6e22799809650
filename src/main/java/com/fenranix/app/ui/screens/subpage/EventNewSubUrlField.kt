/*
 * Edits one attachment's url in a single-line field styled with the theme's text and accent
 * colors, like the name field but copying only url.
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
 * Each keystroke writes attachments[index].copy(url = it) and leaves name untouched; the new url
 * shows only if the caller re-reads attachment from that list on recomposition.
 */
@Composable
internal fun EventNewSubUrlField(attachment: Attachment, tokens: ThemeTokens, index: Int, attachments: SnapshotStateList<Attachment>) = BasicTextField(
    value = attachment.url,
    onValueChange = { attachments[index] = attachments[index].copy(url = it) },
    modifier = Modifier.fillMaxWidth(),
    singleLine = true,
    textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
    cursorBrush = SolidColor(tokens.accent),
)
