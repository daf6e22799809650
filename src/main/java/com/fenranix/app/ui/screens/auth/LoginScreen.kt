/*
 * Builds the sign-in screen. It has a phone field, then either a password field or an SMS code
 * field with a resend countdown, a submit button, a registration link and links that open three
 * legal documents. LoginScreen keeps every input in remembered Compose state and passes it to
 * AppViewModel. The view model's authBusy flow blocks submission and changes the button label
 * while a request runs. Requesting an SMS code goes through the captcha controller first: its
 * answer is handed to requestSms, whose callback starts the countdown. The legal dialog renders
 * plain text line by line using a small Markdown-like subset.
 */
package com.fenranix.app.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.CaptchaHost
import com.fenranix.app.ui.components.rememberCaptchaController
import com.fenranix.app.ui.screens.subpage.legalDocOf
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.delay

/**
 * All typed input lives in remember-state tied to this composition, so it is dropped when the
 * screen leaves composition. The only outside state read is the view model's authBusy flow.
 */
@Composable
fun LoginScreen(viewModel: AppViewModel) {
    val t = LocalTokens.current
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var smsMode by remember { mutableStateOf(false) }
    var smsCode by remember { mutableStateOf("") }
    // Seconds left before another SMS code may be requested; 0 means sending is allowed.
    var cooldown by remember { mutableIntStateOf(0) }
    val busy by viewModel.authBusy.collectAsState()
    // The phone only has to be non-blank here; the 11-digit check gates only the SMS send link.
    // Example: phone "138", password "x", not busy gives true. The same phone with an empty
    // password gives false.
    val canSubmit = phone.isNotBlank() && (if (smsMode) smsCode.isNotBlank() else password.isNotBlank()) && !busy
    val captcha = rememberCaptchaController()
    // 验证码弹窗宿主
    CaptchaHost(viewModel, captcha)
    // Keyed on cooldown, so each decrement relaunches the effect and produces one tick per second.
    // For example, 60 becomes 59 after a second, and so on down to 0, where the body does nothing.
    // If cooldown is set anew mid-delay, the pending tick is cancelled and counting restarts from
    // the new value.
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown -= 1 } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // 品牌标识
        BrandMark(t)
        Spacer(Modifier.height(38.dp))

        // Keeps digits only and at most 11 of them. Pasting "+86 138-0000" stores "861380000". The
        // "+86" is a fixed visual prefix and is never part of the value.
        AuthField("grid", "+86", phone, { phone = it.filter(Char::isDigit).take(11) }, "手机号", keyboardType = KeyboardType.Phone)
        Spacer(Modifier.height(13.dp))

        if (smsMode) {
            // The code is held to at most six digits, using the same filter as the phone field.
            AuthField("shield", null, smsCode, { smsCode = it.filter(Char::isDigit).take(6) }, "短信验证码", keyboardType = KeyboardType.Number,
                trailing = {
                    val enabled = phone.length == 11 && cooldown == 0
                    Text(
                        text = if (cooldown > 0) "重新发送（${cooldown}s）" else "获取验证码",
                        color = if (enabled) t.accent else t.text3,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(enabled = enabled) {
                            // requestSms runs only inside the callback given to captcha.request,
                            // with the captcha answer. The seconds value it reports back becomes
                            // the new cooldown, which restarts the countdown effect above.
                            captcha.request { ans -> viewModel.requestSms(phone, ans) { s -> cooldown = s } }
                        },
                    )
                })
        } else {
            // The password is stored unfiltered; only its display is masked, through isPassword.
            AuthField("lock", null, password, { password = it }, "密码", isPassword = true)
        }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Switching mode does not clear password or smsCode. Returning to a mode restores what
            // was typed, and canSubmit re-evaluates against whichever field is active.
            Text(
                text = if (smsMode) "密码登录" else "验证码登录",
                color = t.accent, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { smsMode = !smsMode },
            )
            Text("忘记密码？", color = t.text3, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(24.dp))
        // onClick reads smsMode at click time, so the call always matches the field currently
        // shown. BigButton ignores clicks while canSubmit is false.
        BigButton(
            text = if (busy) "登录中…" else "登录",
            onClick = { if (smsMode) viewModel.loginSms(phone, smsCode) else viewModel.login(phone, password) },
            disabled = !canSubmit,
        )

        Spacer(Modifier.height(26.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Text("还没有账号？", color = t.text2, fontSize = 14.sp)
            // Registration is delegated entirely to the view model; this screen holds no state for
            // it.
            Text("立即注册", color = t.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { viewModel.startRegister() })
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "注册 / 验证码登录需先在「设置 → 高级设置」连接服务器",
            color = t.text3, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "离线可用预置测试账号：13800000000 / Test@2026（学生）",
            color = t.text3, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))

        // ── 法律条款 ─────────────────────────────
        var legalDoc by remember { mutableStateOf<String?>(null) }
        // legalDoc holds the key of the open document, or null when none is shown. The links below
        // set it, and dismissing clears it. Dialog draws in its own window, so placing it inside
        // this Column does not affect the layout.
        legalDoc?.let { docKey ->
            val (title, content) = legalDocOf(docKey)
            LegalDocViewDialog(title = title, text = content, onDismiss = { legalDoc = null })
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // These three keys are passed unchanged to legalDocOf, which returns the title and
            // content pair destructured above.
            Text("隐私政策", color = t.accent, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { legalDoc = "privacy" })
            Text("  ·  ", color = t.text3, fontSize = 11.5.sp)
            Text("用户协议", color = t.accent, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { legalDoc = "eula" })
            Text("  ·  ", color = t.text3, fontSize = 11.5.sp)
            Text("许可证", color = t.accent, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { legalDoc = "licenses" })
        }
    }
}

