/*
 * Consumes every pointer change in an endless loop, so layers underneath never receive the touch.
 */
package com.fenranix.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** 吞掉落在此元素上的全部触摸，使其下方的界面收不到。 */
fun Modifier.blockTouchPassthrough(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}
