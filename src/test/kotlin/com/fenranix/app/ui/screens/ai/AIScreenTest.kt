/*
 * Runs AIScreen on a 411 by 891 dp screen with the seeded admin's view model and a stub server. It
 * checks streamed replies with thinking, action cards that change events only when confirmed,
 * generated images, and the notification posted when a reply finishes in the background.
 * aiScreenOn and sendInChat set up the screen and wait for each whole reply, so every check after
 * a send sees the final state.
 */
package com.fenranix.app.ui.screens.ai

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat of AIScreen against the stand-in server's models. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AIScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * All notifications posted through NotificationManager, as recorded by Robolectric's shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun stop() = server.stop()

    @Test fun twoMessagesStreamInWithThinkingAndStayInTheConversation() {
        // With no model argument, the server's default model stays selected until the model page
        // below changes it.
        val vm = compose.aiScreenOn(server.baseUrl)
        // the thinking model is picked on the model page, and thinking turned on under the input
        compose.onNodeWithContentDescription("模型与用量").performClick()
        compose.onNodeWithText("Fenranix · fenranix-think").performScrollTo().performClick()
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("深度思考").performClick()

        compose.sendInChat(vm, "你好，第一条")
        compose.sendInChat(vm, "第二条消息")

        // Dropping the greeting leaves the turns in order. This model's replies repeat the user's
        // text, so each text appears twice, and its thinking text quotes the last user message.
        val msgs = vm.aiChat.value.messages.drop(1)
        assertEquals(listOf("你好，第一条", "你好，第一条", "第二条消息", "第二条消息"), msgs.map { it.text })
        assertEquals("用户的最后一条消息是「第二条消息」，原样复述。", msgs[3].thinkingContent)
        // One bubble for the user's message and one for the reply, plus one thinking label for
        // each of the two replies.
        compose.onAllNodesWithText("第二条消息").assertCountEquals(2)
        compose.onAllNodesWithText("已深度思考").assertCountEquals(2)
        // The conversation is saved with its first user message as the title.
        vm.awaitState("saved conversation") { s -> s.ai.conversations.singleOrNull()?.title == "你好，第一条" }
        // the chat is on screen, so no notification
        assertTrue(notifications.isEmpty())
    }

    @Test fun eventActionIsAppliedOnlyWhenConfirmed() {
        val vm = compose.aiScreenOn(server.baseUrl, "fx-lite")
        // The message carries a create action as JSON. The chat shows it as a card built from the
        // op and title, and the event appears only after the confirm button.
        compose.sendInChat(vm, """帮我新建 {"op":"create","title":"小组讨论","type":"metting","time":"2026-06-01 10:00"}""")
        compose.onNodeWithText("新建 · 小组讨论").assertExists()
        compose.onNodeWithText("确认执行").performClick()
        // The event type is kept exactly as written in the JSON.
        vm.awaitState("event added") { s -> s.data.events.any { it.title == "小组讨论" && it.eventType == "metting" } }
        // The confirmation line includes the time taken from the JSON.
        compose.onNodeWithText("已创建事件「小组讨论」 · 2026-06-01 10:00").assertExists()

        // This action has no time. Cancelling must leave the events unchanged and say so in the
        // chat.
        compose.sendInChat(vm, """帮我新建 {"op":"create","title":"不要的会","type":"metting"}""")
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("已取消，未做任何修改").assertExists()
        assertFalse(vm.state.value.data.events.any { it.title == "不要的会" })
    }

    @Test fun imageIsGeneratedIntoTheChat() {
        val vm = compose.aiScreenOn(server.baseUrl, "fx-lite")
        compose.sendInChat(vm, "画一只橘猫")
        val reply = vm.aiChat.value.messages.last()
        // By the end of the streamed reply the generating flag is off and the image URL points at
        // the server's blob route.
        assertFalse(reply.isGeneratingImage)
        assertTrue(reply.imageUrl, reply.imageUrl.startsWith(server.baseUrl + "/api/blobs/"))
        // the server keeps the picture it made
        val png = URL(reply.imageUrl).openStream().use { it.readNBytes(8) }
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), png)
        compose.onNodeWithText("已生成图片", substring = true).assertExists()
    }

    @Test fun replyFinishedInTheBackgroundPostsTheNotificationThatReopensTheChat() {
        // the start activity's launcher entry, which the notification's intent targets
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName(app, ComponentActivity::class.java),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val vm = compose.aiScreenOn(server.baseUrl, "fx-lite")
        // Marks the app as backgrounded, so the finished reply posts a notification.
        vm.setAppForeground(false)
        compose.sendInChat(vm, "好了叫我")

        // Exactly one notification is posted, and its text is the sent message.
        val n = notifications.single()
        assertEquals("好了叫我", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // This is the intent Robolectric saved for the content PendingIntent. It must ask to open
        // the AI chat and target the launcher activity registered above.
        val open = shadowOf(n.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra(AiNotifier.EXTRA_OPEN_AI_CHAT, false))
        assertEquals(ComponentActivity::class.java.name, open.component?.className)
    }
}
