package com.fenranix.app.ui.screens.ai

import kotlin.jvm.functions.Function1

/** Default per-item content type: none. */
object NullItemLambda : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
