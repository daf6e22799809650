/*
 * Lists saved AI conversations in an AiSheet. Two chips upload to and pull from the cloud. Tapping
 * a row opens it by id and closes the sheet, and the trash button deletes it while leaving the
 * sheet open. The list comes from ai.conversations in the view model state, which AIScreen loads
 * on entry. SheetChip is shared with the model panel's usage header.
 */
package com.fenranix.app.ui.screens.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.AiConversationMeta
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 历史对话：打开、删除，以及与云端的上传 / 拉取。 */
@Composable
internal fun ConversationPanel(viewModel: AppViewModel, onClose: () -> Unit) {
    val t = LocalTokens.current
    val ai = viewModel.state.collectAsState().value.ai
    val convs = ai.conversations
    // Opening first switches the conversation in the view model, then closes the sheet; deleting
    // leaves the sheet open.
    val onOpen: (String) -> Unit = { id -> viewModel.aiOpenConversation(id); onClose() }
    val onDelete: (String) -> Unit = { id -> viewModel.deleteConversation(id) }
    // The list-key helpers are compiled function classes, so they are called, not passed.
    val keyOf = ItemKeyLambda({ (it as AiConversationMeta).id }, convs)
    val typeOf = ItemContentTypeLambda({ NullItemLambda.invoke(it) }, convs)
    // One formatter per composition is shared by all rows.
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    AiSheet("历史对话", onClose) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SheetChip("上传云端", "upload") { viewModel.uploadConversations() }
            SheetChip("从云端拉取", "download") { viewModel.pullConversations() }
        }
        // The empty notice is drawn above the list, which is still composed with no items.
        if (convs.isEmpty()) {
            Text("还没有对话记录", color = t.text3, fontSize = 13.sp, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The key falls back to the row index when keyOf returns null.
            items(convs.size, key = { keyOf.invoke(it) ?: it }, contentType = { typeOf.invoke(it) }) { i ->
                val c = convs[i]
                // The open conversation is marked with an accent border; the others use the normal
                // border colour.
                val current = c.id == ai.currentConversationId
                val shape = RoundedCornerShape(14.dp)
                Row(
                    Modifier.fillMaxWidth().clip(shape).background(t.surface)
                        .border(1.dp, if (current) t.accent else t.border, shape)
                        .clickable { ConversationOpenAction(onOpen, c).invoke() }
                        .padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(c.title, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Blank parts are skipped before joining. For example, an empty preview
                        // leaves only "05-03 14:20", while a preview "hi" gives "05-03 14:20 ·
                        // hi".
                        Text(
                            listOf(fmt.format(Date(c.updatedAt)), c.preview).filter { it.isNotBlank() }.joinToString(" · "),
                            color = t.text3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    RoundIcon("trash", "删除对话", t.surface, t.text3) { ConversationDeleteAction(onDelete, c).invoke() }
                }
            }
        }
    }
}

@Composable
internal fun SheetChip(label: String, icon: String, onClick: () -> Unit) {
    val t = LocalTokens.current
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(t.surface3).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        AppIcon(icon, tint = t.text2, sizeDp = 15)
        Text(label, color = t.text2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
