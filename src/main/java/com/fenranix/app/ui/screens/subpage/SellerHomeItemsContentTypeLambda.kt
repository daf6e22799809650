package com.fenranix.app.ui.screens.subpage

/**
 * seller-home 列表的 contentType 块：按下标取出元素后交给 contentType 计算
 */
class SellerHomeItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * This uses the same index lookup as the key block, and the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
