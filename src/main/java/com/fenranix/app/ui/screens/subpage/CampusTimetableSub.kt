/*
 * A timetable settings screen keeps editable copies of the credentials, cookie, term start and
 * period slots in remembered state. The copies are seeded from view-model flows, and the save
 * buttons push them back. Each copy is keyed on the flow value it came from, so a new value from
 * the store replaces any unsaved edits. The import rows share one document picker. The pickPdf
 * flag is set just before launch and read in the result callback to tell importCourseTable the
 * file type. CredField is the labelled input used by the credential and cookie panels, and
 * TimeField edits one HH:mm value through a TimePickerDialog.
 */
package com.fenranix.app.ui.screens.subpage

import android.app.TimePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.campus.PeriodSlot
import com.fenranix.app.data.campus.Timetable
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 文件选择器里可选的 CSV / TSV 类型 */
private val csvTypes = arrayOf("text/csv", "text/comma-separated-values", "text/tab-separated-values", "text/plain", "application/vnd.ms-excel")

/** 课表设置：导入 PDF / CSV 或从教务同步，教务账号与 Cookie，开学周一与每节起止时间。 */
@Composable
fun CampusTimetableSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val context = LocalContext.current
    val st by viewModel.state.collectAsState()
    val schoolId = st.school.id
    // remember(schoolId) keeps one flow per school rather than a new one on every recomposition.
    // defaultFor supplies the value shown until the flow emits.
    val timetable by remember(schoolId) { viewModel.timetable(schoolId) }.collectAsState(TimetableStore.defaultFor(schoolId))
    val creds by viewModel.authCreds.collectAsState()
    val savedCookie by viewModel.authCookie.collectAsState()
    // Keyed on creds: when the saved pair changes, both field copies reset to it and typed edits
    // are lost.
    val user = remember(creds) { mutableStateOf(creds.first) }
    val pass = remember(creds) { mutableStateOf(creds.second) }
    val cookie = remember(savedCookie) { mutableStateOf(savedCookie) }
    val termStart = remember(timetable) { mutableStateOf(timetable.termStartMonday) }
    // The slots are copied into a snapshot list of (start, end) pairs. Edits made through
    // CampusSlots recompose the screen but reach the store only on save.
    val slots = remember(timetable) { timetable.slots.map { it.start to it.end }.toMutableStateList() }
    // 系统文件选择器（由宿主 Activity 承接）；选中的文件连同类型交给 importCourseTable
    var pickPdf by remember { mutableStateOf(false) }
    // A null uri, as from a cancelled pick, imports nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importCourseTable(uri, pickPdf)
    }

    BodyPad {
        SubSection("导入课表")
        Panel {
            NavRow(icon = "pdf", title = "从 PDF 导入", subtitle = "教务系统导出的课表 PDF") {
                pickPdf = true
                picker.launch(arrayOf("application/pdf"))
            }
            NavRow(icon = "file", title = "从 CSV 导入", subtitle = "课程名称、星期、节次、地点、周次等列") {
                pickPdf = false
                picker.launch(csvTypes)
            }
            NavRow(icon = "sync", title = "从教务系统同步", subtitle = "登录教务后抓取本学期课表", isLast = true) {
                viewModel.startCourseTableSync()
            }
        }
        SubSection("教务账号")
        Panel { with(CampusCredentialFields(user, pass)) { Content() } }
        Spacer(Modifier.height(10.dp))
        // The account is trimmed, and the password is saved exactly as typed.
        PrimaryBtn("保存账号", modifier = Modifier.fillMaxWidth()) { viewModel.setCasCredentials(user.value.trim(), pass.value) }
        SubSection("教务 Cookie（可选）")
        Panel { with(CampusCookieField(cookie, tk)) { Content() } }
        Spacer(Modifier.height(10.dp))
        // The cookie is saved exactly as typed, with no trimming.
        PrimaryBtn("保存 Cookie", modifier = Modifier.fillMaxWidth()) { viewModel.setCasCookie(cookie.value) }
        SubSection("开学第一周的周一")
        Panel { CampusTermStart(termStart, context, tk) }
        SubSection("作息时间")
        Panel { CampusSlots(slots, tk) }
        Spacer(Modifier.height(14.dp))
        PrimaryBtn("保存并重排上课日程", modifier = Modifier.fillMaxWidth()) {
            // Period numbers come from list position starting at 1, so three pairs become periods
            // 1, 2 and 3. Removing a pair renumbers the ones after it.
            viewModel.saveTimetable(Timetable(schoolId, termStart.value, slots.mapIndexed { i, (a, b) -> PeriodSlot(i + 1, a, b) }))
        }
    }
}

/** 教务账号一类的输入框：标签在上；[secret] 遮住内容，[mono] 用等宽字。 */
@Composable
internal fun CredField(label: String, value: String, secret: Boolean = false, mono: Boolean = true, onChange: (String) -> Unit) {
    val tk = LocalTokens.current
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = tk.text3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = tk.text, fontSize = 15.sp, fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default),
            keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
            singleLine = secret,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(tk.accent),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tk.surface2)
                .border(1.dp, tk.border, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 11.dp),
        )
    }
}

/** 一节课的起或止（HH:mm），点开时间选择器修改。 */
@Composable
internal fun TimeField(value: String, onChange: (String) -> Unit) {
    val tk = LocalTokens.current
    val context = LocalContext.current
    Text(
        value,
        Modifier.clip(RoundedCornerShape(9.dp)).background(tk.surface2).clickable {
            // Appending two zeros keeps the destructuring from failing on short input. "08:30"
            // gives 8 and 30, and "8" gives 8 and 0. An empty string splits to [""], and
            // toIntOrNull maps that to 0.
            val (h, m) = value.split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
            // The true argument picks the 24-hour view. The picked values are zero-padded, so 8
            // and 5 become "08:05".
            TimePickerDialog(context, { _, hh, mm -> onChange("%02d:%02d".format(hh, mm)) }, h, m, true).show()
        }.padding(horizontal = 12.dp, vertical = 6.dp),
        color = tk.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
    )
}
