/*
 * Reloads events through the view model, raising the refreshing flag while the reload suspends.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.runtime.MutableState
import com.fenranix.app.ui.state.AppViewModel

suspend fun reloadEvents(viewModel: AppViewModel, refreshing: MutableState<Boolean>) {
                      refreshing.value = true
                      viewModel.reloadEventsNow()
                      // Cleared only after reloadEventsNow returns.
                      refreshing.value = false
                    }
