/*
 * Renders a fixed list of six library-name and role pairs as rows inside a caller's column, with a
 * thin divider between neighbouring rows. The class is a composable function object, so a caller
 * can pass an instance wherever a ColumnScope content lambda is expected. All colours come from
 * the supplied ThemeTokens.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.theme.ThemeTokens

internal class CreditSubContent(
    private val tokens: ThemeTokens,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Pairs are drawn in list order, and the index decides divider placement: six entries give
        // five dividers, with none above the first row.
        listOf(
            "Kotlin 2.0.21" to "语言",
            "Jetpack Compose" to "UI 框架",
            "Ktor 2.3.12" to "服务端框架",
            "Room 2.6.1" to "本地数据库",
            "LiteRT (TFLite)" to "端侧 AI",
            "Media3 / ExoPlayer" to "媒体播放",
        ).forEachIndexed { i, (n, role) ->
            // Divider between rows, inset from the start edge
            if (i > 0) Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .height(1.dp)
                    .background(tokens.border)
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name take all leftover width, which pushes the role to the
                // row's end even though the arrangement is Start.
                Text(
                    n,
                    Modifier.weight(1f),
                    color = tokens.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(role, color = tokens.text2, fontSize = 12.sp)
            }
        }
    }
}
