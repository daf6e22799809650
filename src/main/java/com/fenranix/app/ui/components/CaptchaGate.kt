/*
 * Gates an action behind a captcha: while the controller holds a pending callback, CaptchaHost
 * fetches a challenge through the view model, tries hCaptcha when the challenge has a site key and
 * an Activity is reachable, and otherwise shows an in-app dialog. The dialog picks a slider or a
 * character puzzle from the challenge type, and each one reports a CaptchaAnswer. Every path that
 * ends the attempt (answer, cancel, failed fetch) calls the controller's clear. Refreshing fetches
 * a new challenge, and because slider and text state are remembered per challenge id, that state
 * starts over.
 */
package com.fenranix.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.fenranix.app.data.remote.CaptchaAnswer
import com.fenranix.app.data.remote.CaptchaChallenge
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * With no keys, remember returns the same controller on every recomposition of the caller, so the
 * pending callback it holds survives redraws.
 */
@androidx.compose.runtime.Composable
fun rememberCaptchaController(): CaptchaController = remember { CaptchaController() }

/**
 * Walks down the chain of ContextWrapper base contexts until an Activity turns up, and returns
 * null when the chain ends without one; tailrec turns the recursion into a loop.
 */
private tailrec fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

/**
 * Render anywhere inside the app. While a captcha is pending it first fetches the
 * challenge; when the challenge carries an hCaptcha site key and an activity is
 * available, hCaptcha is tried first. Otherwise, or when hCaptcha yields no token,
 * the native slider / character captcha is shown.
 */
@androidx.compose.runtime.Composable
fun CaptchaHost(viewModel: AppViewModel, controller: CaptchaController) {
    val pending = controller.pending
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var challenge by remember { mutableStateOf<CaptchaChallenge?>(null) }
    var showNative by remember { mutableStateOf(false) }

    // Keyed on pending, so each new callback restarts this block and cancels any fetch or hCaptcha
    // attempt still running for the previous one.
    LaunchedEffect(pending) {
        if (pending == null) {
            challenge = null
            showNative = false
            return@LaunchedEffect
        }
        // Clears the previous challenge and hides the dialog before the suspending fetch, so an
        // old puzzle is not shown for the new request.
        challenge = null
        showNative = false

        val ch = viewModel.fetchCaptcha()
        // A failed fetch ends the attempt through clear; no dialog is shown.
        if (ch == null) {
            controller.clear()
            return@LaunchedEffect
        }

        val activity = findActivity(context)
        // hCaptcha needs both a non-blank site key and an Activity, and the native dialog is used
        // when either is missing.
        if (ch.hcaptchaSiteKey.isBlank() || activity == null) {
            challenge = ch
            showNative = true
            return@LaunchedEffect
        }
        val token = solveHCaptcha(activity, ch.hcaptchaSiteKey, 1000L)
        if (token != null) {
            // The callback runs before clear, so it receives the hCaptcha token while the pending
            // value is still in hand.
            pending(CaptchaAnswer("hcaptcha", value = token))
            controller.clear()
            return@LaunchedEffect
        }
        // hCaptcha gave no token: fall back to the native captcha
        challenge = ch
        showNative = true
    }

    val current = challenge
    // All three conditions must hold, so the dialog never opens while a fetch is under way or
    // after the request has been cleared.
    if (showNative && current != null && pending != null) {
        NativeCaptchaDialog(
            challenge = current,
            onSolve = { answer ->
                pending(answer)
                controller.clear()
            },
            onCancel = {
                controller.clear()
            },
            onRefresh = {
                scope.launch {
                    // A failed refresh returns null and keeps the current challenge on screen; a
                    // new challenge has a new id, which resets the remembered drag position or
                    // typed text.
                    viewModel.fetchCaptcha()?.let { challenge = it }
                }
            },
        )
    }
}

@androidx.compose.runtime.Composable
private fun NativeCaptchaDialog(
    challenge: CaptchaChallenge,
    onSolve: (CaptchaAnswer) -> Unit,
    onCancel: () -> Unit,
    onRefresh: () -> Unit,
) {
    val t = LocalTokens.current

    // Dismissing the dialog from outside goes through the same cancel path as the cancel label.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(t.bg)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("安全验证", color = t.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "换一张",
                    color = t.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onRefresh() },
                )
            }
            // Only the exact type "char" selects the character puzzle; every other value, unknown
            // ones included, falls through to the slider.
            when (challenge.type) {
                "char" -> CharCaptcha(challenge, onSolve)
                else -> SlideCaptcha(challenge, onSolve)
            }
            Text("取消", color = t.text3, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onCancel() })
        }
    }
}

