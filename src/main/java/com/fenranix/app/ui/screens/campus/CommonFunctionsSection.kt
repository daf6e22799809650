/*
 * Draws the campus grid of common functions inside a lazy list item, using the tile list from the
 * app state. The tiles are split into rows of four, and each tile is an icon box above a label.
 * Each tile id is checked against the school's feature flags. A supported tile is opaque, tinted
 * and opens a sub-screen through the view model. An unsupported tile is dimmed, grey and cannot be
 * clicked.
 */
package com.fenranix.app.ui.screens.campus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun LazyItemScope.CommonFunctionsSection(
    tokens: ThemeTokens,
    state: State<AppState>,
    features: SchoolFeatures,
    model: AppViewModel,
) {
    Text("常用功能", color = tokens.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(10.dp))
    // Reading state.value during composition makes this section recompose whenever the tile list
    // changes.
    val tiles = state.value.data.campusTiles
    // Ten tiles give rows of 4, 4 and 2, and the two missing slots in the last row are filled with
    // empty boxes.
    val rows = tiles.chunked(4)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { t ->
                    val supported = features.byId(t.id)
                    // Any id not listed, including an unknown one, maps to the campus-card route.
                    val route = when (t.id) {
                        "class" -> "campus-class"
                        "score" -> "campus-score"
                        "lib" -> "campus-lib"
                        "net" -> "campus-net"
                        "meal" -> "campus-meal"
                        "map" -> "campus-map"
                        "print" -> "campus-print"
                        else -> "campus-card"
                    }
                    // Keyed on model, route and tile, so the lambda is rebuilt only when one of
                    // them changes; pushSub receives the route plus the tile label.
                    val onTileClick = remember(model, route, t) { { model.pushSub(route, t.label) } }
                    // 不可用的功能半透明显示且不可点击
                    val tileAlpha = if (supported) 1f else 0.5f
                    // weight(1f) gives every slot an equal share of the row width left after the
                    // 12dp gaps.
                    Column(
                        Modifier.weight(1f).alpha(tileAlpha).clickable(enabled = supported, onClick = onTileClick),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A supported tile gets a background of its own tint at 11% opacity; an
                        // unsupported one gets the theme's surface3 color.
                        Box(
                            Modifier.size(54.dp).clip(RoundedCornerShape(17.dp))
                                .background(if (supported) t.tint.copy(0.11f) else tokens.surface3),
                            contentAlignment = Alignment.Center
                        ) { AppIcon(t.iconName, tint = if (supported) t.tint else tokens.text3, size = 25) }
                        Text(t.label, color = if (supported) tokens.text2 else tokens.text3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // 不足 4 个时用空位补齐，保持列宽一致
                repeat(4 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}
