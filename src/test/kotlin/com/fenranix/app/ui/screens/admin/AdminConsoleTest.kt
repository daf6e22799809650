/*
 * Drives the admin console's subpages in Compose against a stub server, using a real AppViewModel
 * from adminOnServer, and checks each change both in the view model's state and on the server. A
 * separate FenranixApi client, logged in as the seeded admin, reads the server back, so a check
 * passes only once the view model has pushed its change. Each test calls console() once to set the
 * content. show() then swaps the page through one snapshot state, and field and click find nodes,
 * scroll to them and wait for idle.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.AdminAiModelEditSub
import com.fenranix.app.ui.screens.subpage.AdminCampusMapSub
import com.fenranix.app.ui.screens.subpage.AdminMapPointEditSub
import com.fenranix.app.ui.screens.subpage.AdminMembershipSub
import com.fenranix.app.ui.screens.subpage.AdminNoticeSourceEditSub
import com.fenranix.app.ui.screens.subpage.AdminNoticeSourcesSub
import com.fenranix.app.ui.screens.subpage.AdminParsingTargetSub
import com.fenranix.app.ui.screens.subpage.AdminSchoolEditSub
import com.fenranix.app.ui.screens.subpage.AdminSchoolNewSub
import com.fenranix.app.ui.screens.subpage.AdminSchoolParsingSub
import com.fenranix.app.ui.screens.subpage.AdminServerConfigSub
import com.fenranix.app.ui.screens.subpage.AdminTierEditSub
import com.fenranix.app.ui.screens.subpage.AdminUserNewSub
import com.fenranix.app.ui.screens.subpage.AdminUserSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin console's pages on the real view model, signed in as the stand-in server's super admin. */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    /**
     * Runs before the compose rule so that ComponentActivity is registered before
     * createComposeRule starts it.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * The lazy server asks this rule for a folder only when a test first touches the server, and
     * by then the folder rule is in effect.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own server,
     * started on first use and stopped in stop().
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    private val base get() = server.baseUrl
    /**
     * Logs in once as the seeded admin and keeps the token on this client, which only onServer
     * uses.
     */
    private val api by lazy {
        FenranixApi().apply { setAuthToken(runBlocking { login(base, LoginRequest("13900000000", "Admin@2026")) }.token) }
    }
    /**
     * Written into the content once by console(). Writing it again from show() recomposes into the
     * new page, since the compose rule takes only one setContent per test.
     */
    private var page by mutableStateOf<@Composable () -> Unit>({})
    /**
     * A no-op for the subpages' three-string navigation callback, used where a test doesn't follow
     * links.
     */
    private val none: (String, String, String) -> Unit = { _, _, _ -> }

    @After fun stop() = server.stop()

    private fun console(): AppViewModel = adminOnServer(base).also {
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { page() } }
    }
    /**
     * Waits for idle so the new page is composed before the next finder runs.
     */
    private fun show(content: @Composable () -> Unit) { page = content; compose.waitForIdle() }
    /**
     * Finds the single editable field whose content description is the label and scrolls it into
     * view, since long forms run past the screen.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasContentDescription(label)).performScrollTo()
    private fun click(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }
    /**
     * Polls through awaitState until cond holds on a fresh server read. Each check blocks on one
     * request through api, and the view model's state is not read by the condition. For example,
     * the user test waits until the listed user is both suspended and still on tier plus.
     */
    private fun <T> AppViewModel.onServer(what: String, read: suspend FenranixApi.() -> T, cond: (T) -> Boolean) =
        awaitState(what) { cond(runBlocking { api.read() }) }

    @Test fun userCreatedFromTheConsoleThenSuspended() {
        val vm = console()
        show { AdminScreen(vm) }
        // The console's entries sit in a scrollable container, and scrolling to the node with this
        // text brings it into composition before click looks for it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("用户管理"))
        click("用户管理")
        // Clicking the entry pushes a subpage whose type names the users list.
        assertEquals("admin-users", vm.state.value.subStack.last().type)

        show { AdminUserNewSub(vm) }
        field("姓名").performTextInput("林晓")
        field("手机号").performTextInput("137 1234 5678")   // only the digits are kept
        field("初始密码").performTextInput("Pass@123")
        click("会员")
        click("PLUS")
        click("创建用户")
        // Creating a user is asynchronous, so the new user's id is read only after it appears in
        // the view model's user list.
        vm.awaitState("new user") { s -> s.data.adminUsers.any { it.name == "林晓" } }
        val id = vm.state.value.data.adminUsers.first { it.name == "林晓" }.id

        show { AdminUserSub(vm, id) }
        click("停用账号")
        // Suspending must leave the tier chosen at creation in place.
        vm.onServer("suspended", { adminUsers(base) }) { l -> l.any { it.id == id && it.status == "suspended" && it.tier == "plus" } }
    }

    @Test fun schoolAddedWithAFeatureOffThenEdited() {
        val vm = console()
        show { AdminSchoolNewSub(vm) }
        field("学校名称").performTextInput("临江师范学院")
        // Toggles by position among all toggleable nodes, so adding or reordering switches on this
        // form changes which one is clicked.
        compose.onAllNodes(isToggleable())[7].performScrollTo().performClick()   // 云打印
        click("创建学校")
        vm.awaitState("new school") { s -> s.data.schools.any { it.name == "临江师范学院" } }
        val id = vm.state.value.data.schools.first { it.name == "临江师范学院" }.id

        show { AdminSchoolEditSub(vm, id, none) }
        field("学校名称").performTextReplacement("临江师范大学")
        field("学院").performTextInput("文学院、理学院")
        click("保存")
        // The server's record must hold the new name, a short name derived from it, the colleges
        // split on the ideographic comma, the switch turned off and another switch left on.
        vm.onServer("edited school", { schools(base) }) { l ->
            l.any { it.id == id && it.name == "临江师范大学" && it.short == "临江" && it.colleges == listOf("文学院", "理学院") &&
                it.features["print"] == false && it.features["card"] == true }
        }

        // With the server gone the delete stays in the app, and its failed push doesn't crash it.
        server.stop()
        // Waiting for the toast to clear lets the failed push finish before the local list is
        // checked.
        vm.deleteSchool(id)
        vm.awaitState("the delete's toast gone") { s -> s.toast == null }
        assertTrue(vm.state.value.data.schools.none { it.id == id })
    }

    @Test fun campusTargetReadBackAndMapPointAdded() {
        val vm = console()
        // Edits the GRADES parsing target, which the server check reads back from the campus
        // config of school yunlu.
        show { AdminParsingTargetSub(vm, "GRADES") }
        field("起点 URL").performTextReplacement("https://jw.example.edu/grades")
        field("提取 JS").performTextReplacement("document.title")
        click("保存")
        vm.onServer("target", { campusConfig(base, "yunlu") }) { it.targets["GRADES"]?.url == "https://jw.example.edu/grades" }
        show { AdminSchoolParsingSub(vm, none) }
        // The parsing list loads from the server, so the test waits up to 15 seconds for the saved
        // URL to appear.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("https://jw.example.edu/grades").fetchSemanticsNodes().isNotEmpty() }

        // Unlike the other pages, this one gets a callback that really pushes the subpage.
        // Clicking add therefore leaves a subStack entry, and the edit page below opens with that
        // entry's refId.
        show { AdminCampusMapSub(vm) { type, title, refId -> vm.pushSub(type, title, refId) } }
        // The seeded map of yunlu has three points, and the later check expects four.
        vm.awaitState("map") { s -> s.data.campusMap.any { it.schoolId == "yunlu" && it.points.size == 3 } }
        click("新增地点")
        show { AdminMapPointEditSub(vm, vm.state.value.subStack.last().refId) }
        field("名称").performTextInput("东区体育馆")
        field("经度").performTextInput("108.99")
        click("保存")
        // With latitude empty, saving only logs the error, and the server check below then finds
        // exactly one new point after the second save.
        assertTrue(vm.state.value.appLogs.last().endsWith("请填写名称与经纬度"))
        field("纬度").performTextInput("34.25")
        click("保存")
        vm.onServer("map point", { campusMap(base, "yunlu") }) { m -> m.points.size == 4 && m.points.any { it.name == "东区体育馆" && it.lat == 34.25 } }
    }

    @Test fun tierPriceAndActivationCodes() {
        val vm = console()
        show { AdminTierEditSub(vm, "plus") }
        field("月价（元）").performTextReplacement("15")
        click("保存")
        // The seeded plus tier's monthly price must read back as 15.
        vm.onServer("price", { adminTiers(base) }) { l -> l.first { it.id == "plus" }.price == 15 }

        show { AdminMembershipSub(vm, none) }
        click("生成激活码")
        // Two editable fields show 1 at this point, and the second of them is the count of codes
        // to generate.
        compose.onAllNodes(hasSetTextAction() and hasText("1"))[1].performTextReplacement("2")   // 生成数量
        click("生成")
        // The page's list must hold the batch of two, and then one after the first row is deleted.
        vm.awaitState("batch") { it.data.activationCodes.size == 2 }
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        vm.awaitState("deleted") { it.data.activationCodes.size == 1 }
        // The CSV has a header line, one row with tier and months, and one row with only a code.
        // The server check expects the short row to arrive as tier plus, and three codes in all,
        // counting the one left from the batch.
        field("CSV").performTextInput("code,tier,months\nFNX-CSV-0001,pro,6\nFNX-CSV-0002")
        click("导入")
        vm.onServer("codes", { adminActivationCodes(base) }) { l ->
            l.size == 3 && l.any { it.code == "FNX-CSV-0001" && it.tier == "pro" } && l.any { it.code == "FNX-CSV-0002" && it.tier == "plus" }
        }
    }

    @Test fun aiModelAddedNoticeSourceEditedNoticesPublished() {
        val vm = console()
        show { AdminAiModelEditSub(vm, "") }
        field("提供方").performTextInput("OpenLab")
        click("保存")
        // Saving with only a provider leaves the missing-model-name error as the last app log.
        assertTrue(vm.state.value.appLogs.last().endsWith("请填写模型名"))
        field("模型名").performTextInput("lab-vision")
        // Picked by position, as on the school form.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()   // 多模态
        click("保存")
        vm.onServer("model", { aip(base) }) { l -> l.any { it.provider == "OpenLab" && it.modelName == "lab-vision" && it.isMultimodal } }

        show { AdminNoticeSourceEditSub(vm, "") }
        field("源名称").performTextInput("教务处")
        field("源地址").performTextInput("https://jwc.example.edu/list")
        click("保存")
        vm.awaitState("source") { s -> s.data.noticeSources.any { it.channel == "教务处" } }
        // The edit page opens by the source's channel name. The server check then expects a single
        // source, so saving an edit must not add a second one.
        show { AdminNoticeSourceEditSub(vm, "教务处") }
        field("选择器").performTextReplacement(".news li")
        click("保存")
        vm.onServer("edited source", { noticeSources(base) }) { l ->
            l.size == 1 && l[0].channel == "教务处" && l[0].listUrl == "https://jwc.example.edu/list" && l[0].itemXpath == ".news li"
        }

        show { AdminNoticeSourcesSub(vm, none) }
        // Publishes two notices by typing into the same title field. The titles check at the end
        // needs that field to be empty again after each publish.
        for (title in listOf("期末考试安排", "选课通知")) {
            field("标题").performTextInput(title)
            click("发布通知")
        }
        vm.awaitState("notices") { it.data.notices.size == 2 }
        // The first delete button belongs to the notice published first, so only the second title
        // may remain on the server.
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        vm.onServer("notices", { notices(base) }) { l -> l.map { it.title } == listOf("选课通知") }
    }

    @Test fun serverConfigSetThenResetRestoresTheSeed() {
        val vm = console()
        show { AdminServerConfigSub(vm, none) }
        // The form is filled from adminConfig once it loads, and the single field then showing 60
        // is the one for code_resend_sec, which the check below reads.
        vm.awaitState("config") { it.adminConfig.isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("60")).performScrollTo().performTextReplacement("90")
        click("保存配置")
        vm.onServer("set", { adminConfig(base) }) { l -> l.first { it.name == "code_resend_sec" }.value == "90" }

        // Reset takes a second, confirming click, after which the server's seed value of 60 must
        // come back.
        click("重置服务器数据")
        click("确认重置：恢复初始数据")
        vm.onServer("seed", { adminConfig(base) }) { l -> l.first { it.name == "code_resend_sec" }.value == "60" }
    }
}
