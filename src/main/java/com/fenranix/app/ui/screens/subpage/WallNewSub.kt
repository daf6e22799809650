/*
 * One form serves both new and edited wall posts. When refId matches a post in state, that post's
 * fields seed the local states and the button saves changes; otherwise every field starts empty
 * and the button publishes. Picked images and files go to the view model's upload calls, and each
 * upload callback appends its result to the local list. On submit the form requires text, images
 * or attachments, calls addWallPost or editWallPost with copies of the lists, then pops the page.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.humanSize
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 发校园墙帖子（refId 为空）或编辑自己的帖子：正文、话题、图片与文件附件。
 * 图片和附件选好后先上传到服务器；正文、图片、附件至少要有一样。
 */
@Composable
fun WallNewSub(viewModel: AppViewModel, refId: String = "") {
    val t = LocalTokens.current
    // The post is read once per refId from state.value rather than collected, so later changes to
    // the post in state do not reset the form.
    val post = remember(refId) { viewModel.state.value.data.wallPosts.firstOrNull { it.id == refId } }
    val content = remember { mutableStateOf(post?.content.orEmpty()) }
    val topic = remember { mutableStateOf(post?.topic.orEmpty()) }
    val images = remember { post?.images.orEmpty().toMutableStateList() }
    val attachments = remember { post?.attachments.orEmpty().toMutableStateList() }
    val error = remember { mutableStateOf<String?>(null) }
    // A cancelled pick returns null and nothing is uploaded. The list grows only when the upload
    // callback fires.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadImage(uri) { images.add(it) }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAttachment(uri) { attachments.add(it) }
    }
    BodyPad {
        Panel {
            FormRow(t, "话题") { PlainField(t, topic.value, { topic.value = it }, "选填，例如：失物招领") }
            Box(Modifier.padding(15.dp)) { PlainField(t, content.value, { content.value = it }, "分享点什么…（支持 Markdown）", singleLine = false) }
        }
        SubSection("图片")
        UploadedImagesRow(t, viewModel, images) { pickImage.launch("image/*") }
        SubSection("附件")
        Panel {
            // The remove action deletes by the index captured at composition.
            attachments.forEachIndexed { i, a ->
                EditRow(t, { attachments.removeAt(i) }) {
                    Text(a.name, color = t.text, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    // The size is shown only when it is positive.
                    if (a.sizeBytes > 0) Text(humanSize(a.sizeBytes), color = t.text3, fontSize = 12.sp)
                }
            }
            AddRow(t, "添加文件") { pickFile.launch("*/*") }
        }
        error.value?.let { Text(it, color = Brand.danger, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, top = 14.dp)) }
        Spacer(Modifier.height(18.dp))
        PrimaryBtn(if (post == null) "发布" else "保存修改", icon = "send", modifier = Modifier.fillMaxWidth()) {
            // A topic alone does not count. Blank text with no images and no attachments shows the
            // error and saves nothing.
            if (content.value.isBlank() && images.isEmpty() && attachments.isEmpty()) {
                error.value = "写点内容，或添加图片、附件"
                return@PrimaryBtn
            }
            // toList hands over new lists, so later changes to the state lists do not reach what
            // was passed.
            if (post == null) viewModel.addWallPost(content.value, images.toList(), attachments.toList(), topic.value)
            else viewModel.editWallPost(post.id, content.value, images.toList(), attachments.toList(), topic.value)
            // The page is popped right after the call, without waiting on the view model.
            viewModel.popSub()
        }
    }
}
