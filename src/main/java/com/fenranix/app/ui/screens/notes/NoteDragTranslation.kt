/*
 * Sets a note's layer translationY to the drag offset if dragging was true at construction, and to
 * 0 otherwise.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class NoteDragTranslation(
    private val dragging: Boolean,
    private val dragOffset: MutableState<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (dragging) dragOffset.value else 0f
    }
}
