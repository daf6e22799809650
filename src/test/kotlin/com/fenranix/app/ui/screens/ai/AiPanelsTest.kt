/*
 * Drives AIScreen's side panels against a stub server: the conversation history with its upload to
 * and pull from the server, the download and deletion of the on-device model file, and the usage
 * page. The server's side of each step is read through adminApi, a separate signed-in client, and
 * the view model's state is polled with awaitState.
 */
package com.fenranix.app.ui.screens.ai

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.ModelStatus
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AIScreen's panels: conversations and their cloud copy, the on-device model, the usage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AiPanelsTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun conversationsAreUploadedAndPulledBackAfterTheLocalOnesAreCleared() {
        val vm = compose.aiScreenOn(server.baseUrl, "fx-lite")
        compose.sendInChat(vm, "第一段对话")
        // Starting a new chat makes the second send a separate saved conversation.
        compose.onNodeWithContentDescription("新对话").performClick()
        compose.sendInChat(vm, "第二段对话")
        vm.awaitState("two saved") { it.ai.conversations.size == 2 }

        compose.onNodeWithContentDescription("历史对话").performClick()
        compose.onNodeWithText("上传云端").performClick()
        val remote = adminApi(server.baseUrl)
        // both go up whole, with their times
        vm.awaitState("uploaded") { runBlocking { remote.fetchConversations(server.baseUrl) }.count { it.updatedAt > 0 } == 2 }

        // Always deletes the first row, leaving one conversation after the first pass and none
        // after the second. The pull below can then only restore them from the server.
        repeat(2) { left ->
            compose.onAllNodesWithContentDescription("删除对话")[0].performClick()
            vm.awaitState("deleted") { it.ai.conversations.size == 1 - left }
        }
        compose.onNodeWithText("从云端拉取").performClick()
        vm.awaitState("pulled") { s -> s.ai.conversations.map { it.title }.toSet() == setOf("第一段对话", "第二段对话") }

        // Opening a pulled conversation loads its messages into aiChat.
        compose.onNodeWithText("第一段对话").performClick()
        // the saved chat opens with its greeting and both turns
        vm.awaitState("opened") { vm.aiChat.value.messages.drop(1).map { it.text } == listOf("第一段对话", "第一段对话") }
    }

    @Test fun modelIsDownloadedFromItsUrlIntoTheModelsFolderAndDeleted() {
        // 300,000 bytes that count from 0 to 250 over and over, so a truncated or reordered copy
        // fails the comparison below.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        // Uploaded as a litertlm blob. The server returns a path, which is joined to the base URL
        // for the download field.
        val blob = runBlocking { adminApi(server.baseUrl).uploadBlob(server.baseUrl, bytes, "litertlm") }
        val vm = compose.aiScreenOn(server.baseUrl)
        compose.onNodeWithContentDescription("模型与用量").performClick()
        // Cleared first so the typed URL isn't added to whatever the field already holds.
        compose.onNodeWithContentDescription("模型下载地址").performScrollTo().performTextClearance()
        compose.onNodeWithContentDescription("模型下载地址").performTextInput(server.baseUrl + blob.url)
        compose.onNodeWithText("下载模型").performScrollTo().performClick()
        vm.awaitState("downloaded") { it.ai.modelStatus == ModelStatus.READY }

        // The model is saved in the models folder under the app's files directory, named after the
        // last segment of the blob's path.
        val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "models/" + blob.url.substringAfterLast('/'))
        assertArrayEquals(bytes, file.readBytes())
        compose.onNodeWithText("删除模型").performScrollTo().performClick()
        vm.awaitState("deleted") { it.ai.modelStatus == ModelStatus.ABSENT }
        assertFalse(file.exists())
    }

    @Test fun usageIsShownFromTheServersCounters() {
        val api = adminApi(server.baseUrl)
        // collect() drains the whole stream, so the server has counted this request's usage before
        // aiUsage reads it.
        runBlocking { api.chatCompletionsStream(server.baseUrl, "fenranix-lite", "记一笔用量").collect() }
        val used = runBlocking { api.aiUsage(server.baseUrl) }
        val week = used.windows.single { it.type == "week" }
        assertTrue(week.usedCredits > 0)

        compose.aiScreenOn(server.baseUrl)
        compose.onNodeWithContentDescription("模型与用量").performClick()
        // The usage page loads from the server, so the test waits up to 15 seconds for the weekly
        // used and quota credits, shown as used / quota.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("${week.usedCredits} / ${week.quotaCredits}").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("${used.tokensUsedWeek}").assertExists()
        // The tier is shown upper-cased.
        compose.onNodeWithText(used.tier.uppercase()).assertExists()
    }
}
