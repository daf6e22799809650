/*
 * Drives the flea-market view of NoticesHost on Robolectric against a server from startStubServer.
 * One test publishes two items as the seeded admin and checks the form's validation and the
 * category filter. It then switches to a student and checks the view count, the favourite and the
 * favourites-only filter. The other test sends a buyer's message on an item and answers it from
 * the seller's inbox. Outcomes are awaited both in the view model or on screen through awaitState
 * and on the server by polling it through awaitServer with a separately logged-in api.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The flea market and the chat about an item, between the seeded admin (seller) and a student (buyer). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MarketTest {
    /**
     * Order 0 makes this rule the outer one around the compose rule; the TemporaryFolder rule has
     * no order.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the server starts on first use inside a test, after the TemporaryFolder rule has
     * created its root; port 0 is passed and the real address is read back through baseUrl.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    /**
     * Also lazy, so the login runs only once the server is up; with apiAs's defaults it carries
     * the admin's token.
     */
    private val api by lazy { apiAs(server.baseUrl) }

    /**
     * Both tests touch server and api, so neither lazy value is first created here just to be
     * closed.
     */
    @After fun stop() {
        api.close()
        server.stop()
    }

    /**
     * runCatching lets the click go ahead even when performScrollTo fails for the node.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Fields are taken by position among all nodes with a set-text action, so the index follows
     * the current page's layout: in the new-item form 0 takes the title and 1 the price.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * The condition ignores the state and only looks for at least one node showing exactly this
     * text.
     */
    private fun AppViewModel.awaitText(text: String) =
        awaitState(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun student() = createStudent(server.baseUrl, api)

    @Test fun itemsPublishedThenViewedAndFavouritedByAStudent() {
        val vm = adminOnServer(server.baseUrl)
        student()
        compose.setContent { NoticesHost(vm, "flea") }

        click("发布闲置好物…")
        field(0).performTextInput("二手自行车")
        click("发布")
        // Publishing with a title but no price must be refused with this message and leave the
        // form open, so the same form takes the price next.
        compose.onNodeWithText("请填写标题和价格").assertExists()
        field(1).performTextInput("120")
        // The chosen category is what the later 出行 filter keys on.
        click("出行")
        click("发布")
        // The form counts as closed once the sub-page stack is empty again, so the second publish
        // starts from the list.
        vm.awaitState("first item") { it.data.market.any { m -> m.title == "二手自行车" } && it.subStack.isEmpty() }
        click("发布闲置好物…")
        field(0).performTextInput("高数教材")
        field(1).performTextInput("25")
        click("学习资料")
        click("发布")
        vm.awaitText("高数教材")
        // Polls the server rather than the screen, so both items must really be stored there and
        // not only in local state.
        compose.awaitServer("both items") { api.market(server.baseUrl).map { it.title }.toSet() == setOf("二手自行车", "高数教材") }
        // Filtering by the first item's category must hide the other item; 全部 then clears the
        // filter before the user switch.
        click("出行")
        compose.onNodeWithText("高数教材").assertDoesNotExist()
        click("全部")

        // Logs the admin out and the student in on the same view model; switchTo waits until the
        // server's data is loaded again.
        vm.switchTo(STUDENT, "Secret123")
        click("二手自行车")
        // Opening the detail page is what counts a view: the server's count for this item goes
        // from 0 to 1, and the page then shows it.
        compose.awaitServer("the view counted") { api.market(server.baseUrl).first { it.title == "二手自行车" }.views == 1 }
        vm.awaitText("1 次浏览")
        click("收藏")
        vm.awaitText("已收藏")
        // Back to the list, where the favourites-only filter must keep just the favourited item.
        vm.popSub()
        click("只看收藏")
        compose.onNodeWithText("二手自行车").assertExists()
        compose.onNodeWithText("高数教材").assertDoesNotExist()
    }

    @Test fun buyersMessageReachesTheSellersInbox() {
        val vm = adminOnServer(server.baseUrl)
        val buyer = student()
        // The item is added through the view model directly; its last argument later shows up as a
        // message in the item's chat thread, as the server check below expects beside the buyer's
        // message.
        vm.addMarketItem("台灯", "30", "生活电器", Color.Gray, "", "护眼台灯", "在的，可小刀")
        compose.awaitServer("the item") { api.market(server.baseUrl).any { it.title == "台灯" } }
        // The id is read from local state only after the server has the item, and forms the thread
        // id together with the buyer's id.
        val itemId = vm.state.value.data.market.first { it.title == "台灯" }.id
        compose.setContent { NoticesHost(vm, "flea") }

        vm.switchTo(STUDENT, "Secret123")
        click("台灯")
        click("我想要")
        field(0).performTextInput("还在吗？")
        // The send button has no text, so the iconButton matcher finds it; onNode fails unless
        // exactly one such node is on the page.
        compose.onNode(iconButton).performClick()
        compose.awaitServer("the message on the server") {
            // Thread ids are built as mkt-<item id>-<buyer id>; for example item 7 and buyer u2
            // give mkt-7-u2.
            api.threadMessages(server.baseUrl, "mkt-$itemId-${buyer.id}").map { it.content }.containsAll(listOf("还在吗？", "在的，可小刀"))
        }

        // Back as the seller, the buyer is listed under the item's buyer messages by the name
        // createStudent gave them.
        vm.switchTo(ADMIN, "Admin@2026")
        click("台灯")
        click("买家消息")
        vm.awaitText("林小雨")
        click("林小雨")
        vm.awaitText("还在吗？")
        field(0).performTextInput("周末来拿")
        compose.onNode(iconButton).performClick()
        compose.awaitServer("the reply on the server") {
            // The reply must be stored with the seeded admin's id as its sender, not only shown on
            // screen.
            api.threadMessages(server.baseUrl, "mkt-$itemId-${buyer.id}").any { it.content == "周末来拿" && it.senderId == "admin-seed" }
        }
    }
}
