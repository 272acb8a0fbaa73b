package br.com.pelrivo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.pelrivo.stubs.LocalApiServer
import br.com.pelrivo.view.activities.SplashScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the app as a user starts it, under Robolectric as
 * the device. Fills the database stand-in from -Dapp.database (default stubs/data/database.json), starts the
 * local server of the REST hosts on stubs/data/api and points the app at it, launches
 * the launcher activity, lets the splash delay pass, prints the activity showing and its visible texts and
 * saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        database(File(System.getProperty("app.database") ?: "stubs/data/database.json").readText())
        val server = LocalApiServer(File("stubs/data/api")).start()
        listOf("cards", "mtgstocks", "exchange").forEach { System.setProperty("pelrivo.$it.url", server.baseUrl) }
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        idle(3000)
        val activity = next()
        val root = activity.window.decorView.rootView
        println("Showing: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifBlank { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
