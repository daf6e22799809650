/*
 * Runs the timetable import through the screen with a fake file picker and checks the classes it
 * schedules. The picker registry is provided through LocalActivityResultRegistryOwner, so each
 * launch from the screen lands in onLaunch. onLaunch records the requested MIME types and answers
 * with the file in picked. The test sets picked before each click, first an unparseable CSV, then
 * a valid CSV, then a PDF built by pdfOf. After each click it waits on the view model's state.
 */
package com.fenranix.app.ui.screens.campus

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.campus.pdfOf
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.CampusTimetableSub
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 课表导入：CampusTimetableSub 打开文件选择器，选中的 CSV / PDF 变成课程与按星期排好的上课日程。 */
@RunWith(RobolectricTestRunner::class)
class CampusTimetableImportTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    @After fun stop() = server.stop()

    /** 文件选择器的替身：每次打开都交回 [picked]，并记下要的文件类型。 */
    private var picked: File? = null
    /**
     * One entry per launch, each the list of MIME types the screen asked for.
     */
    private val asked = mutableListOf<List<String>>()
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The input is cast to a String array of MIME types.
                @Suppress("UNCHECKED_CAST") asked += (input as Array<String>).toList()
                // The result is dispatched from inside the launch, with no system UI involved.
                dispatchResult(requestCode, Uri.fromFile(picked!!))
            }
        }
    }

    /** 课程 [code] 的上课日程落在星期几。 */
    private fun AppState.classDays(code: String) =
        data.events.filter { it.id.startsWith("class-$code-") }.map { LocalDate.parse(it.timeline[0].time.take(10)).dayOfWeek.value }.toSet()

    @Test fun csvAndPdfTimetablesBecomeCoursesAndClassEvents() {
        val vm = adminOnServer(server.baseUrl)
        // 本周一开学，日程都在今后
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).toString()
        // Starting from the school's default timetable keeps its other settings and changes only
        // the term start.
        vm.saveTimetable(TimetableStore.defaultFor("yunlu").copy(termStartMonday = monday))
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                FusioneeirTheme(false, Palette.INDIGO) { CampusTimetableSub(vm) }
            }
        }

        // A line with no recognisable columns must be refused with a log entry instead of creating
        // courses.
        picked = File(tmp.root, "bad.csv").apply { writeText("随手记的一行字\n") }
        compose.onNodeWithText("从 CSV 导入").performClick()
        vm.awaitState("bad csv refused") { it.appLogs.any { l -> l.endsWith("CSV 未解析出课程，请检查列格式") } }

        picked = File(tmp.root, "课表.csv").apply {
            writeText(
                "课程名称,课程代码,教师,星期,节次,地点,周次\n" +
                    "高等数学,BASC1001,张三,星期一,1-2,主楼A-101,1-16周\n" +
                    "高等数学,BASC1001,张三,星期四,5-6,主楼A-101,1-16周\n" +
                    "大学物理,PHYS1003,王五,星期三,3-4,东2-201,1-16周\n"
            )
        }
        compose.onNodeWithText("从 CSV 导入").performClick()
        // The Monday and Thursday rows of one course give {1, 4}, and the Wednesday row gives {3}.
        vm.awaitState("csv class events") { it.classDays("BASC1001") == setOf(1, 4) && it.classDays("PHYS1003") == setOf(3) }
        // Two rows with the same code make one course, not two.
        assertEquals(setOf("高等数学", "大学物理"), vm.state.value.data.courses.map { it.name }.toSet())

        picked = File(tmp.root, "课表.pdf").apply {
            writeBytes(pdfOf(
                "COMP2002数据结构【本】李四数据结构[2],1-16周,星期二,3-4节,东2-201,兴庆校区" +
                    "ENGL1001大学英语【本】赵六大学英语[3],1-16周,星期五,1-2节,外语楼101,兴庆校区"
            ))
        }
        compose.onNodeWithText("从 PDF 导入").performClick()
        // 重排只留这次导入的课的日程
        vm.awaitState("pdf class events") { it.classDays("COMP2002") == setOf(2) && it.classDays("ENGL1001") == setOf(5) && it.classDays("BASC1001").isEmpty() }
        // The last launch asked only for PDF files.
        assertEquals(listOf("application/pdf"), asked.last())
        // The id carries the teaching week, here w2.
        val english = vm.state.value.data.events.first { it.id.startsWith("class-ENGL1001-w2-") }
        // Friday of week 2 is 7 + 4 = 11 days after the term's Monday, and period 1 starts at
        // 08:00.
        assertEquals("${LocalDate.parse(monday).plusDays(11)} 08:00", english.timeline[0].time)
        // Room and campus from the PDF row are joined with a middle dot.
        assertEquals("外语楼101 · 兴庆校区", english.location)
    }
}
