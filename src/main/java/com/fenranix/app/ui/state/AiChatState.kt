/*
 * Immutable state of the chat screen: the transcript, a streaming flag, the conversation id and
 * the thinking toggle.
 */
package com.fenranix.app.ui.state

data class AiChatState(
    val messages: List<AiChatMessageUi> = listOf(
        AiChatMessageUi("ai", "我是 Fusion AI。我能看到你的课表、待办和资料 — 今晚的《数据结构》实验报告四还差结论部分，要现在一起收尾吗？")
    ),
    val streaming: Boolean = false,
    val conversationId: String = "",
    /** AI 思考模式开关 */
    val thinkingEnabled: Boolean = false,
)
