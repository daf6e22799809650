/*
 * Exercises the cloud drive screens against a local server: uploads, folders, moving, renaming and
 * deleting. It also covers downloading, opening a file in another app, and share links with and
 * without an extraction code. Tests drive the UI through compose actions and confirm results
 * twice, in view model state through awaitState and on the server through loadFiles. A picker
 * owner provided through LocalActivityResultRegistryOwner answers upload launches with files
 * written to the temporary folder. The share tests switch screens by setting a Compose state
 * token, and switch accounts with logout and login on the same view model.
 */
package com.fenranix.app.ui.screens.files

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.FilePreviewSub
import com.fenranix.app.ui.screens.subpage.FileShareTransferSub
import com.fenranix.app.ui.screens.subpage.FileSharesSub
import com.fenranix.app.ui.screens.subpage.FolderSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.DownloadStatus
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.state.loadFiles
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cloud drive through its screens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    /**
     * Files live under the temporary root, and writeText encodes in UTF-8, so file lengths are
     * byte counts of the encoded text.
     */
    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }

    private fun show(content: @Composable () -> Unit) = compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { content() } }

    /**
     * Gives a screen up to 15 seconds to show the text, since many of them wait on server calls.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Uploads through the view model without the picker and returns the same file, so its bytes
     * can be compared later.
     */
    private fun AppViewModel.upload(f: File) = f.also {
        uploadFileToDrive(Uri.fromFile(it))
        awaitState("upload ${it.name}") { s -> s.data.files.any { x -> x.name == it.name } }
    }

    /**
     * Throws if no file of that name is in state, which fails the test at the call.
     */
    private fun AppViewModel.fileNamed(name: String) = state.value.data.files.first { it.name == name }

    /** The system file picker's stand-in: each launch answers with the next file. */
    private fun picker(vararg files: File) = object : ActivityResultRegistryOwner {
        // Each launch takes one Uri from the front, and a launch after the queue is empty throws
        // NoSuchElementException.
        val queue = ArrayDeque(files.map { Uri.fromFile(it) })
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The result is a list, but each launch here carries a single file.
                dispatchResult(requestCode, listOf(queue.removeFirst()))
            }
        }
    }

    @Test fun uploadsFolderMoveAndRenameReachTheServer() {
        val vm = adminOnServer(server.baseUrl)
        val picked = listOf(file("课表.csv", "星期一,1-2节"), file("notes.txt", "第一章"))
        val owner = picker(*picked.toTypedArray())
        show {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // The folder page on top of the files page, as SubPageHost stacks them.
                val top = vm.state.collectAsState().value.subStack.lastOrNull()
                // Pushing a folder changes the top of subStack, and this switch then recomposes
                // into FolderSub.
                if (top?.type == "folder") FolderSub(vm, top.refId) { t, title, id -> vm.pushSub(t, title, id) } else FilesScreen(vm, "list")
            }
        }
        // Each click launches the picker once, so the two files arrive in order.
        for (f in picked) {
            compose.onNodeWithText("上传").performClick()
            vm.awaitState("upload ${f.name}") { s -> s.data.files.any { it.name == f.name } }
        }
        // The screen asks for the usage again as the drive grows.
        compose.waitUntil(15_000) { vm.state.value.storageUsage?.usedBytes == picked.sumOf { it.length() } }

        compose.onNodeWithText("新建文件夹").performClick()
        // The dialog holds the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("资料")
        compose.onNodeWithText("保存").performClick()
        vm.awaitState("folder") { s -> s.data.files.any { it.name == "资料" && it.kind == FileKind.FOLDER } }
        val folder = vm.fileNamed("资料")

        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText("移动到…").performClick()
        // Restricting the match to the dialog skips the folder's own row in the list behind it.
        compose.onNode(hasText("资料") and hasAnyAncestor(isDialog())).performClick()
        // A moved file leaves the root list.
        compose.onNodeWithText("notes.txt").assertDoesNotExist()

        // Opening the folder pushes a folder page, so the next long-press acts on the moved file
        // inside it.
        compose.onNodeWithText("资料").performClick()
        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText("重命名").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("第一章.txt")
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("第一章.txt").assertExists()
        // Files outside the folder are not listed inside it.
        compose.onNodeWithText("课表.csv").assertDoesNotExist()

        // Each check reloads the server listing, so this passes only once the move and the rename
        // are both stored.
        vm.awaitState("server drive") { _ ->
            runBlocking { vm.loadFiles(server.baseUrl) }.any { it.name == "第一章.txt" && it.parentId == folder.id }
        }
        // Three names remain on the server: the uploaded CSV, the folder and the renamed text
        // file.
        assertEquals(setOf("课表.csv", "资料", "第一章.txt"), runBlocking { vm.loadFiles(server.baseUrl) }.map { it.name }.toSet())

        // A delete: the paused frame clock holds the page's own effect back, so the usage that the
        // page then shows is the one asked for once the server answered the delete.
        vm.popSub()
        compose.onNodeWithText("课表.csv").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        val confirm = compose.onNodeWithText("确定").assertExists()
        compose.mainClock.autoAdvance = false
        confirm.performClick()
        // Only the renamed text file remains, so usage must equal its length.
        vm.awaitState("usage after the delete") { s -> s.storageUsage?.usedBytes == picked[1].length() }
        // With the clock running again, the page's held-back effect runs and the usage text can
        // update.
        compose.mainClock.autoAdvance = true
        assertEquals(picked[1].length(), runBlocking { vm.loadFiles(server.baseUrl) }.sumOf { it.sizeBytes })
        // A substring match checks only the used part of the usage line.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("已用 ${picked[1].length()} B /", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun downloadedFileIsPreviewedAndHandedOnThroughTheFileProvider() {
        val vm = adminOnServer(server.baseUrl)
        val src = vm.upload(file("notes.txt", "第一章 绪论"))
        val f = vm.fileNamed("notes.txt")
        show { FilePreviewSub(vm, f.id) }

        compose.onNodeWithText("下载").performClick()
        // The download runs in the background, and DONE in fileDownloads is the signal that it has
        // finished.
        vm.awaitState("download") { it.fileDownloads[f.id]?.status == DownloadStatus.DONE }
        // The saved copy matches the uploaded bytes exactly.
        assertArrayEquals(src.readBytes(), vm.downloadedFile(f.id)!!.readBytes())
        waitForText("第一章 绪论")

        compose.onNodeWithText("用其他应用打开").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps the actual view intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The Uri is served under the app's FileProvider authority, not as a plain file path.
        assertEquals("com.fenranix.app.fileprovider", view.data!!.authority)
        // Reading through the content resolver returns the downloaded bytes, so the Uri resolves
        // to that file.
        assertArrayEquals(src.readBytes(), app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test fun shareWithCodeIsTransferredIntoAnotherAccount() {
        val vm = adminOnServer(server.baseUrl)
        vm.upload(file("notes.txt", "第一章"))
        // Creates a second account in which the share is later redeemed.
        vm.createAdminUser("林同学", "13700000001", "Pass@2026", "学生", "free", "")
        vm.awaitState("student") { s -> s.data.adminUsers.any { it.name == "林同学" } }
        var token by mutableStateOf<String?>(null)
        // Setting token switches the composed screen from the files list to the transfer page.
        show { token?.let { FileShareTransferSub(vm, it) } ?: FilesScreen(vm, "list") }

        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText("分享").performClick()
        // The extraction code typed here is needed later to open the share.
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("生成链接").performClick()
        vm.awaitState("share") { it.myShares.isNotEmpty() }
        val share = vm.state.value.myShares.single()
        waitForText(share.link)
        compose.onNodeWithText("完成").performClick()
        vm.createDriveFolder("资料", "")
        vm.awaitState("folder") { s -> s.data.files.any { it.name == "资料" } }
        var folderShare: ShareDto? = null
        // This share is made through the view model directly, with its result captured by the
        // callback.
        vm.shareFile(vm.fileNamed("资料").id) { folderShare = it }
        vm.awaitState("folder share") { folderShare != null }

        vm.logout()
        vm.login("13700000001", "Pass@2026")
        // The wait also checks the data source, so later lists come from the server.
        vm.awaitState("student login") { it.authStage == AuthStage.APP && it.dataSource == "server" && it.user?.name == "林同学" }
        // Creates a folder of the second account's own, used later as the save destination.
        vm.createDriveFolder("存档", "")
        vm.awaitState("own folder") { s -> s.data.files.any { it.name == "存档" } }
        token = share.token
        // A share with a code first shows the code prompt.
        waitForText("提取码错误或需要提取码")
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("确定").performClick()
        // A wrong code gets the same message and no save button.
        waitForText("提取码错误或需要提取码")
        compose.onNodeWithText("保存到我的云盘").assertDoesNotExist()

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("确定").performClick()
        waitForText("保存到我的云盘")
        compose.onNodeWithText("保存到我的云盘").performClick()
        vm.awaitState("transfer") { s -> s.data.files.any { it.name == "notes.txt" } }
        // The second account's drive now holds its folder and the transferred file, in that order.
        assertEquals(listOf("存档", "notes.txt"), runBlocking { vm.loadFiles(server.baseUrl) }.map { it.name })

        // A folder share saved into 存档 keeps the account's own folders listed.
        token = folderShare!!.token
        // The shared folder is empty, so the page reports zero files.
        waitForText("文件夹 · 0 个文件")
        // Picks the destination by going from the root into the account's own folder.
        compose.onNodeWithText("根目录").performClick()
        compose.onNodeWithText("存档").performClick()
        compose.onNodeWithText("保存到我的云盘").performClick()
        vm.awaitState("folder transfer") { s -> s.data.files.any { it.name == "资料" } }
        val archive = vm.fileNamed("存档")
        // On the server, the saved folder's parent is that folder.
        assertEquals(archive.id, runBlocking { vm.loadFiles(server.baseUrl) }.single { it.name == "资料" }.parentId)
    }

    @Test fun revokedShareIsRefused() {
        val vm = adminOnServer(server.baseUrl)
        vm.upload(file("notes.txt", "第一章"))
        var share: ShareDto? = null
        vm.shareFile(vm.fileNamed("notes.txt").id) { share = it }
        vm.awaitState("share") { share != null && it.myShares.isNotEmpty() }
        var token by mutableStateOf<String?>(null)
        // Until token is set, the list of the account's own shares is shown.
        show { token?.let { FileShareTransferSub(vm, it) } ?: FileSharesSub(vm) }

        waitForText(share!!.link)
        // Revoking removes the share from myShares, and the list then shows its empty message.
        compose.onNodeWithText("撤销").performClick()
        vm.awaitState("revoked") { it.myShares.isEmpty() }
        waitForText("还没有分享")

        token = share.token
        // The revoked token shows the cancelled message instead of the save button.
        waitForText("发起人已取消分享")
        compose.onNodeWithText("保存到我的云盘").assertDoesNotExist()
        var saved: Boolean? = null
        // A direct transfer attempt through the view model reports failure as well.
        vm.transferShare(share.token) { ok, _ -> saved = ok }
        vm.awaitState("refused") { saved != null }
        assertFalse(saved!!)
    }
}
