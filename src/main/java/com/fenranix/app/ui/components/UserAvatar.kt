/*
 * Draws a round profile picture that decides whether the avatar string is remote, an existing
 * local file, or neither. It then shows a RemoteImage, a decoded local bitmap, or the
 * InitialCircle fallback, tried in that order. The optional ring comes from filling the clipped
 * outer circle with a gradient and padding the content inward, so the gradient shows only as a
 * border.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import java.io.File

/**
 * Aynı kaynağı (yerel dosya / http / /api) her yerde tutarlı çözen profil fotoğrafı.
 * [tier] verilirse renkli halka (gradyanlı dış çerçeve) çizer.
 */
@Composable
fun UserAvatar(
    avatar: String,
    initial: String,
    size: Int,
    modifier: Modifier = Modifier,
    tier: MembershipTier? = null,
    model: AppViewModel? = null,
    placeholderColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    val remote = avatar.startsWith("http") || avatar.startsWith("/api/")
    // A path (or the file:// form that importAvatar stores) is used only if it is not remote, not
    // blank and the file exists; otherwise the initial is shown.
    val file = avatar.takeIf { !remote && it.isNotBlank() }?.let { File(it.removePrefix("file://")).takeIf { f -> f.exists() } }

    // PRO uses a fixed three-colour gradient and PLUS uses the theme accents; any other tier, or
    // null, gives no ring.
    val ringBrush: Brush? = when (tier) {
        MembershipTier.PRO -> Brush.linearGradient(
            listOf(Color(0xFFF0922E), Color(0xFFFF5A4D), Color(0xFFB257F0))
        )
        MembershipTier.PLUS -> {
            val t = LocalTokens.current
            Brush.linearGradient(listOf(t.accent, t.accent2))
        }
        else -> null
    }
    // Padding is applied after the background, so the gradient fills the whole circle and the
    // picture is inset; at size 40 the picture is 35dp across.
    val ring = if (ringBrush != null) 2.5.dp else 0.dp
    val base = modifier.size(size.dp).clip(CircleShape)
        .let { if (ringBrush != null) it.background(ringBrush) else it }
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }

    Box(
        modifier = base.padding(ring),
        contentAlignment = Alignment.Center,
    ) {
        val inner = Modifier.fillMaxSize().clip(CircleShape)
        when {
            // A remote avatar without a model falls to the initial, because file is always null
            // for remote strings.
            remote && model != null -> RemoteImage(avatar, model, inner, ContentScale.Crop, placeholderColor ?: LocalTokens.current.text3)
            file != null -> {
                // InitialCircle also shows while rememberLocalBitmap yields null.
                val bmp = rememberLocalBitmap(file).value
                if (bmp != null) Image(bitmap = bmp, contentDescription = null,
                    contentScale = ContentScale.Crop, modifier = inner)
                else InitialCircle(initial, size, placeholderColor, inner)
            }
            else -> InitialCircle(initial, size, placeholderColor, inner)
        }
    }
}

@Composable
private fun InitialCircle(initial: String, size: Int, color: Color?, modifier: Modifier) {
    // A given colour is used as an 18% tint behind text in that full colour; without one, a grey
    // gradient is drawn behind white text.
    val bg = color?.let { modifier.background(it.copy(alpha = 0.18f)) }
        ?: modifier.background(Brush.linearGradient(listOf(Color(0xFFC9CEDA), Color(0xFF9AA2B2))))
    Box(modifier = bg, contentAlignment = Alignment.Center) {
        // Letter size scales with the avatar: size 40 gives 16.8sp.
        Text(initial, color = color ?: Color.White, fontSize = (size * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}
