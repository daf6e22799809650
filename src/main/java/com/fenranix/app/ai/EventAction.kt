package com.fenranix.app.ai

/** AI 想对事件进行的操作。 */
sealed interface EventAction {
    /** AI 提议新建的事件。 */
    data class Create(
        val title: String,
        val eventType: String,
        val time: String,
        val location: String,
        val teacher: String,
        val seat: String,
        val memo: String,
    ) : EventAction

    /** AI 提议删除的事件：[match] 为待删事件的标题文本，[id] 为其 key。 */
    data class Delete(val match: String, val id: String) : EventAction
}
