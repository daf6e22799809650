/*
 * Renders a padded column with one input for a raw cookie string and a small grey hint below it.
 * The text lives in a MutableState owned by the caller, and each edit is written straight back to
 * it, so the caller always reads the latest pasted value.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.theme.ThemeTokens

internal class CampusCookieField(private val cookieDelegate: MutableState<String>, private val tokens: ThemeTokens) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The label shows the expected semicolon-separated name=value format, and mono is
            // passed explicitly as false.
            CredField("粘贴教务 Cookie（如 k1=v1; k2=v2）", cookieDelegate.value, mono = false) { cookieDelegate.value = it }
            Spacer(Modifier.height(6.dp))
            Text("登录困难（验证码/RSA）时，可在浏览器登录教务系统后，从开发者工具复制请求的 Cookie 串（或 Set-Cookie）粘贴到此——同步课表/成绩/考试时将直接命中已登录会话，无需再登录。",
                color = tokens.text3, fontSize = 11.sp)
        }
    }
}
