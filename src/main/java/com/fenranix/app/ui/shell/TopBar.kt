/*
 * Draws the top row of the app shell: a circular gradient button that opens the AI view, a
 * collapsed island that fills the spare width, and the user's avatar that opens the profile.
 * TopBar only lays these out and passes its callbacks on, so every tap is handled by the caller.
 * The island gets the entries and active school, and the avatar gets the effective tier and view
 * model.
 */
package com.fenranix.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.School
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

@Composable
fun TopBar(
    entries: List<IslandEntry>, activeSchool: School, effectiveTier: MembershipTier, avatarUri: String,
    avatarInitial: String, viewModel: AppViewModel,
    onOpenAi: () -> Unit, onOpenProfile: () -> Unit, onOpenIsland: () -> Unit,
    onToggleMediaPlay: () -> Unit,
    onOpenEvent: (EventItem) -> Unit,
) {
    // Theme tokens supply the accent pair for the button's shadow and gradient and the icon
    // colour.
    val tokens = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // AI trigger
        Box(
            Modifier.size(46.dp).shadow(6.dp, CircleShape, ambientColor = tokens.accent, spotColor = tokens.accent)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(tokens.accent, tokens.accent2)))
                .clickable(onClick = onOpenAi),
            contentAlignment = Alignment.Center,
        ) { AppIcon("sparkle", color = tokens.onAccent, size = 23) }

        // Collapsed Dynamic Island
        Box(Modifier.weight(1f).height(46.dp), contentAlignment = Alignment.TopStart) {
            // Because of weight(1f), the island gets what is left after the two 46dp items, two
            // 9dp gaps and 28dp of side padding; on a 360dp row that is 360 - 28 - 92 - 18 =
            // 222dp.
            CollapsedIsland(entries, activeSchool, onOpenIsland, onToggleMediaPlay, onOpenEvent)
        }

        // The avatar uses the same 46dp size as the other two items, so all three line up in the
        // row.
        UserAvatar(avatarUri, avatarInitial, 46, tier = effectiveTier, model = viewModel, onClick = onOpenProfile)
    }
}

@Composable
fun AvatarRing(size: Int, tier: MembershipTier, initial: String, onClick: () -> Unit) {
    // Unlike TopBar's avatar, this call passes no view model and a blank image string.
    UserAvatar("", initial, size, tier = tier, onClick = onClick)
}
