/*
 * Drives the notices and wall views of NoticesHost on Robolectric against a server from
 * startStubServer. The first test seeds two notices on the server, checks the list and a detail
 * page, and asks a cloud model to refine one. The second posts to the wall with text, an image and
 * a file, then likes, comments on and deletes posts and reads the result back from the server. The
 * third checks that a student can delete their own post but gets no menu on the admin's. Outcomes
 * are awaited in the view model's state and, where it matters, on the server.
 */
package com.fenranix.app.ui.screens.notices

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenranix.app.data.remote.NoticeDto
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The school's notices and the campus wall on the notices page, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class NoticesAndWallTest {
    /**
     * Order 0 makes this rule the outer one around the compose rule.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the server starts inside the test after TemporaryFolder has made its root and the
     * fresh blobs folder.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    /**
     * Each test closes its own api clients; only the server is stopped here.
     */
    @After fun stop() = server.stop()

    /**
     * Unlike MarketTest's click, scrolling is not guarded, so every node clicked here must be one
     * performScrollTo accepts.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Matches by substring, so a node that merely contains the text counts; the notice body and
     * the model's answer are found this way.
     */
    private fun AppViewModel.awaitText(text: String) =
        awaitState(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun schoolNoticesListedAndOneOpenedAndRefined() {
        val vm = adminOnServer(server.baseUrl)
        val api = apiAs(server.baseUrl)
        // The notices are written straight to the server before the content is set, so the first
        // load shows them.
        runBlocking {
            api.putNotices(server.baseUrl, listOf(
                NoticeDto("n1", "教务处", "期末考试安排", "2026-06-20", "第 18 周进行期末考试，请带好学生证。"),
                NoticeDto("n2", "学生处", "奖学金申请开始", "2026-06-01", "申请截止 6 月 10 日。"),
            ))
        }
        // This api is only needed for seeding and is closed at once.
        api.close()
        compose.setContent { NoticesHost(vm, "notice") }
        vm.awaitText("期末考试安排")
        compose.onNodeWithText("奖学金申请开始").assertExists()
        compose.onNodeWithText("学生处").assertExists()

        click("期末考试安排")
        compose.onNodeWithText("第 18 周进行期末考试，请带好学生证。", substring = true).assertExists()
        compose.onNodeWithText("教务处", substring = true).assertExists()
        vm.selectModel("fx-lite") // a cloud model: the default on-device one isn't downloaded
        click("提炼要点")
        // the stand-in model answers with the prompt it was given
        vm.awaitText("你是校园通知提炼助手。")
    }

    @Test fun wallPostsMadeWithImageAndFileLikedCommentedAndDeleted() {
        val vm = adminOnServer(server.baseUrl)
        // An 8×8 all-black PNG in the temp folder; its Uri is what every picker on the page
        // returns, so it serves as both the image and the attached file.
        val photo = File(tmp.root, "sunset.png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        compose.setContent { NoticesHost(vm, "wall", picked = Uri.fromFile(photo)) }

        click("分享点什么…")
        // Publishing an empty post must be refused with the message asking for text, an image or
        // an attachment.
        click("发布")
        compose.onNodeWithText("写点内容，或添加图片、附件").assertExists()
        // The post's text goes into the second settable field of the new-post page.
        field(1).performTextInput("图书馆三楼有空位")
        click("发布")
        // The post counts as done once local state holds one post and the sub-page stack is empty
        // again.
        vm.awaitState("first post") { it.data.wallPosts.size == 1 && it.subStack.isEmpty() }
        click("分享点什么…")
        field(1).performTextInput("今天的晚霞")
        click("添加图片")
        // The image is taken as uploaded once any node matching iconButton appears on the page.
        vm.awaitState("image uploaded and shown") { compose.onAllNodes(iconButton).fetchSemanticsNodes().isNotEmpty() }
        click("添加文件")
        // The attached file is shown under the picked file's name.
        vm.awaitText("sunset.png")
        click("发布")
        vm.awaitState("second post") { it.data.wallPosts.size == 2 && it.subStack.isEmpty() }
        val api = apiAs(server.baseUrl)
        compose.awaitServer("both posts") { api.wallPosts(server.baseUrl).size == 2 }
        val sunset = runBlocking { api.wallPosts(server.baseUrl) }.first { it.content == "今天的晚霞" }
        // The second post must carry exactly one image and one attachment, both from the one
        // picked Uri.
        assertEquals(listOf(1, 1), listOf(sunset.images.size, sunset.attachments.size))

        click("图书馆三楼有空位")
        // The unmerged tree is searched so that the bare count texts are matched as nodes of their
        // own.
        compose.onAllNodesWithText("0", useUnmergedTree = true)[0].performClick() // the like count, before the comment count
        field(0).performTextInput("谢谢分享")
        click("发送")
        // Either post may be the one liked and commented; the check only needs one post with both.
        vm.awaitState("liked and commented") { s -> s.data.wallPosts.any { it.liked && it.comments.size == 1 } }
        // Back to the list before opening the second post.
        vm.popSub()

        click("今天的晚霞")
        // On the detail page of the admin's own post the 「…」 button must be the only iconButton,
        // or onNode fails.
        compose.onNode(iconButton).performClick()
        // the menu and the dialog each open in a window of their own, a frame later
        compose.waitUntil(5_000) { compose.onAllNodesWithText("删除").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("确定").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        // Local state drops the deleted post first; the server is polled after it.
        vm.awaitState("deleted") { it.data.wallPosts.size == 1 }
        compose.awaitServer("the server's wall") { api.wallPosts(server.baseUrl).size == 1 }
        val left = runBlocking { api.wallPosts(server.baseUrl) }.single()
        // The remaining post keeps its text, one like and its single comment.
        assertEquals(listOf("图书馆三楼有空位", "1", "谢谢分享"), listOf(left.content, "${left.likeCount}", left.comments.single().content))
        api.close()
    }

    @Test fun aStudentManagesOnlyTheirOwnPosts() {
        val vm = adminOnServer(server.baseUrl)
        val api = apiAs(server.baseUrl)
        createStudent(server.baseUrl, api)
        // The admin's post is confirmed on the server before the switch, so the student's load
        // brings it in.
        vm.addWallPost("社团招新，周五截止")
        compose.awaitServer("the admin's post") { api.wallPosts(server.baseUrl).size == 1 }
        api.close()
        // switchTo waits for the student's sync, whose cache write replaces the local wall posts
        // with the server's.
        vm.switchTo(STUDENT, "Secret123")
        // The student's post is added before the content is set, so both posts are awaited on
        // first show.
        vm.addWallPost("求一本线代课本")
        compose.setContent { NoticesHost(vm, "wall") }
        vm.awaitText("求一本线代课本")
        vm.awaitText("社团招新，周五截止")
        // only the student's own post has the 「…」 menu
        compose.onAllNodes(iconButton).assertCountEquals(1)
        compose.onNode(iconButton).performClick()
        // the menu and the dialog each open in a window of their own, a frame later
        compose.waitUntil(5_000) { compose.onAllNodesWithText("删除").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("确定").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        // Only the admin's post must remain in local state, compared by content.
        vm.awaitState("own post deleted") { s -> s.data.wallPosts.map { it.content } == listOf("社团招新，周五截止") }
    }
}
