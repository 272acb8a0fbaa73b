/*
 * Covers the home profile picture chosen from the gallery, push topic settings, partner search and
 * the app rating prompt. It uses a smaller fixture with one feed and two valid partners. Native
 * graphics mode gives real bitmaps, so the picture test can draw, compress and read back pixels.
 * signedIn seeds the data, signs in user -Nu, enables one news source and clears the rating
 * library's shared instance before each test builds its activity.
 */
package br.com.pelrivo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.HomeActivity
import br.com.pelrivo.view.activities.PartnersActivity
import br.com.pelrivo.view.activities.SettingsActivity
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

/** Jobs 8 (gallery picture), 10 (push topics), 14 (partner search) and the rate prompt after the feeds load. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeMoreJobsTest : AppTest() {
    private val prefs get() = UserPreferencesUtils(app)
    private val db = """{"Menus":{"Platforms":{"Android":{"maintenance":false}}},
        "Feeds":{"f1":{"articleName":"News","articleStoreLogo":"LigaMagic","articleURL":"https://example.org/1","visible":true}},
        "Partners":{"p1":{"isValidMembership":true,"partnerName":"Sample Store","partnerDescription":"Cards","partnerUrl":"https://example.org/p1"},
            "p2":{"isValidMembership":true,"partnerName":"Other Shop","partnerDescription":"Dice and sleeves","partnerUrl":"https://example.org/p2"}}}"""

    private fun signedIn() {
        database(db)
        prefs.savePreference(key = "userID", value = "-Nu")
        listOf("feeds_visibility_ligamagic", "preferences_news_ligamagic").forEach { prefs.savePreference(key = it, value = true) }
        // AppRate keeps one instance for the process; a new device starts without it.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    /** The home header's picture, after the list has laid out its latest changes. */
    private fun headerPicture(home: HomeActivity): ImageView {
        // A forced measure and layout at the current size rebinds the header row, so the image
        // view reflects a picture saved since the last layout.
        val list = home.findViewById<RecyclerView>(R.id.home_recycler_view).apply { requestLayout() }
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.profile_picture_home_imageview)
    }

    @Test
    fun galleryPictureIsTurnedByItsExifSavedAndShownInTheHeader() {
        signedIn()
        val home = home()
        // Grants storage read and write before the picture tap.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        headerPicture(home).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        // Item 1 of the picture dialog starts ACTION_PICK for a result; the same request is used
        // below to return the photo.
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        // The gallery's photo: 40x20, left half red, right half blue, stored with "rotate 90" in its EXIF.
        val photo = File(app.cacheDir, "picked.jpg")
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // The whole canvas is painted blue, then clipped to the left 20x20 square and painted red.
        Canvas(bitmap).apply { drawColor(Color.BLUE); clipRect(0, 0, 20, 20); drawColor(Color.RED) }
        // Quality 100 keeps the colors close to pure, so the pixel thresholds below hold after
        // JPEG loss.
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Only the EXIF tag asks for rotation; the stored pixels stay 40x20.
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        // Returns the file Uri as the picked result for that same request.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()

        val path = prefs.getString("userProfilePicturePath_-Nu")
        // The copy goes to the app's private imageDir, named by the user id.
        assertTrue(path, path.endsWith("app_imageDir/profile_-Nu.jpg"))
        // Turned a quarter clockwise: 20x40, the red (left) half now on top.
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(listOf(20, 40), listOf(saved.width, saved.height))
        // Pixel (10,5) lies in the top half and (10,35) in the bottom half; thresholds above 200
        // allow for compression.
        assertTrue(Color.red(saved.getPixel(10, 5)) > 200 && Color.blue(saved.getPixel(10, 35)) > 200)
        // The header must show the turned 20x40 bitmap, not the original 40x20 one.
        val shown = (headerPicture(home).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(20, 40), listOf(shown.width, shown.height))
    }

    @Test
    fun partnersSearchFiltersByNameAndDescription() {
        signedIn()
        val controller = Robolectric.buildActivity(PartnersActivity::class.java).setup()
        val partners = controller.get()
        idle()
        val list = partners.findViewById<RecyclerView>(R.id.partners_recycler_view)
        // Reads each row's name through the layout manager and throws if a row is not laid out.
        fun names() = (0 until list.adapter!!.itemCount).map {
            list.layoutManager!!.findViewByPosition(it)!!.findViewById<TextView>(R.id.partnerNameTextView).text.toString() }
        assertEquals(2, list.adapter!!.itemCount)
        // Typing filters as the text changes (the SearchView's listener); a submitted query comes back as ACTION_SEARCH.
        partners.onQueryTextChange("sleeves")
        idle()
        assertEquals(listOf("Other Shop"), names())
        // A new intent on the running activity delivers the search; "sample" matches Sample
        // Store's name despite the case difference.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sample"))
        idle()
        assertEquals(listOf("Sample Store"), names())
    }

    @Test
    fun aPartnerWithoutAWebAddressIgnoresTheTap() {
        signedIn()
        // Replaces the fixture after signedIn so that p2 has an empty URL.
        database(db.replace("https://example.org/p2", ""))
        // With activity checking on, starting an activity that nothing resolves throws, so a tap
        // that tried to open the empty URL would fail here.
        shadowOf(app).checkActivities(true)
        val partners = Robolectric.buildActivity(PartnersActivity::class.java).setup().get()
        idle()
        val list = partners.findViewById<RecyclerView>(R.id.partners_recycler_view)
        (0 until list.adapter!!.itemCount).map { list.layoutManager!!.findViewByPosition(it)!! }
            .single { "Other Shop" in texts(it) }.performClick()
        // Nothing was started, so the tap on the partner without a URL did nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pushSettingsShowTheFlaggedTopicsWithTheirStoredStateAndWaitForTheSubscription() {
        signedIn()
        // Turns on the spoiler and feed topic flags and stores the news topic as subscribed.
        prefs.savePreference(key = "configurations_notifications_showSpoilers", value = true)
        prefs.savePreference(key = "configurations_notifications_showFeeds", value = true)
        prefs.savePreference(key = "preferences_push_news", value = true)
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().openPushConfiguration(View(app))
        val push = next()
        // The banned-card section has no flag set, so it stays hidden.
        assertEquals(View.GONE, push.findViewById<View>(R.id.bannedsLinearLayout).visibility)
        // The news switch reflects its stored preference.
        assertTrue(push.findViewById<Switch>(R.id.switchNews).isChecked)
        // Offline, without Google Play services, the real topic subscription never completes,
        // so the preference stays as it was: it is saved only when the subscription succeeds.
        val spoilers = push.findViewById<Switch>(R.id.switchSpoiler)
        spoilers.performClick()
        idle(1000)
        assertTrue(spoilers.isChecked && !prefs.contains("preferences_push_spoilers"))
    }

    @Test
    fun rateDialogShowsAfterTheFeedsLoadOnceTheLibraryConditionsAreMet() {
        signedIn()
        // Sets the rating library's install date eight days back and its launch count to 14, so
        // its conditions already hold when home opens.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
            .putInt("android_rate_launch_times", 14).commit()
        val home = home()
        // Takes the last shown AlertDialog, because the rating prompt appears after the feeds load
        // and after any earlier dialogs.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertTrue(dialog.isShowing)
        assertEquals(home.getString(R.string.rate_message), shadowOf(dialog).message.toString())
    }
}
