/*
 * Drives the four-step onboarding screen: a progress bar, a back arrow, a greeting and the step
 * title, then the form for the current step and an error line under it. The step index comes from
 * view-model state, and each step moves on by calling setOnboardingStep. The first two steps run
 * server checks through callbacks: start sets busy and clears the message, and fail clears busy
 * and shows its text. Both flags are keyed on the step, so any step change resets them. The last
 * step ends the flow through completeOnboarding.
 */
package com.fenranix.app.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.IdCard
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.CaptchaHost
import com.fenranix.app.ui.components.rememberCaptchaController
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * The size of this list sets the number of progress segments and the total in the title. The when
 * below maps indices 0 to 2 to their steps and every other index to the platform step.
 */
private val STEP_TITLES = listOf("实名认证", "在校认证", "完善资料", "绑定课程平台")

/**
 * 注册后的入驻引导：实名 → 在校认证（学校邮箱或学信网）→ 学号/学院/专业/校区 → 课程平台，
 * 最后 completeOnboarding 把资料写入 Profile 并进入主界面。当前步存在 state.onboardingStep。
 */
@Composable
fun OnboardingFlow(viewModel: AppViewModel) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    // Clamping keeps the STEP_TITLES lookup in range: a stored step of 7 shows 4/4, and -1 shows
    // 1/4.
    val step = state.onboardingStep.coerceIn(0, STEP_TITLES.lastIndex)
    // 每步各自的核验进行中标记与提示
    var busy by remember(step) { mutableStateOf(false) }
    var message by remember(step) { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 20.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Segments up to and including the current step are filled, so step index 1 lights two
            // of the four.
            STEP_TITLES.indices.forEach { i ->
                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(50)).background(if (i <= step) t.accent else t.surface3))
            }
        }
        Spacer(Modifier.height(14.dp))
        if (step > 0) {
            AppIcon("chevron-left", Modifier.clickable { viewModel.setOnboardingStep(step - 1) }, tint = t.text2, size = 24)
            Spacer(Modifier.height(10.dp))
        }
        Text("欢迎，${state.userName.ifBlank { state.profile.name }}", color = t.text2, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text("${step + 1}/${STEP_TITLES.size} · ${STEP_TITLES[step]}", color = t.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(22.dp))

        // Success never resets busy here. The step change that follows recreates busy and message
        // through remember(step).
        val fail: (String) -> Unit = { busy = false; message = it }
        when (step) {
            0 -> RealnameStep(viewModel, state, busy, { busy = true; message = null }, fail)
            1 -> SchoolStep(viewModel, state, busy, { busy = true; message = null }, fail)
            2 -> ProfileStep(viewModel, state)
            else -> PlatformStep(viewModel, state)
        }
        message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Brand.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The ID field uppercases the input, keeps only digits and X, and caps it at 18 characters, so
 * "1a2x" becomes "12X". The button stays disabled while either field is blank or a check is
 * running.
 */
@Composable
private fun RealnameStep(viewModel: AppViewModel, state: AppState, busy: Boolean, start: () -> Unit, fail: (String) -> Unit) {
    AuthField("user", null, state.onboardingRealName, viewModel::setOnboardingRealName, "真实姓名")
    Spacer(Modifier.height(13.dp))
    AuthField("shield", null, state.onboardingIdNo, { v -> viewModel.setOnboardingIdNo(v.uppercase().filter { it.isDigit() || it == 'X' }.take(18)) },
        "身份证号", keyboardType = KeyboardType.Ascii)
    Spacer(Modifier.height(24.dp))
    BigButton(
        text = if (busy) "核验中…" else "下一步",
        onClick = {
            start()
            viewModel.runRealnameVerify { configured, verified ->
                val idNo = viewModel.state.value.onboardingIdNo
                // The ID number is read from current state, not the captured one, because this
                // callback runs later. It passes if the server verified it, or if no server check
                // is configured and the number yields a birth date. Otherwise the message names
                // which of the two failed.
                when {
                    verified -> viewModel.setOnboardingStep(1)
                    // 服务器未配置实名核验：按身份证号的本地规则（号码格式与出生日期）放行
                    !configured && IdCard.birthDate(idNo).isNotEmpty() -> viewModel.setOnboardingStep(1)
                    !configured -> fail("身份证号格式不正确")
                    else -> fail("实名核验未通过，请检查姓名与身份证号")
                }
            }
        },
        disabled = busy || state.onboardingRealName.isBlank() || state.onboardingIdNo.isBlank(),
    )
}

/**
 * picked stays blank until a row is tapped. Until then the method is xuexin when the server
 * supports it and email otherwise. Without xuexin support its row is hidden and the email row
 * becomes the last one.
 */
@Composable
private fun SchoolStep(viewModel: AppViewModel, state: AppState, busy: Boolean, start: () -> Unit, fail: (String) -> Unit) {
    val t = LocalTokens.current
    val caps = state.verifyCaps
    var picked by remember { mutableStateOf("") }
    val method = picked.ifBlank { if (caps.xuexin) "xuexin" else "email" }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val captcha = rememberCaptchaController()
    CaptchaHost(viewModel, captcha)
    val schools = state.data.schools
    // The index is -1 when the current school is not in the list, so no chip is selected.
    ChoiceChips(schools.map { it.name }, schools.indexOfFirst { it.id == state.school.id }) { viewModel.pickSchool(schools[it]) }
    Spacer(Modifier.height(16.dp))
    Panel {
        NavRow("mail", title = "学校邮箱", subtitle = "向学校邮箱发送验证码",
            value = if (method == "email") "已选" else null, isLast = !caps.xuexin, onClick = { picked = "email" })
        if (caps.xuexin) NavRow("graduation", Brand.info, title = "学信网核验", subtitle = "用实名信息核验学籍",
            value = if (method == "xuexin") "已选" else null, isLast = true, onClick = { picked = "xuexin" })
    }
    if (method == "email") {
        Spacer(Modifier.height(13.dp))
        AuthField("mail", null, email, { email = it.trim() }, "学校邮箱", keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(13.dp))
        // Sending a code is enabled only once the address contains @. The captcha answer is sent
        // with the request.
        CodeField(code, { code = it }, "邮箱验证码", email.contains('@'), captcha) { ans, onSent ->
            viewModel.requestEmailCode(email, ans, onSent)
        }
    }
    Spacer(Modifier.height(24.dp))
    // Only the email path needs input before the button is enabled: a non-empty code. The xuexin
    // path just needs no check running.
    BigButton(
        text = if (busy) "核验中…" else "验证",
        onClick = {
            start()
            if (method == "email") {
                // 邮箱通过后从服务器取回记下了该邮箱的资料（completeOnboarding 会把资料整份送回），按其域名选定学校，再记下认证方式
                viewModel.verifyEmailCode(email, code) { ok, schoolId ->
                    if (!ok) fail("邮箱验证码错误或已过期")
                    else {
                        viewModel.refreshUserProfile()
                        // This uses the freshest school list. If no school has the returned id,
                        // the current pick stays.
                        viewModel.state.value.data.schools.firstOrNull { it.id == schoolId }?.let(viewModel::pickSchool)
                        // Whatever runSchoolVerify reports for email, its callback moves on to
                        // step index 2. Only a wrong code stops this path.
                        viewModel.runSchoolVerify("email") { _, _ -> viewModel.setOnboardingStep(2) }
                    }
                }
            } else viewModel.runSchoolVerify("xuexin") { configured, verified ->
                if (verified) viewModel.setOnboardingStep(2)
                else fail(if (configured) "学籍核验未通过" else "服务器未开通学信网核验")
            }
        },
        disabled = busy || (method == "email" && code.isBlank()),
    )
    Spacer(Modifier.height(16.dp))
    // Skipping jumps straight to step index 2 without running any verification.
    Text("暂不认证，下一步", color = t.text3, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable { viewModel.setOnboardingStep(2) })
}

/**
 * Shows gender, birth date and native place as read-only rows, with a dash when a value is empty.
 * Then it takes the student number and the college, major and campus. The button always moves on,
 * because no field here is required.
 */
@Composable
private fun ProfileStep(viewModel: AppViewModel, state: AppState) {
    val t = LocalTokens.current
    // 性别、出生日期、籍贯由身份证号带出
    Panel {
        NavRow("user", title = "性别", value = state.onboardingGender.ifBlank { "—" })
        NavRow("calendar", title = "出生日期", value = state.onboardingBirthDate.ifBlank { "—" })
        NavRow("pin", title = "籍贯", value = state.onboardingNativePlace.ifBlank { "—" }, isLast = true)
    }
    Spacer(Modifier.height(16.dp))
    AuthField("doc", null, state.onboardingStudentNo, viewModel::setOnboardingStudentNo, "学号", keyboardType = KeyboardType.Ascii)
    val s = state.school
    listOf(
        Triple("学院", s.colleges, state.onboardingCollege to viewModel::setOnboardingCollege),
        Triple("专业", s.majors, state.onboardingMajor to viewModel::setOnboardingMajor),
        Triple("校区", s.campuses, state.onboardingCampus to viewModel::setOnboardingCampus),
    ).forEach { (label, options, field) ->
        val (value, set) = field
        Spacer(Modifier.height(16.dp))
        // 学校给出了选项就点选，没有就手填
        if (options.isEmpty()) AuthField(null, null, value, set, label)
        else {
            Text(label, color = t.text3, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            // indexOf gives -1 when the stored value is not among the options, so no chip is
            // selected until one is tapped.
            ChoiceChips(options, options.indexOf(value)) { set(options[it]) }
        }
    }
    Spacer(Modifier.height(24.dp))
    BigButton("下一步", onClick = { viewModel.setOnboardingStep(3) })
}

/**
 * Each platform row shows the status text for its id. Tapping starts a connection only for a
 * platform with no status yet.
 */
@Composable
private fun PlatformStep(viewModel: AppViewModel, state: AppState) {
    val platforms = state.data.coursePlatforms
    Panel {
        platforms.forEachIndexed { i, p ->
            val status = state.coursePlatformStatus[p.id]
            NavRow(p.iconName, p.color, title = p.name, subtitle = p.sub,
                value = when (status) { "connected" -> "已连接"; "connecting" -> "连接中…"; else -> "连接" },
                isLast = i == platforms.lastIndex,
                onClick = if (status == null) ({ viewModel.connectCoursePlatform(p.id) }) else null)
        }
    }
    Spacer(Modifier.height(24.dp))
    // Finishing does not depend on platform connections: completeOnboarding runs whatever their
    // status is.
    BigButton("进入 Fenranix", onClick = { viewModel.completeOnboarding() })
}