/** 法律文档查看弹窗（支持长文本滚动）*/
@Composable
private fun LegalDocViewDialog(title: String, text: String, onDismiss: () -> Unit) {
    val t = LocalTokens.current
    val scrollState = rememberLazyListState()
    // Turning off usePlatformDefaultWidth lets the fractional sizes below take effect: 93% of the
    // width and 85% of the height instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.93f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(20.dp))
                .background(t.bg),
        ) {
            // 顶部标题栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(t.surface)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, color = t.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f))
                // A 50-percent corner makes the 32dp box a circle. It calls the same onDismiss as
                // a tap outside or the back action.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(t.surface3)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon("x", tint = t.text2, size = 16)
                }
            }
            // 横线
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.border))
            // 内容区（按行渲染 Markdown 文本）
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = scrollState,
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // trimIndent removes common leading whitespace first, so content written as an
                // indented raw string still matches prefixes such as "# ".
                val lines = text.trimIndent().lines()
                items(lines.size) { idx ->
                    val line = lines[idx]
                    // The first matching branch wins, so order matters. "## Title" does not start
                    // with "# " because its second character is '#'. "**Terms**" is caught by the
                    // bold branch before the single-asterisk branch, which would otherwise render
                    // "*Terms*". A line of just "**" renders as empty bold text.
                    when {
                        line.startsWith("# ") -> Text(
                            text = line.removePrefix("# "),
                            color = t.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(vertical = 4.dp),
                        )
                        line.startsWith("## ") -> Text(
                            text = line.removePrefix("## "),
                            color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                        )
                        line.startsWith("**") && line.endsWith("**") -> Text(
                            text = line.removePrefix("**").removeSuffix("**"),
                            color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        line.startsWith("- ") -> Text(
                            text = "• ${line.removePrefix("- ")}",
                            color = t.text2, fontSize = 13.sp,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                        line == "---" -> Box(Modifier.fillMaxWidth().height(1.dp).background(t.border).padding(vertical = 4.dp))
                        // Blank lines add a 4dp spacer on top of the 4dp spacedBy gap, so each
                        // blank line adds two gaps' worth of space.
                        line.isBlank() -> Spacer(Modifier.height(4.dp))
                        // A line such as "*updated note*" renders "updated note" in small, light,
                        // muted text.
                        line.startsWith("*") && line.endsWith("*") -> Text(
                            text = line.removePrefix("*").removeSuffix("*"),
                            color = t.text3, fontSize = 12.sp, fontWeight = FontWeight.Light,
                        )
                        else -> Text(
                            text = line, color = t.text2, fontSize = 13.sp, lineHeight = 20.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The corner radius scales at 28% of size, and the icon at half of it. With the default 56, that
 * gives a 15.68dp radius and a 28dp icon. The shadow uses the same rounded shape, so the accent
 * glow follows the corners. onDark switches both text lines to white for use on dark backgrounds.
 */
@Composable
fun BrandMark(tokens: ThemeTokens, size: Int = 56, showText: Boolean = true, onDark: Boolean = false) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(size.dp)
                .shadow(12.dp, RoundedCornerShape((size * 0.28).toFloat().dp), ambientColor = tokens.accent, spotColor = tokens.accent)
                .clip(RoundedCornerShape((size * 0.28).toFloat().dp))
                .background(Brush.linearGradient(listOf(tokens.accent, tokens.accent2))),
            contentAlignment = Alignment.Center,
        ) { AppIcon("sparkle", size = (size * 0.5).toInt(), tint = Color.White) }
        if (showText) {
            Spacer(Modifier.height(14.dp))
            Text("Fenranix", color = if (onDark) Color.White else tokens.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Text("你的智慧校园，一处汇流", color = if (onDark) Color.White.copy(alpha = 0.8f) else tokens.text2, fontSize = 13.sp)
        }
    }
}

/**
 * BasicTextField has no placeholder, so the hint Text is drawn behind it in the same Box, and only
 * while value is empty. The field fills the Box width so taps anywhere over the hint reach it.
 */
@Composable
fun AuthField(
    icon: String? = null,
    prefix: String? = null,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailing: @Composable (() -> Unit)? = null,
) {
    val t = LocalTokens.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(t.surface)
            .border(1.dp, t.border2, RoundedCornerShape(15.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // icon and prefix are both optional. When either is null, its slot is skipped and the 10dp
        // spacing applies only between the children that remain.
        if (icon != null) AppIcon(icon, size = 20, tint = t.text3)
        if (prefix != null) Text(prefix, color = t.text2, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = t.text3, fontSize = 16.sp)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                textStyle = TextStyle(color = t.text, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(t.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Optional slot at the row end; the SMS mode uses it for the send and resend link.
        trailing?.invoke()
    }
}

/**
 * disabled only removes click handling; background and text colour depend solely on secondary. The
 * secondary background is a two-stop gradient of the same colour, which draws as a flat fill.
 */
@Composable
fun BigButton(text: String, onClick: () -> Unit, disabled: Boolean = false, secondary: Boolean = false) {
    val t = LocalTokens.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (secondary) Brush.linearGradient(listOf(t.surface3, t.surface3)) else Brush.linearGradient(listOf(t.accent, t.accent2)))
            .clickable(enabled = !disabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (secondary) t.text else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
