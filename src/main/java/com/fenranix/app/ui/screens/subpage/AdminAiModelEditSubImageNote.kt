/*
 * Returns a composable slot for a ColumnScope that draws a padded row with an image icon next to a
 * short note on how image models are triggered and configured. Both colors come from the passed
 * ThemeTokens, so the caller's theme decides the palette.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

// Note explaining how image models are triggered and configured.
internal fun adminAiModelEditSubImageNote(tokens: ThemeTokens): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because the row aligns children to the top, the icon stays level with the note's first
        // line when the text wraps.
        AppIcon("image", tint = tokens.accentInk, size = 18)
        // The two literals join into one string, so the note wraps as a single paragraph; 17.sp
        // line height over a 12.5.sp font gives about 1.36× spacing.
        Text(
            "图片模型：用户在对话里说「画…/生成图片…」即触发，服务端转 OpenAI /v1/images/generations。" +
                "端点/密钥在 console 配置（AI_IMAGE_URL / AI_UPSTREAM_*）；在「会员段」编辑里勾选各档可用性。",
            color = tokens.text2, fontSize = 12.5.sp, lineHeight = 17.sp,
        )
    }
}
