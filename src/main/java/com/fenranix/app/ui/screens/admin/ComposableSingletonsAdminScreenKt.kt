package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds the header lambda in one object, so every use shares the same instance.
 */
object `ComposableSingletons$AdminScreenKt` {
    /**
     * Section header shown above the platform settings items.
     */
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = {
        AdminGroupTitle("平台配置")
    }
}
