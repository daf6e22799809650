/*
 * Renders a snapping vertical list of labelled rows in a fixed-height box, with a rounded band
 * behind the middle row. The row nearest the viewport center is worked out from the list layout.
 * That row sets each row's fade, shrink and text style, and it is the value sent back to the
 * caller. A new selectedIndex from the caller scrolls the list to that row, and each time
 * scrolling stops the centered row is passed to the callback.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.LocalTokens
import kotlin.math.abs

/**
 * Uniform wheel picker — a centered-row snapping list.
 * Every item is identical; only the centered row is emphasized (alpha + scale by distance
 * from the viewport center).
 */
@Composable
fun WheelPicker(
    itemCount: Int,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    label: (Int) -> String,
    visibleItemCount: Int = 5,
    itemHeight: Dp = 38.dp,
) {
    val tokens = LocalTokens.current
    // Clamped to 0 so coerceIn(0, last) never gets a negative upper bound when itemCount is 0. Read
    // through a state, so the centered index below follows a changed itemCount; the commit below
    // likewise calls the latest onSelectedIndexChange.
    val last by rememberUpdatedState((itemCount - 1).coerceAtLeast(0))
    val currentOnSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    // The top padding is as tall as the rows above the center, so making the chosen row the first
    // visible item puts it in the band. This start position applies only on first composition.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, last))
    val fling = rememberSnapFlingBehavior(listState)

    // Derived: the item nearest the viewport center = the one being emphasized.
    val centered by remember {
        // Recomputed only when the layout info it reads changes, so readers recompose only when
        // the centered index actually moves.
        derivedStateOf {
            val info = listState.layoutInfo
            val items = info.visibleItemsInfo
            if (items.isEmpty()) return@derivedStateOf selectedIndex.coerceIn(0, last)
            val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2f
            // The non-null assertion holds because the empty case returned above. Distance is
            // measured from each row's midpoint to the viewport's midpoint.
            items.minByOrNull { abs((it.offset + it.size / 2f) - viewportCenter) }!!.index.coerceIn(0, last)
        }
    }

    // External selectedIndex changed → scroll there.
    LaunchedEffect(selectedIndex) {
        val target = selectedIndex.coerceIn(0, last)
        // Skipped when the list already shows the target, so a caller echoing back the committed
        // value does not start another animation.
        if (target != centered) listState.animateScrollToItem(target)
    }
    // Scrolling settled → commit the centered value to the caller.
    LaunchedEffect(Unit) {
        // The flow emits its first value when collection starts and then on each change. The
        // callback therefore runs once on launch and after every fling or programmatic scroll
        // settles.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (!scrolling) currentOnSelectedIndexChange(centered)
        }
    }

    Box(
        modifier = modifier.height(itemHeight * visibleItemCount),
        contentAlignment = Alignment.Center,
    ) {
        // Center selection band.
        Box(
            Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .clip(RoundedCornerShape(10.dp))
                .background(tokens.surface3.copy(alpha = 0.6f))
        )
        // With visibleItemCount 5 and 38dp rows, the box is 190dp and the integer division gives 2
        // rows (76dp) of padding each side. This lets the first and last rows reach the center.
        LazyColumn(
            state = listState,
            flingBehavior = fling,
            contentPadding = PaddingValues(vertical = itemHeight * (visibleItemCount / 2)),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keys are the indices themselves, so each row keeps its remembered label unless its
            // index or the label function changes.
            items(itemCount, key = { it }) { i ->
                val text = remember(i, label) { label(i) }
                Box(
                    modifier = Modifier
                        .height(itemHeight)
                        .fillMaxWidth()
                        .graphicsLayer {
                            val dist = abs(i - centered).toFloat()
                            // Worked values: distance 1 gives alpha 0.78, and distance 2 gives
                            // 0.56. From distance 4 on, alpha is held at the 0.25 floor.
                            alpha = (1f - 0.22f * dist).coerceIn(0.25f, 1f)
                            // Scale drops 0.08 per row: 0.92 at distance 1, then 0.84, down to the
                            // 0.7 floor from distance 4 (0.68 clamped).
                            val s = (1f - 0.08f * dist).coerceIn(0.7f, 1f)
                            scaleX = s; scaleY = s
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text,
                        color = if (i == centered) tokens.text else tokens.text2,
                        fontSize = 22.sp,
                        fontWeight = if (i == centered) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