@androidx.compose.runtime.Composable
private fun SlideCaptcha(challenge: CaptchaChallenge, onSolve: (CaptchaAnswer) -> Unit) {
    val t = LocalTokens.current
    val density = LocalDensity.current
    val handleSize = 46.dp
    Text("拖动滑块对齐缺口完成验证", color = t.text2, fontSize = 13.sp)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(handleSize)
            .clip(RoundedCornerShape(12.dp))
            .background(t.surface3),
    ) {
        // The receiver is the BoxWithConstraints scope, so maxWidth.maxWidth is the measured track
        // width.
        val maxWidth = this
        val handlePx = with(density) { handleSize.toPx() }
        // The drag range is the track width minus one handle, floored at 1 px so the later
        // division cannot be by zero. Example: a 900 px track with a 138 px handle gives 762 px.
        val maxDragPx = (with(density) { maxWidth.maxWidth.toPx() } - handlePx).coerceAtLeast(1f)
        var dragX by remember(challenge.id) { mutableFloatStateOf(0f) }
        // The target is a percentage of the drag range, so with 762 px and a target of 50 the
        // notch sits at 381 px.
        val gapX = challenge.target.toFloat() / 100f * maxDragPx

        // target notch
        Box(
            Modifier
                .offset { IntOffset((gapX).toInt(), 0) }
                .size(handleSize)
                .clip(RoundedCornerShape(12.dp))
                .border(2.dp, t.accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
        )
        // Each drag delta is clamped so the handle stays inside the track, from 0 to maxDragPx.
        val state = rememberDraggableState { delta ->
            dragX = (dragX + delta).coerceIn(0f, maxDragPx)
        }
        // When the drag stops, the position is sent back as a percentage of the range, and the
        // handle then snaps back to 0 so another try starts fresh. Example: 381 of 762 px sends
        // "50.0".
        Box(
            Modifier
                .offset { IntOffset(dragX.toInt(), 0) }
                .size(handleSize)
                .clip(RoundedCornerShape(12.dp))
                .background(t.accent)
                .draggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        onSolve(CaptchaAnswer("slider", challenge.id, ((dragX / maxDragPx) * 100f).toString()))
                        dragX = 0f
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon("chevron-right", size = 22, tint = Color.White)
        }
    }
}

@androidx.compose.runtime.Composable
private fun CharCaptcha(challenge: CaptchaChallenge, onSolve: (CaptchaAnswer) -> Unit) {
    val t = LocalTokens.current
    // Keyed on the challenge id, so a refreshed challenge starts with an empty field.
    var input by remember(challenge.id) { mutableStateOf("") }
    Text("请输入下图字符（不区分大小写）", color = t.text2, fontSize = 13.sp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(t.surface3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        challenge.text.forEachIndexed { i, ch ->
            val rot = remember(challenge.id, i) { Random(challenge.id.hashCode() + i).nextInt(40) - 20 }
            Text(
                ch.toString(),
                color = listOf(t.accent, t.text, t.accent2, t.text2)[i % 4],
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .rotate(rot.toFloat()),
            )
        }
    }
    BasicTextField(
        value = input,
        onValueChange = { input = it.filter { c -> c.isLetterOrDigit() }.take(challenge.text.length).uppercase() },
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(t.surface)
            .border(1.dp, t.border2, RoundedCornerShape(12.dp))
            .wrapContentHeight(Alignment.CenterVertically),
        textStyle = TextStyle(color = t.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        cursorBrush = SolidColor(t.accent),
    )
    // The filter in onValueChange stops input from growing longer than the challenge, so equal
    // length means the field is full.
    val enabled = input.length == challenge.text.length
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) t.accent else t.surface3)
            .clickable(enabled = enabled) {
                // The answer is sent as typed, already uppercased, and the clear that follows in
                // the host closes the dialog.
                onSolve(CaptchaAnswer("char", challenge.id, input))
            },
        contentAlignment = Alignment.Center,
    ) {
        Text("确认", color = if (enabled) Color.White else t.text3, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
