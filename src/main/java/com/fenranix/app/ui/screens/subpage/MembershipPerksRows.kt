/*
 * Emits one `NavRow` per active paid tier. Each row's subtitle shows the expiry stored in the
 * profile for that tier, formatted with the supplied date format, or "永久" when that expiry is not
 * positive.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.ui.theme.ThemeTokens

import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun ColumnScope.MembershipPerksRows(
    activePaidTiers: List<AdminTier>,
    profile: UserProfile,
    format: SimpleDateFormat,
    tokens: ThemeTokens,
) {
    // Only the final tier gets `isLast`; for example, three tiers mark only i = 2. An empty list
    // emits nothing.
    activePaidTiers.forEachIndexed { i, tier ->
        val until = profile.tierExpiryFor(tier.id)
        // An expiry of zero or below is shown as permanent instead of being formatted as a date.
        NavRow(
            icon = "crown",
            iconColor = tokens.accent,
            title = tier.name,
            subtitle = "到期 ${if (until > 0L) format.format(Date(until)) else "永久"}",
            isLast = i == activePaidTiers.lastIndex,
        )
    }
}
