/*
 * Shared Compose building blocks for settings-style subpages: a scrolling padded body, section
 * headers, rounded bordered panels, a button, navigation and switch rows, status dots, pills and a
 * compact number formatter. Each composable reads colours from LocalTokens and Brand at
 * composition. Screens nest them as BodyPad holding SubSection headers and Panels, with each Panel
 * holding NavRow or ToggleRow rows. The isLast flag on a row drops the divider under the final row
 * of a panel. ToggleRow keeps its own remembered state and hands drawing to ToggleRowBound, whose
 * value the caller controls.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

// =============================================================================
// Shared subpage atoms
// =============================================================================

@Composable
fun BodyPad(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolling content. The larger 36dp
    // bottom inset leaves room below the last item when scrolled to the end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Header text sits on the left, and SpaceBetween pushes the optional right content to the far
 * edge. With right null, only the text is drawn.
 */
@Composable
fun SubSection(text: String, right: (@Composable () -> Unit)? = null) {
    val t = LocalTokens.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 6.dp, end = 6.dp, top = 20.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = t.text3
        )
        right?.invoke()
    }
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    val t = LocalTokens.current
    // Clip comes before background so the surface fill gets rounded corners. The border uses the
    // same 18dp shape so its outline matches the clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun PrimaryBtn(
    label: String, icon: String? = null,
    color: Color? = null, danger: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val t = LocalTokens.current
    // The caller's modifier is applied first, so its size or weight acts outside the clip and
    // inner padding. Clickable follows clip so the ripple stays rounded, and padding follows
    // clickable so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                when {
                    danger -> t.surface3
                    color != null -> color
                    else -> t.accent
                }
            )
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            AppIcon(icon, fill = if (danger) t.text else Color.White, size = 17)
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = if (danger) t.text else Color.White
        )
    }
}

@Composable
fun NavRow(
    icon: String? = null, iconColor: Color? = null,
    title: String, subtitle: String? = null,
    value: String? = null, isLast: Boolean = false,
    danger: Boolean = false, onClick: (() -> Unit)? = null
) {
    val t = LocalTokens.current
    Column {
        // Clickable is added only when onClick is given, so rows without a handler get no ripple
        // or tap handling.
        Row(
            modifier = (if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                // Danger overrides any iconColor and fills the icon tile with Brand.danger.
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (danger) Brand.danger else (iconColor ?: t.accent)),
                    contentAlignment = Alignment.Center
                ) { AppIcon(icon, fill = Color.White, size = 17) }
            }
            // weight(1f) lets the title column take all leftover width, which pushes the value and
            // chevron against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
                    color = if (danger) Brand.danger else t.text)
                if (subtitle != null)
                    Text(subtitle, fontSize = 12.sp, color = t.text2)
            }
            if (value != null) {
                Text(value, fontSize = 13.sp, color = t.text3)
                Spacer(Modifier.width(3.dp))
            }
            // The chevron marks navigable rows only; danger rows omit it even when clickable.
            if (onClick != null && !danger)
                AppIcon("chevron-right", fill = t.text3, size = 17)
        }
        if (!isLast)
            // The 60dp inset equals 15dp row padding plus the 32dp icon tile plus the 13dp
            // spacing, so the divider starts under the title column.
            Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(t.border))
    }
}

/**
 * This row is controlled by its caller. The Switch shows whatever checked is passed, so a tap
 * appears only after the caller stores the new value from onCheckedChange.
 */
@Composable
fun ToggleRowBound(
    checked: Boolean, onCheckedChange: (Boolean) -> Unit,
    icon: String? = null, iconColor: Color? = null,
    title: String, subtitle: String? = null,
    enabled: Boolean = true,
    isLast: Boolean = false
) {
    val t = LocalTokens.current
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                        .background(iconColor ?: t.accent),
                    contentAlignment = Alignment.Center
                ) { AppIcon(icon, fill = Color.White, size = 17) }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, color = t.text)
                if (subtitle != null)
                    Text(subtitle, fontSize = 12.sp, color = t.text2)
            }
            // Only the Switch toggles; the row around it has no click handler. With enabled=false,
            // taps on the Switch itself are ignored as well.
            Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        }
        if (!isLast)
            Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(t.border))
    }
}

@Composable
fun ToggleRow(
    icon: String? = null, iconColor: Color? = null,
    title: String, subtitle: String? = null,
    initialChecked: Boolean = false, isLast: Boolean = false
) {
    // remember has no key, so initialChecked is read only on first composition; later changes to
    // it are ignored until the row leaves and re-enters composition.
    var checked by remember { mutableStateOf(initialChecked) }
    // enabled is not passed, so it keeps its default of true. isLast is named because its
    // parameter position differs from ToggleRowBound's.
    ToggleRowBound(checked, { checked = it },
        icon, iconColor, title, subtitle, isLast = isLast)
}

@Composable
fun StatusDot(status: String) {
    // Unrecognised status strings fall back to the same colour as inactive and disabled.
    val color = when (status) {
        "active", "connected", "enabled" -> Brand.success
        "pending", "update" -> Brand.warn
        "disconnected", "suspended" -> Brand.danger
        "inactive", "disabled" -> Color(0xFF9CA2AE)
        else -> Color(0xFF9CA2AE)
    }
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

@Composable
fun AdminPill(text: String, tone: String = "neutral") {
    val t = LocalTokens.current
    // Tinted tones use the brand colour at 14–16% alpha behind full-strength text. Any unknown
    // tone falls back to neutral.
    val (bg, fg) = when (tone) {
        "accent" -> t.accentSoft to t.accentInk
        "orange" -> Brand.warn.copy(alpha = 0.16f) to Brand.warn
        "red"    -> Brand.danger.copy(alpha = 0.14f) to Brand.danger
        "green"  -> Brand.success.copy(alpha = 0.14f) to Brand.success
        else     -> t.surface3 to t.text2
    }
    // RoundedCornerShape(50) is a percentage, so the ends are fully rounded whatever the text
    // width.
    Text(
        text = text,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = fg,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp)
    )
}

/**
 * Values below 1000, including all negatives, print as plain integers; for example, -5000 gives
 * "-5000".
 */
fun formatK(n: Int): String = when {
    // At 10000 and above, the value is truncated, not rounded: 12999 becomes 12.999, then "12k".
    n >= 10000 -> "${(n / 1000.0).toInt()}k"
    // The value is rounded to one decimal using the default locale, so the separator may be a
    // comma. For example, 1234 gives "1.2k", and 9999 gives "10.0k".
    n >= 1000  -> "%.1fk".format(n / 1000.0)
    else       -> "$n"
}
