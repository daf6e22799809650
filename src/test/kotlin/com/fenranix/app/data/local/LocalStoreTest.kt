package com.fenranix.app.data.local

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.db.FenranixDatabase
import com.fenranix.app.data.model.Note
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @Test fun noteTodosBecomeEventsAndRemovedOnesAreTombstoned() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = LocalStore(app).apply { setUser("u-notes") }
        val note = Note(id = "n1", kind = "note", title = "周计划", body = "- [ ] 交作业\n- [x] 买书", time = "今天", color = Color.Blue)
        assertEquals(emptyList<String>(), store.upsertNoteWithEvents(note))

        val events = store.events().associateBy { it.id }
        assertEquals(setOf("note-n1-0", "note-n1-1"), events.keys)
        assertTrue(events.getValue("note-n1-0").active)
        assertEquals(false, events.getValue("note-n1-1").active)
        assertEquals("- [ ] 交作业\n- [x] 买书", store.noteById("n1")!!.body)

        assertEquals(listOf("note-n1-1"), store.upsertNoteWithEvents(note.copy(body = "- [ ] 交作业")))
        val dirty = FenranixDatabase.get(app).eventDao().dirty().associateBy { it.eventId }
        assertEquals("delete", dirty.getValue("note-n1-1").sync.pendingOp)
        assertTrue(dirty.getValue("note-n1-1").sync.deleted)

        // An edit after a reorder keeps counting the note's versions up.
        store.setNoteOrder(listOf("n1"))
        store.upsertNoteWithEvents(note.copy(body = "- [x] 交作业"))
        // Three saves and one reorder give 4 only if the reorder's bump is kept when the later
        // edit is saved.
        assertEquals(4L, FenranixDatabase.get(app).noteDao().byId("n1")!!.sync.version)
    }
}
