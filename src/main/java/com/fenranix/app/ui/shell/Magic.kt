package com.fenranix.app.ui.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.components.iconFor

/** 引导卡片的配色：蓝紫渐变与白底上的三级墨色。 */
object MagicColors {
    val Blue = Color(0xFF4F6BFF)
    val VioletLight = Color(0xFF9B7BFF)
    val Ink = Color(0xFF161B26)
    val InkSub = Color(0xFF5A6275)
    val InkHint = Color(0xFF98A0B3)
}

object MagicShapes {
    val circle = CircleShape
    val pill = RoundedCornerShape(50)
}

object MagicIcons {
    val Sparkle: ImageVector = Icons.Filled.AutoAwesome
}

/** AppIcon 的图标名 → 矢量图；名字未收录时用 [fallback]。 */
fun iconByName(name: String, fallback: ImageVector): ImageVector =
    iconFor(name).takeIf { it != iconFor("") } ?: fallback

/** 白底圆角卡片，内容居中排列。 */
@Composable
fun MagicCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Column(
        Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .shadow(18.dp, RoundedCornerShape(26.dp))
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** 无水波纹的点按：按下时缩到 [pressedScale]，松手触发 [onClick]。 */
fun Modifier.softPress(pressedScale: Float = 0.95f, onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, label = "softPress")
    scale(scale).clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
