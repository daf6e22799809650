package com.fenranix.launcher

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.MainActivity
import com.fenranix.app.data.remote.ServerConfigStore
import com.fenranix.stub.server.startStubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher, doing the host's part: the stand-in server on a free loopback port, then MainActivity
 * under Robolectric (whose JUnit runner is the only way in to its Android sandbox), pointed at the server through the
 * app's own server setting. Writes a PNG of the first screen after the splash to the path in args[0] and prints it.
 */
fun main(args: Array<String>) {
    val out = File(args.getOrNull(0) ?: "first-screen.png").absoluteFile
    val server = startStubServer(0, Files.createTempDirectory("fenranix-blobs").toFile())
    // The sandbox loads its own copy of every class, so the values go over as system properties.
    System.setProperty("fenranix.launch.server", server.baseUrl)
    System.setProperty("fenranix.launch.png", out.path)
    val result = JUnitCore().run(FirstScreen::class.java)
    server.stop()
    result.failures.forEach { System.err.println(it.trace) }
    if (result.wasSuccessful()) println(out.path)
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h860dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstScreen {
    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServerConfigStore(app).let { runBlocking { it.setBaseUrl(System.getProperty("fenranix.launch.server")); it.setEnabled(true) } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        while (!activity.viewModel.state.value.booted && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
        // lets the splash's fade-out finish
        looper.idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        File(System.getProperty("fenranix.launch.png")).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
