package com.fenranix.app.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class NoteMarkdownTest {
    @Test fun togglesTheNthTodoInTheSyntaxTheUserWrote() {
        val md = "# 周计划\n- [ ] 交作业 @2026-12-20\nTODO 复习\r\n- [x] 买书"
        assertEquals(listOf("交作业", "复习", "买书"), parseTodos(md).map { it.text })
        assertEquals("2026-12-20", parseTodos(md)[0].time)

        val once = toggleTodo(md, 0)
        // Every line of the result ends in \r\n, the ending the input used once.
        assertEquals("# 周计划\r\n- [x] 交作业 @2026-12-20\r\nTODO 复习\r\n- [x] 买书", once)
        assertEquals(listOf(true, false, true), parseTodos(once).map { it.done })
        assertEquals(listOf(true, true, true), parseTodos(toggleTodo(once, 1)).map { it.done })
        // An uppercase [X] also counts as done.
        assertEquals(listOf(false), parseTodos(toggleTodo("- [X] a", 0)).map { it.done })
        // no such todo: unchanged
        assertEquals(md, toggleTodo(md, 3))
    }
}
