/*
 * Defines one shared lazy-item content lambda, a 6 dp vertical spacer, so every use passes the
 * same instance.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }
