package com.fenranix.app.data.campus

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampusAuthStoreTest {

    @Test fun credentialsReadBackButAreNotStoredAsPlainText() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = CampusAuthStore(app)
        store.setCredentials("u1", "2231110042", "Xj密码#2024")
        store.setCookie("u1", "CASTGC=TGT-42-abc")

        assertEquals("2231110042", store.username("u1"))
        assertEquals("Xj密码#2024", store.password("u1"))
        assertEquals("CASTGC=TGT-42-abc", store.cookie("u1"))
        assertTrue(store.hasCredentials("u1"))
        assertFalse(store.hasCredentials("u2"))

        val raw = String(File(app.filesDir, "datastore/campus_auth.preferences_pb").readBytes(), Charsets.UTF_8)
        for (secret in listOf("2231110042", "Xj密码#2024", "TGT-42-abc")) assertFalse(secret in raw)
    }
}
