package com.fenranix.app.ui.screens.subpage

/**
 * items 的默认 contentType：无捕获的单例，始终返回 null。
 */
object SellerHomeItemsNullLambda : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
