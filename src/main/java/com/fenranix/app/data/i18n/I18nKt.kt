@file:JvmName("I18nKt")

package com.fenranix.app.data.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Strings for the current composition; defaults to empty packs. */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf { Strings() }
