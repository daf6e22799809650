/*
 * Redeems the trimmed code through the view model, shows the returned message and status, and
 * closes the subpage only when redemption succeeds.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.MutableState
import com.fenranix.app.ui.state.AppViewModel

internal suspend fun redeemUpgradeCode(
    viewModel: AppViewModel,
    code: MutableState<String>,
    feedback: MutableState<String>,
    ok: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    val result = viewModel.redeemCode(code.value.trim())
    feedback.value = result.message
    ok.value = result.ok
    // Loading is cleared whatever the outcome, before the optional pop.
    loading.value = false
    if (result.ok) {
        viewModel.popSub()
    }
}
