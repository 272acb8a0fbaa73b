package br.com.pelrivo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the device would do before the app's code runs: the manifest providers that Robolectric doesn't
 * start (FirebaseInitProvider, PicassoProvider), and fresh stand-ins for the database and the sign-in.
 */
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startDevice() {
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FirebaseAuth.getInstance().resetForTest()
        FirebaseDatabase.getInstance().loadJson("{}")
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit().clear().commit()
    }

    fun database(json: String) = FirebaseDatabase.getInstance().loadJson(json)

    /** Runs what is due on the main thread, letting [millis] of clock time pass. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the activity that the app last asked for, as the device would. */
    fun next(): Activity {
        val intent: Intent = shadowOf(app).nextStartedActivity ?: error("no activity was started")
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}

/** Waits (up to 5 s) for answers on other threads and what the main looper does with them. */
fun AppTest.until(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond() && System.currentTimeMillis() < end) { idle(10); Thread.sleep(20) }
    assertTrue("timed out: $what", cond())
}

/** Every text of a view and its children, in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
