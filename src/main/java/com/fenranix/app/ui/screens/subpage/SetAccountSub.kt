/*
 * Edits the user profile through a draft. Every field row writes a copy of the draft with one
 * property changed. The header name, the gender pills and the birth date read back from the draft,
 * while the avatar, tier and verification badges come from the live profile. Saving hands
 * updateProfile a transform that takes the draft but keeps the current avatarUri, then shows a
 * toast and pops the page. The row helpers and pickBirth are internal and also usable elsewhere in
 * the package.
 */
package com.fenranix.app.ui.screens.subpage

import android.app.DatePickerDialog
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import java.time.LocalDate

/**
 * 账号资料页：头像、个人 / 学校 / 联系 / 社交四组可编辑字段与只读的账号状态。
 * 字段先改草稿，点「保存」才经 updateProfile 落库并同步到服务器。
 */
@Composable
fun SetAccountSub(viewModel: AppViewModel) {
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val ctx = LocalContext.current
    // The draft starts from the profile on entry; later server refreshes don't overwrite edits.
    val draft = remember { mutableStateOf(s.profile) }
    // A cancelled pick returns a null uri and is ignored. A chosen image goes straight to
    // importAvatar and never passes through the draft.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.importAvatar(it) }
    }
    BodyPad {
        Panel {
            Row(
                Modifier.fillMaxWidth().padding(15.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The image comes from the live profile, so a newly imported avatar shows at once.
                // The initial comes from the draft, so it follows name edits.
                UserAvatar(s.profile.avatarUri, draft.value.initial, 58, tier = s.profile.effectiveTier, model = viewModel,
                    onClick = { avatarPicker.launch("image/*") })
                Column(Modifier.weight(1f)) {
                    Text(draft.value.name.ifBlank { "未填写姓名" }, color = t.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text("点击头像更换", color = t.text3, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    VerifyBadges(s.profile.realNameVerified, s.profile.schoolVerified, compact = true)
                }
            }
        }
        // 个人信息：姓名、性别、出生日期、籍贯、身份证号
        SubSection("个人信息")
        Panel {
            AccountField("姓名", draft.value.name) { draft.value = draft.value.copy(name = it) }
            AccountGenderRow(draft.value.gender) { draft.value = draft.value.copy(gender = it) }
            // A blank date shows "未设置", and a tap opens the date dialog through pickBirth.
            AccountNavRow("出生日期", draft.value.birthDate.ifBlank { "未设置" }) { pickBirth(ctx, draft) }
            AccountField("籍贯", draft.value.nativePlace) { draft.value = draft.value.copy(nativePlace = it) }
            AccountField("身份证号", draft.value.idCardNo, last = true) { draft.value = draft.value.copy(idCardNo = it) }
        }
        // 学校信息：学号、学院、专业、校区、入学年份
        SubSection("学校信息")
        Panel {
            AccountField("学号", draft.value.studentNo) { draft.value = draft.value.copy(studentNo = it) }
            AccountField("学院", draft.value.college) { draft.value = draft.value.copy(college = it) }
            AccountField("专业", draft.value.major) { draft.value = draft.value.copy(major = it) }
            AccountField("校区", draft.value.campus) { draft.value = draft.value.copy(campus = it) }
            // 0 shows empty; only digits count, at most four
            val years = if (draft.value.enrollmentYears == 0) "" else draft.value.enrollmentYears.toString()
            // For example, typing "20a25x" stores 2025 and "123456" stores 1234, while clearing
            // the field stores 0.
            AccountField("入学年份", years, KeyboardType.Number, last = true) { entered ->
                draft.value = draft.value.copy(enrollmentYears = entered.filter { it.isDigit() }.take(4).toIntOrNull() ?: 0)
            }
        }
        SubSection("联系方式")
        Panel {
            AccountField("手机", draft.value.phone, KeyboardType.Phone) { draft.value = draft.value.copy(phone = it) }
            AccountField("邮箱", draft.value.email, KeyboardType.Email, last = true) { draft.value = draft.value.copy(email = it) }
        }
        SubSection("社交账号")
        Panel { AccountFieldsContent(draft) }
        SubSection("账号状态")
        Panel { AccountStatusContent(draft) }
        Spacer(Modifier.height(20.dp))
        // Until this tap, every edit stays in the draft.
        PrimaryBtn("保存", icon = "check", modifier = Modifier.fillMaxWidth()) {
            // The avatar is changed on its own (importAvatar), so the current one is kept over the draft's.
            viewModel.updateProfile { cur -> draft.value.copy(avatarUri = cur.avatarUri) }
            viewModel.showToast("资料已保存", "check")
            viewModel.popSub()
        }
    }
}

/** 标签 + 单行输入的资料行；[last] 为组内最后一行，不画分隔线。 */
@Composable
internal fun AccountField(
    title: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Unspecified,
    last: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    // The field holds no text of its own: it shows value and reports each edit to onValueChange.
    // The caller must write the edit back, or the text will not change.
    val t = LocalTokens.current
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 82dp label width lines up the inputs of every row in a group.
            Text(title, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(82.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // The placeholder is drawn under the input and aligned to the end, just like the
                // typed text.
                if (value.isEmpty()) Text("未填写", color = t.text3, fontSize = 14.sp)
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    textStyle = TextStyle(color = t.text, fontSize = 14.sp, textAlign = TextAlign.End),
                    cursorBrush = SolidColor(t.accent),
                    // The field is announced by its row's title.
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = title },
                )
            }
        }
        if (!last) Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
    }
}

/** 性别：男 / 女 两个可选胶囊。 */
@Composable
internal fun AccountGenderRow(gender: String, onGender: (String) -> Unit) {
    val t = LocalTokens.current
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("性别", color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The match is by exact string, so any other stored gender leaves both pills
            // unselected. Tapping the selected pill sends the same value again.
            listOf("男", "女").forEach { g ->
                val on = g == gender
                Text(
                    g, color = if (on) t.onAccent else t.text2, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50))
                        .background(if (on) t.accent else t.surface3)
                        .clickable { onGender(g) }.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
        }
        // The divider is always drawn, so this row is never meant to be last in a group.
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
    }
}

/** 只显示值、点按另行选择的资料行（如出生日期）。 */
@Composable
internal fun AccountNavRow(title: String, value: String, onClick: () -> Unit) {
    val t = LocalTokens.current
    Column {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(value, color = t.text2, fontSize = 14.sp)
            AppIcon("chevron-right", tint = t.text3, size = 17)
        }
        // This row also always draws its divider.
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
    }
}

/** 日期选择框选出生日期，写回草稿（yyyy-MM-dd，与 IdCard 推出的格式一致）。 */
internal fun pickBirth(ctx: Context, draft: MutableState<UserProfile>) {
    // An unparsable or blank date opens at 2004-01-01.
    val cur = runCatching { LocalDate.parse(draft.value.birthDate) }.getOrNull() ?: LocalDate.of(2004, 1, 1)
    // The dialog counts months from 0, hence m + 1 going in and monthValue - 1 coming out.
    // LocalDate.toString writes the chosen date as yyyy-MM-dd.
    DatePickerDialog(ctx, { _, y, m, d ->
        draft.value = draft.value.copy(birthDate = LocalDate.of(y, m + 1, d).toString())
    }, cur.year, cur.monthValue - 1, cur.dayOfMonth).show()
}
