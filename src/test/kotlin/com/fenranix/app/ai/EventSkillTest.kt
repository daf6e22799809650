package com.fenranix.app.ai

import com.fenranix.app.data.model.EventItem
import org.junit.Assert.assertEquals
import org.junit.Test

class EventSkillTest {
    @Test fun parsesOneCreateAndOneDeleteFromTheFence() {
        val reply = """
            好的，已为你准备好：
            ```fusion-event
            {"op":"create","title":"高数期中考试","type":"考试","time":"2025-11-10 09:00","location":"主楼A101"}
            {"op":"delete","match":"英语角"}
            ```
        """.trimIndent()
        assertEquals(
            listOf(
                EventAction.Create(
                    title = "高数期中考试", eventType = "exam", time = "2025-11-10 09:00",
                    location = "主楼A101", teacher = "", seat = "", memo = "",
                ),
                EventAction.Delete(match = "英语角", id = ""),
            ),
            EventSkill.parseActions(reply),
        )
    }

    @Test fun malformedLinesGiveNoAction() {
        val broken = "好的\n```fusion-event\n{\"op\":\"create\",\"title\":\"组会\",\n```"
        assertEquals(emptyList<EventAction>(), EventSkill.parseActions(broken))
        // 坏行不影响同一块里的好行
        val mixed = "```fusion-event\n{\"op\":\"create\",\"title\":\n{\"op\":\"delete\",\"id\":\"e1\"}\n```"
        assertEquals(listOf(EventAction.Delete(match = "", id = "e1")), EventSkill.parseActions(mixed))
    }

    @Test fun deleteByNameSkipsAnEventWithABlankTitle() {
        val events = listOf(EventItem("e0", "memo", ""), EventItem("e1", "exam", "高数期中考试"))
        assertEquals("e1", EventSkill.resolveDelete(EventAction.Delete(match = "高数", id = ""), events)?.id)
    }
}
