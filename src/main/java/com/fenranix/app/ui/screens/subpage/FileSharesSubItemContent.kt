/*
 * Draws one card in a lazy list of shares. Each card shows an icon and name row, the link, chips
 * for the extraction code and the expiry, and two actions that copy the link or revoke the share
 * through the view model. The class is itself a composable function of list scope and index, so it
 * can be handed directly to a list as its item content.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.copyShareLink
import com.fenranix.app.ui.theme.ThemeTokens

internal class FileSharesSubItemContent(
    private val items: List<ShareDto>,
    private val t: ThemeTokens,
    private val viewModel: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, since an out-of-range value throws
        // IndexOutOfBoundsException.
        val dto = items[index]
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.surface).border(1.dp, t.border, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the exact kind "folder" gets the folder icon; every other kind, including
                // an empty one, shows the file icon.
                AppIcon(if (dto.kind == "folder") "folder" else "file", color = t.accent, size = 20)
                // The 1f weight gives the name whatever width the icon leaves, and the text is cut
                // to one line.
                Text(dto.name, color = t.text, fontWeight = FontWeight.Bold, fontSize = 14.5.sp, maxLines = 1, modifier = Modifier.weight(1f))
            }
            Text(dto.link, color = t.text3, fontSize = 11.5.sp, maxLines = 1)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank code shows no chip at all, not an empty one.
                if (dto.code.isNotBlank()) Chip("提取码 ${dto.code}", t)
                // An expiresAt of zero or below counts as no expiry and shows as permanent; any
                // positive value is shown through dateShort.
                Chip(if (dto.expiresAt <= 0L) "永久" else "至 ${dateShort(dto.expiresAt)}", t)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                ShareAction("复制链接", "copy", t.accent) { viewModel.copyShareLink(dto) }
                // Revoking passes only the share id, while copying takes the whole dto.
                ShareAction("撤销", "trash", t.text2) { viewModel.revokeShare(dto.id) }
            }
        }
    }
}
