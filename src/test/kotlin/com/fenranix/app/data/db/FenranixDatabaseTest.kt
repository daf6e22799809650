/*
 * Exercises the Room DAOs of FenranixDatabase on an in-memory database under Robolectric. The
 * tests cover the order of AI models, the queue of dirty events, filtering by owner, hiding
 * deleted function rows that still need pushing, and what clearing notes leaves behind. JUnit
 * creates a new instance for each test, so each test gets a fresh database from the field, and
 * close releases it afterwards.
 */
package com.fenranix.app.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.db.entity.AisEntity
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.FunctionsEntity
import com.fenranix.app.data.db.entity.NoteEntity
import com.fenranix.app.data.db.entity.SyncMeta
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FenranixDatabaseTest {
    /**
     * Main-thread queries are allowed because runBlocking runs the DAO calls on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), FenranixDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    /**
     * Builds an event whose id doubles as its title; it is dirty exactly when a pending op is
     * given.
     */
    private fun event(id: String, owner: String, active: Boolean = true, op: String? = null, deleted: Boolean = false) =
        EventEntity(id, "notes", 0L, id, "todo", "{}", "{}", active, null, owner,
            SyncMeta(dirty = op != null, pendingOp = op, deleted = deleted))

    @Test fun aiModelsWithRecentMessagesComeFirst() = runBlocking {
        val dao = db.aisDao()
        dao.upsert(AisEntity("never", "{}", "{}", lastMessageAt = null))
        dao.upsert(AisEntity("old", "{}", "{}", lastMessageAt = 1_000))
        dao.upsert(AisEntity("new", "{}", "{}", lastMessageAt = 2_000))
        // The newest lastMessageAt comes first, and a null value sorts after every timestamp.
        assertEquals(listOf("new", "old", "never"), dao.observeAll().first().map { it.id })
    }

    @Test fun dirtyEventsLeaveTheQueueOnceSynced() = runBlocking {
        val dao = db.eventDao()
        // c has no op, so only a and b are dirty.
        dao.upsertAll(listOf(event("a", "u1", op = "upsert"), event("b", "u1", op = "delete", deleted = true), event("c", "u1")))
        assertEquals(setOf("a", "b"), dao.dirty().map { it.eventId }.toSet())
        // markSynced takes a out of the dirty queue and stores 5 as its updatedAt.
        dao.markSynced("a", 5L)
        assertEquals(listOf("b"), dao.dirty().map { it.eventId })
        assertEquals(5L, dao.byId("a")!!.sync.updatedAt)
        // only synced rows go with deleteByPrefix
        dao.deleteByPrefix("%")
        // Of the three rows only a, the one passed to markSynced, is removed; dirty b and
        // never-synced c stay.
        assertEquals(setOf("b", "c"), dao.allOnce().map { it.eventId }.toSet())
    }

    @Test fun ownerViewShowsOnlyActiveEventsOfThatOwner() = runBlocking {
        val dao = db.eventDao()
        dao.upsertAll(listOf(event("mine", "u1"), event("done", "u1", active = false), event("other", "u2")))
        // observeByOwner drops both the inactive event and the other owner's event, while
        // allOnceByOwner below still returns the inactive one.
        assertEquals(listOf("mine"), dao.observeByOwner("u1").first().map { it.eventId })
        assertFalse(dao.byId("done")!!.active)
        assertEquals(setOf("mine", "done"), dao.allOnceByOwner("u1").map { it.eventId }.toSet())
    }

    @Test fun functionsHideDeletedRowsButPushThemWhenDirty() = runBlocking {
        val dao = db.functionsDao()
        dao.upsert(FunctionsEntity("kept", sync = SyncMeta()))
        dao.upsert(FunctionsEntity("gone", sync = SyncMeta(deleted = true, dirty = true)))
        // A deleted row is hidden from observeAll, yet dirty() still returns it so that the
        // deletion can be pushed.
        assertEquals(listOf("kept"), dao.observeAll().first().map { it.id })
        assertEquals(listOf("gone"), dao.dirty().map { it.id })
    }

    @Test fun clearingNotesKeepsTrashAndDrafts() = runBlocking {
        val dao = db.noteDao()
        fun note(id: String, folder: String?) = NoteEntity(id = id, title = id, timeCreated = "", timeModified = "",
            text = "", folder = folder, ownerId = "u1")
        listOf(note("n1", "inbox"), note("t1", "trash"), note("d1", "draft")).forEach { dao.upsert(it) }
        dao.clearByOwner("u1")
        // Only the inbox note goes; notes in the trash and draft folders survive clearByOwner.
        assertEquals(setOf("t1", "d1"), dao.allOnce().map { it.id }.toSet())
    }
}
