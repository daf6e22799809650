package com.fenranix.app.ui.state

import android.net.Uri
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.ShareResolveDto
import com.fenranix.stub.server.startStubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud drive against the stand-in server: upload, share with a code, open the share. */
@RunWith(RobolectricTestRunner::class)
class DriveJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun uploadedFileIsSharedBehindItsCode() {
        val vm = adminOnServer(server.baseUrl)

        for ((name, text) in listOf("课表.csv" to "星期一,1-2节", "notes.txt" to "第一章")) {
            vm.uploadFileToDrive(Uri.fromFile(File(tmp.root, name).apply { writeText(text) }))
            vm.awaitState("upload $name") { s -> s.data.files.any { it.name == name } }
        }
        val file = vm.state.value.data.files.first { it.name == "notes.txt" }
        assertEquals(setOf("课表.csv", "notes.txt"), vm.state.value.data.files.map { it.name }.toSet())

        var share: ShareDto? = null
        vm.shareFile(file.id, "4321") { share = it }
        vm.awaitState("share") { share != null }

        val opened = mutableListOf<Pair<ShareResolveDto?, String>>()
        vm.resolveShare(share!!.token, "0000") { dto, msg -> opened += dto to msg }
        vm.awaitState("wrong code") { opened.size == 1 }
        assertNull(opened[0].first)
        vm.resolveShare(share!!.token, "4321") { dto, msg -> opened += dto to msg }
        vm.awaitState("right code") { opened.size == 2 }
        assertEquals("notes.txt", opened[1].first!!.root.name)
        assertEquals("", opened[1].second)
    }
}
