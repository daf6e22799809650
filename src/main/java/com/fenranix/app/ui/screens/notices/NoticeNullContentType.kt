package com.fenranix.app.ui.screens.notices

/** LazyColumn `items` 的默认 contentType 取 null，所有 item 视为同一类型。 */
object NoticeNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one reuse type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
