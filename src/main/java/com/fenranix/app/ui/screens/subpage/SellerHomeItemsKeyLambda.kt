package com.fenranix.app.ui.screens.subpage

/**
 * seller-home 列表的 key 块：按下标取出元素后交给 key 计算
 */
class SellerHomeItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
