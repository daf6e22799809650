/*
 * Keeps two composable lambdas that show the notes placeholder, one as a lazy list item and one as
 * a lazy grid item. Each is stored once as an object field, so the same instance is reused. Each
 * lambda either skips to the end of its group or calls NotesEmpty, wrapping the call in trace
 * events while tracing is on.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Shared composable lambdas that show the empty notes placeholder in a list and in a grid.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$NotesScreenKt` {
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1416440094, false, { _: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C100@4861L12:NotesScreen.kt#ew2wm6")
    // With 0x11 as the mask, a value of 16 and a skipping composer lets earlier output stand
    // instead of composing again.
    if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      // Start and end both check the same flag, so each trace event opened here is closed after
      // NotesEmpty.
      if (isTraceInProgress()) {
        traceEventStart(1416440094, `$changed`, -1,
            "com.fenranix.app.ui.screens.notes.ComposableSingletons\$NotesScreenKt.lambda-1.<anonymous> (NotesScreen.kt:100)")
      }
      // A flag value of 0 gives NotesEmpty no change information.
      NotesEmpty(`$composer`, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The grid version has the same body, but its own key keeps it separate from the list lambda.
   */
  internal val lambda_2: Function3<LazyGridItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1132982815, false, { _: LazyGridItemScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C115@5799L12:NotesScreen.kt#ew2wm6")
    if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1132982815, `$changed`, -1,
            "com.fenranix.app.ui.screens.notes.ComposableSingletons\$NotesScreenKt.lambda-2.<anonymous> (NotesScreen.kt:115)")
      }
      NotesEmpty(`$composer`, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<LazyGridItemScope, Composer, Int, Unit>
}
