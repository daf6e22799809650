/*
 * Renders the admin membership page: the tier list from the view model state, then a permission
 * matrix with one row per entry of AdminData.tierPerms and one column per tier, then the
 * activation-code section. Because the tier list is collected as state, adding, removing or
 * editing a tier redraws both the tier rows and the matrix columns.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.AdminData
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.LocalTokens

@Composable
fun AdminMembershipSub(
    viewModel: AppViewModel,
    onOpen: (String, String, String) -> Unit,
) {
    val t = LocalTokens.current
    // Collected as Compose state, so the page recomposes whenever the view model publishes new
    // data.
    val state by viewModel.state.collectAsState()
    val tiers = state.data.adminTiers
    BodyPad {
        AdminTierRows(tiers, onOpen)
        SubSection("功能权限")
        Panel {
            AdminData.tierPerms.forEachIndexed { i, perm ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        perm.label,
                        modifier = Modifier.weight(1f),
                        color = t.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // There is one cell per tier, in list order. With three tiers the label gets
                    // 1/(1+3×0.7) ≈ 32% of the row width, and each cell gets about 23%.
                    tiers.forEach { tier ->
                        Box(
                            modifier = Modifier.weight(0.7f),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Comparing with true treats a missing key or a null value as not
                            // granted, so a tier with no entry for this permission shows the dot.
                            if (tier.perms[perm.key] == true) {
                                AppIcon(name = "check", color = tier.color, size = 18.dp)
                            } else {
                                // A neutral dot marks an ungranted permission, so the cell is not
                                // left empty.
                                Box(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(t.surface3),
                                )
                            }
                        }
                    }
                }
                // Divider between permission rows, omitted after the last one
                if (i != AdminData.tierPerms.lastIndex) {
                    // A 1dp rule, inset 14dp so it starts in line with the row's horizontal
                    // padding.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 14.dp)
                            .height(1.dp)
                            .background(t.border),
                    )
                }
            }
        }
        AdminActivationCodes(viewModel)
    }
}
