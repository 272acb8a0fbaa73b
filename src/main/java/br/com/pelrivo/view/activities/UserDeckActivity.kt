/*
 * Shows one saved deck in a tabbed pager and handles the deck's option menu. Its actions are
 * renaming, duplicating, setting the cover card, editing cards and choosing a companion, plus
 * exports to text files and to a PDF registration sheet. The deck comes in through the launching
 * Intent and is held in userDeck. The pager fragments read and change that same object through the
 * listener callbacks here, and each change is then saved with UserDecksViewModel.updateDeck and
 * the pages are refreshed. A local broadcast can replace the deck at any time, and every file
 * export first goes through a storage-permission check whose request code leads back to the export
 * after the user grants it.
 */
package br.com.pelrivo.view.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.UserDeckViewPagerAdapter
import br.com.pelrivo.view.fragments.CardSearchFragment
import br.com.pelrivo.view.fragments.DeckUpdateFragment
import br.com.pelrivo.view.fragments.UserDeckFragment
import br.com.pelrivo.viewModel.CardsViewModel
import br.com.pelrivo.viewModel.UserDecksViewModel

import kotlinx.android.synthetic.main.activity_user_deck.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Acts as the listener for the rename dialog, the deck card list and the card search, so those
 * fragments work on the deck held here rather than keeping their own copies.
 */
class UserDeckActivity : BaseActivity(),
    DeckUpdateFragment.DeckUpdateFragmentListener,
    UserDeckFragment.UserDeckFragmentListener,
    CardSearchFragment.CardSearchFragmentListener{
    /**
     * Assigned only inside the verifyInternetAndLoadView block in onCreate, together with the
     * layout.
     */
    private lateinit var viewModel: UserDecksViewModel
    private lateinit var cardsViewModel: CardsViewModel
    /**
     * Created once in configureBroadcastReceiver and unregistered in onDestroy; the null check
     * there stops it being registered twice when onStart runs again.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Set by configureAdapter; every deck change calls notifyDataSetChanged on it so the pages
     * redraw from userDeck.
     */
    private var adapter: UserDeckViewPagerAdapter? = null

    /**
     * The single deck instance that fragments, dialogs and exports all read and mutate; getDeck
     * hands it out and the update broadcast replaces it.
     */
    var userDeck: UserDeck? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupCloseButton()

        // Read before the internet check, so the title shows the deck name even when the content
        // view is not loaded.
        userDeck = intent?.extras?.getParcelable(USER_DECK)
        title = userDeck?.name ?: ""

        verifyInternetAndLoadView {
            viewModel = UserDecksViewModel(baseContext)
            cardsViewModel = CardsViewModel(baseContext)

            setContentView(R.layout.activity_user_deck)

            configureAdapter()
            configureObservables()
            // The deck limit of duplicate counts the user's decks, so they are loaded here.
            viewModel.list()

        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("UserDeck", "UserDeckActivity")
    }

    private fun configureObservables(){
        // A missing userID makes the writes fail: the session dialog sends the user back to Login.
        viewModel.decksSessionProblem.observe(this) {
            DialogUtils.showOkDialog(this, getString(R.string.session_error_message), getString(R.string.title_ops)) {
                logout()
                startActivity(Intent(this, LoginActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // Both search outcomes close the progress dialog first, so a failed or empty search does
        // not leave the spinner on screen.
        cardsViewModel.apiEmptyResponse.observe(this) {
            setProgressDialogStatus(false)
            showNoResultsDialog()
        }

        cardsViewModel.apiError.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
    }

    /**
     * Each item is shown only when its preference flag is true. The registration-sheet item also
     * needs a format that isValidFormatForDecklist accepts, so for a format like "Commander" that
     * item stays hidden even with the flag on.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.userdeck_menu, menu)

            val prefs = UserPreferencesUtils(applicationContext)
            menu?.findItem(R.id.search_cards_settings)?.isVisible = prefs.getBoolean(UserConfiguration.SHOW_SEARCH_LANGUAGE.value)
            menu?.findItem(R.id.item_deck_update_info)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_NAME_CHANGE.value)
            menu?.findItem(R.id.item_deck_duplicate)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_DUPLICATE.value)
            menu?.findItem(R.id.item_deck_analysis)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_ANALYTICS.value)
            menu?.findItem(R.id.item_deck_notes)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_NOTES.value)
            menu?.findItem(R.id.item_deck_export_registration_sheet)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_SHEET.value) && isValidFormatForDecklist()
            menu?.findItem(R.id.item_deck_simulator)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_SIMULATOR.value)
            menu?.findItem(R.id.item_deck_visualizer)?.isVisible = prefs.getBoolean(FeatureConfiguration.DECK_VISUAL_VIEW.value)
            menu?.findItem(R.id.item_deck_export_arena)?.isVisible = prefs.getBoolean(FeatureConfiguration.EXPORT_ARENA.value)
            menu?.findItem(R.id.item_deck_export_mol)?.isVisible = prefs.getBoolean(FeatureConfiguration.EXPORT_MOL.value)
        }

        return true
    }

    /**
     * Runs on every start, but configureBroadcastReceiver registers only while no receiver exists
     * yet.
     */
    override fun onStart() {
        configureBroadcastReceiver()

        super.onStart()
    }

    override fun onDestroy() {
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver)

        super.onDestroy()
    }

    /**
     * Every branch listed here consumes the event and returns true; only unknown ids go to the
     * base class. The actions that open another screen do nothing when userDeck is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search_cards_settings -> {
                this.startActivity(Intent(this, SearchLanguageSelectionActivity::class.java))
            }
            R.id.item_deck_analysis -> {
                userDeck?.let {
                    logCustomEvent("userdeck_options", mapOf("selected_item" to "analysis"))
                    this.startActivity(UserDeckAnalysisActivity.newIntent(this, it))
                }
            }
            R.id.item_deck_notes -> {
                userDeck?.let {
                    logCustomEvent("userdeck_options", mapOf("selected_item" to "notes"))
                    this.startActivity(UserDeckNotesActivity.newIntent(this, it))
                }
            }
            R.id.item_deck_visualizer -> {
                userDeck?.let{
                    logCustomEvent("userdeck_options", mapOf("selected_item" to "visualizer"))
                    this.startActivity(UserDeckVisualizerActivity.newIntent(this, it))
                }
            }
            R.id.item_deck_simulator -> {
                userDeck?.let{
                    // The simulator opens only for a main deck of more than six cards. For
                    // example, a count of 6 shows the error dialog, and 7 starts the simulator.
                    if (it.mainDeckQuantityCards() > 6)
                    {
                        logCustomEvent("userdeck_options", mapOf("selected_item" to "simulator"))
                        this.startActivity(UserDeckSimulatorActivity.newIntent(this, it))
                    }
                    else
                    {
                        DialogUtils.showOkDialog(this, getString(R.string.decksimulator_error_message), getString(R.string.title_ops))
                    }
                }
            }
            R.id.item_deck_update_info -> {
                logCustomEvent("userdeck_options", mapOf("selected_item" to "update_name"))
                showDeckUpdateDialog()
            }
            R.id.item_deck_duplicate -> {
                logCustomEvent("userdeck_options", mapOf("selected_item" to "duplicate"))
                duplicateDeck()
            }
            R.id.item_deck_export_mol -> {
                logCustomEvent("userdeck_options", mapOf("selected_item" to "mol_export"))
                exportToMOL()
            }
            R.id.item_deck_export_arena -> {
                logCustomEvent("userdeck_options", mapOf("selected_item" to "arena_export"))
                exportToArena()
            }
            R.id.item_deck_export_registration_sheet -> {
                logCustomEvent("userdeck_options", mapOf("selected_item" to "decklist"))
                generateDeckList()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    /**
     * Returns false when the deck or its format is null. Otherwise it returns true unless the
     * upper-cased format contains "COMMANDER", so "Standard" gives true and "commander" gives
     * false.
     */
    private fun isValidFormatForDecklist() : Boolean {
        return (userDeck?.format?.uppercase()?.contains("COMMANDER")?.not() ?: return false)
    }

    /**
     * canImportDeck works from the deck list loaded by viewModel.list() in onCreate. When the
     * limit is reached, the limit dialog is shown and nothing is duplicated.
     */
    private fun duplicateDeck() {
        userDeck?.let{ deck ->
            if (viewModel.canImportDeck() && userDeck != null) {
                viewModel.duplicate(deck)
                // The success text is built here from the deck name plus " Copy", for example
                // "Burn" becomes "Burn Copy".
                val alertMessage = String.format(getString(R.string.deck_duplicate_success), "${deck.name} Copy")
                DialogUtils.showSuccessDialog(this, alertMessage)
            } else {
                DialogUtils.showOkDialog(this, getString(R.string.limit_decks_error_message), getString(R.string.title_ops))
            }
        }
    }

    private fun exportToMOL(){
        // From Android 13 the legacy write permission is never granted; the app's own folder,
        // where every export goes, needs none.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            // A null deck and an empty export text both end in the generic error dialog.
            val plainText = userDeck?.exportToMOL() ?: ""
            if (plainText != "") {
                val file = File(getExternalFilesDir(null)?.getAbsolutePath(), "MOL_DECK_EXPORT.txt")
                // The old file is removed first because appendText adds to the end, so each export
                // holds only the latest text.
                if (file.exists()) {
                    file.delete()
                }
                file.appendText(plainText)

                DialogUtils.showSuccessDialog(this, getString(R.string.deck_export_mol_success))
            }else
            {
                DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
            }
        }
        else{
            // Request code 3000 tells onRequestPermissionsResult to call exportToMOL again once
            // the permission is granted.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                3000
            )
        }
    }

    /**
     * Follows the same steps as exportToMOL but writes ARENA_DECK_EXPORT.txt and uses request code
     * 2000.
     */
    private fun exportToArena(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            val plainText = userDeck?.exportToArena() ?: ""
            if (plainText != "") {
                val file = File(getExternalFilesDir(null)?.getAbsolutePath(), "ARENA_DECK_EXPORT.txt")
                if (file.exists()) {
                    file.delete()
                }
                file.appendText(plainText)

                // The format is compared in lower case, so "Standard" and "HISTORIC" both get the
                // legal message; any other format, or a null one, gets the other message.
                if (userDeck?.format?.lowercase() == "standard" || userDeck?.format?.lowercase() == "historic")
                    DialogUtils.showSuccessDialog(this, getString(R.string.deck_export_arena_success_legal))
                else
                    DialogUtils.showSuccessDialog(this, getString(R.string.deck_export_arena_success_ilegal))
            }else
            {
                DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
            }
        }
        else{
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                2000
            )
        }
    }

    /**
     * The receiver replaces userDeck with the parcel carried by a "USERDECKACTIVITY_UPDATEDECK"
     * broadcast and pushes it into the adapter. RECEIVER_NOT_EXPORTED restricts it to broadcasts
     * sent from within this app.
     */
    private fun configureBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action != null && intent.action == "USERDECKACTIVITY_UPDATEDECK") {
                        userDeck = intent?.extras?.getParcelable(USER_DECK)
                        adapter?.deck = userDeck
                        adapter?.notifyDataSetChanged()
                    }
                }
            }

            // Register the receiver.
            ContextCompat.registerReceiver(
                this,
                broadcastReceiver,
                IntentFilter("USERDECKACTIVITY_UPDATEDECK"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * The adapter gets the deck object itself, and insertCard relies on page 0 being the main deck
     * and page 1 the sideboard.
     */
    private fun configureAdapter() {
        adapter = UserDeckViewPagerAdapter(supportFragmentManager, this, userDeck)
        viewPager.adapter = adapter
        // Opens on the third page; on that page insertCard adds nothing, because it acts only on
        // pages 0 and 1.
        viewPager.currentItem = 2
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Copies the asset into the cache directory under the same name, overwriting any earlier copy,
     * and returns that file; a missing asset throws IOException.
     */
    @Throws(IOException::class)
    fun getFileFromAssets(context: Context, fileName: String): File {
        val file = File(context.cacheDir, fileName)
        FileOutputStream(file).use { outputStream ->
            context.assets.open(fileName).use { inputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        return file
    }

    /**
     * Draws the deck onto the registration-sheet image, saves it as one PDF page in the app's
     * external files folder, and opens it in a PDF viewer.
     */
    private fun generateDeckList(){
        // The empty-deck check runs before the permission check, so the retry after a grant is
        // caught by it as well.
        if(userDeck?.mainDeck == null || userDeck?.mainDeck?.isEmpty() == true){
            DialogUtils.showOkDialog(this, getString(R.string.decklist_error_message), getString(
                    R.string.title_ops
                ))
            return
        }

        // Request code 1000 brings the user back here after granting the permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            val bitmap = BitmapFactory.decodeFile(getFileFromAssets(this, "deck_registration_sheet.jpg").absolutePath)

            val document = PdfDocument()
            // The page is sized to the image's pixel width and height, so every draw position
            // below is in the image's own pixel grid.
            val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            val paint = Paint()
            paint.color = Color.BLACK
            paint.textSize = 14f

            canvas.drawText(userDeck?.name ?: "", 535f, 125f, paint) //Deck name

            val userId = UserPreferencesUtils(applicationContext).getString(
                UserConfiguration.USER_ID.value
            )
            // The ID is stored under a key made from the current user id, so each signed-in user
            // keeps a separate value.
            val arenaID = UserPreferencesUtils(applicationContext).getString(
                "userArenaID_${userId}"
            )

            // A blank ID is skipped. Otherwise the canvas is turned -90 degrees around (67, 471),
            // so the characters placed 29 units apart along x come out as a vertical column on the
            // sheet.
            if (arenaID != ""){
                canvas.save()
                canvas.rotate(-90f, 67f, 471f)

                var posX = 67f
                arenaID.forEach { c->
                    canvas.drawText(c.toString(), posX, 471f, paint) //Arena ID

                    posX += 29f
                }

                // Restoring the canvas undoes the rotation, so everything drawn afterwards is
                // upright again.
                canvas.restore()
            }

            paint.textSize = 14f

            val mainDeck = userDeck?.mainDeck ?: arrayListOf()

            val sideboard = userDeck?.sideboard ?: arrayListOf()

            var posY = 241f
            // A list with more than 31 entries is split in two. Entries 0–30 go in the left
            // column, and from index 31 up to index 41 go in a right column starting at the same
            // height. For example, 45 entries fill 31 rows on the left and 11 on the right, and
            // the last three are not drawn.
            if (mainDeck.size > 31) {
                for (i in 0 until 31) {// Deck
                    canvas.drawText(mainDeck[i].quantity, 110f, posY, paint)
                    canvas.drawText(mainDeck[i].name, 170f, posY, paint)
                    posY += 23.1f
                }

                // Caps the right column at index 41, whatever the size of the list.
                var max = mainDeck.size

                if(mainDeck.size > 42){
                    max = 42;
                }

                posY = 241f
                for (i in 31 until max) {// Deck
                    canvas.drawText(mainDeck[i].quantity, 465f, posY, paint)
                    canvas.drawText(mainDeck[i].name, 520f, posY, paint)
                    posY += 23.1f
                }
            }
            else{
                // With 31 entries or fewer, a single column is used, at slightly different x
                // positions than the split layout.
                posY = 241f
                for (mainDeckCard in mainDeck) {// Deck
                    canvas.drawText(mainDeckCard.quantity, 115f, posY, paint)
                    canvas.drawText(mainDeckCard.name, 165f, posY, paint)
                    posY += 23.1f
                }
            }

            // The totals are drawn at 30 points, and the size goes back to 14 before the sideboard
            // rows.
            paint.textSize = 30f
            canvas.drawText(userDeck?.mainDeckQuantityCards().toString(), 345f, 970f, paint)
            paint.textSize = 14f

            // The sideboard rows begin at y 542 in the right-hand area and step 23.1 per entry,
            // with no cap on the number of rows.
            posY = 542f
            sideboard.forEach { sideboardCard->
                canvas.drawText(sideboardCard.quantity, 465f, posY, paint) //Quantidade
                canvas.drawText(sideboardCard.name, 520f, posY, paint) //nome
                posY += 23.1f
            }

            paint.textSize = 30f
            canvas.drawText(userDeck?.sideboardQuantityCards().toString(), 695f, 902f, paint)

            document.finishPage(page)

            // The PDF is written before the document is closed; close is needed to release the
            // page data.
            val path = getExternalFilesDir(null)?.absolutePath + "/pelrivo_decklist.pdf"
            FileOutputStream(path).use { document.writeTo(it) }
            document.close()

            val pdfFilePath = "${getExternalFilesDir(null)?.absolutePath}/pelrivo_decklist.pdf"
            val pdfFile = File(pdfFilePath)

            if (pdfFile.exists()) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

                    // The authority must match a FileProvider declared in the manifest as
                    // "<package>.provider", or getUriForFile throws.
                    setDataAndType(
                        FileProvider.getUriForFile(
                            this@UserDeckActivity,
                            "${this@UserDeckActivity.applicationContext.packageName}.provider",
                            pdfFile
                        ),
                        "application/pdf"
                    )

                    // Grants the viewer read access to the content URI only, since it cannot open
                    // the app-private path directly.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            }
        }
        else{
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1000
            )
        }
    }

    /**
     * Only the first grant result is checked, and the request code chooses which export to run
     * again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1000) {
                generateDeckList()
            }
            if (requestCode == 2000) {
                exportToArena()
            }
            if (requestCode == 3000) {
                exportToMOL()
            }
        }

    }

    /**
     * Renames the shared deck object in place, updates the screen title and saves the deck; it
     * does nothing when there is no deck.
     */
    private fun updateDeckName(name: String) {
        userDeck?.let {
            it.name = name
            title = name

            viewModel.updateDeck(it)
        }
    }

    private fun showDeckUpdateDialog() {
        // Create an instance of the dialog fragment and show it
        val dialog = DeckUpdateFragment()
        dialog.actualName = userDeck?.name ?: ""
        dialog.show(supportFragmentManager, "deck_update")
    }

    /**
     * An empty name shows an error and then reopens the rename dialog, so the user stays in the
     * loop until a name is entered or the dialog is cancelled.
     */
    override fun onDialogDeckUpdatePositiveClick(name: String) {
        if (name != "") {
            logCustomEvent("update_name_positive")
            updateDeckName(name)
        } else {
            DialogUtils.showOkDialog(
                this,
                getString(R.string.update_deck_error_message),
                getString(R.string.title_ops)) {
                showDeckUpdateDialog()
            }
        }
    }

    override fun onDialogDeckUpdateNegativeClick() {
        logCustomEvent("update_name_negative")
    }

    /**
     * Fragments read the deck through this method, so they always see the object that the receiver
     * or an edit last put here.
     */
    override fun getDeck(): UserDeck? {
        return userDeck
    }

    /**
     * Asks for confirmation and only then saves the chosen card as the deck's cover and shows
     * success; choosing No only logs the choice.
     */
    override fun onItemClick(item: UserDeckCard, index: Int) {
        userDeck?.let { deck ->
            logCustomEvent("cover_deck", mapOf("index" to index.toString(), "card" to item.name))

            val alertMessage = String.format(getString(R.string.deck_update_cover_message), item.name)

            DialogUtils.showYesNoDialog(this,
                alertMessage,
                getString(R.string.title_change_cover_photo), {
                    logCustomEvent("cover_deck_positive")
                    viewModel.updateDeckCoverPhoto(deck, item)

                    DialogUtils.showSuccessDialog(this, getString(R.string.deck_update_success))
                }, {
                    logCustomEvent("cover_deck_negative")
                })
        }
    }

    /**
     * Only logs the request; the change is saved in onItemRemovePositive.
     */
    override fun onItemAskToRemove(index: Int) {
        logCustomEvent("remove_card", mapOf("index" to index.toString()))
    }

    /**
     * Saves userDeck as it now stands and refreshes the pages; it removes nothing itself.
     */
    override fun onItemRemovePositive() {
        userDeck?.let {
            logCustomEvent("remove_card_positive")
            viewModel.updateDeck(it)
            DialogUtils.showSuccessDialog(this, getString(R.string.deck_update_success))

            adapter?.notifyDataSetChanged()
        }
    }

    override fun onItemRemoveNegative() {
        logCustomEvent("remove_card_negative")
    }

    /**
     * Saves userDeck as it now stands, without reading the index beyond logging it, then refreshes
     * the pages.
     */
    override fun onItemUpdate(index: Int) {
        userDeck?.let {
            logCustomEvent("update_card", mapOf("index" to index.toString()))
            viewModel.updateDeck(it)
            DialogUtils.showSuccessDialog(this, getString(R.string.deck_update_success))

            adapter?.notifyDataSetChanged()
        }
    }

    override fun insertCard(card: UserDeckCard) {
        userDeck?.let { deck ->
            if (viewPager.currentItem == 0) {//MAIN DECK
                // A null main deck list is replaced with an empty one before adding, so
                // addToMainDeck always has a list to work on.
                if (deck.mainDeck == null) deck.mainDeck = arrayListOf()

                deck.addToMainDeck(card)
                logCustomEvent("insert_card", mapOf("destination" to "MD"))
                viewModel.updateDeck(deck)

                adapter?.notifyDataSetChanged()

                DialogUtils.showSuccessDialog(this, getString(R.string.maindeck_card_added))
            }
            // Companion handling applies only on the sideboard page. A single copy ("1") of a card
            // that can be a companion, and that is not already the companion, triggers a Yes/No
            // dialog. If the deck already has a companion, a second dialog asks whether to replace
            // it, and choosing No in either dialog adds the card as an ordinary sideboard card.
            if (viewPager.currentItem == 1) {//SIDEBOARD
                if (deck.sideboard == null) deck.sideboard = arrayListOf()

                if (card.quantity == "1" && card.canBeCompanion() && card.name != deck.companion) {
                    val alertMessage =  String.format(getString(R.string.add_companion), card.name)
                    DialogUtils.showYesNoDialog(this, alertMessage, getString(
                            R.string.title_alert
                        ), {
                        if (deck.hasCompanion()) {
                            val alertMessage =
                                String.format(getString(
                                        R.string.update_companion
                                    ), deck.companion, card.name)
                            DialogUtils.showYesNoDialog(this, alertMessage, getString(
                                    R.string.title_alert
                                ), {
                                addCompanion(card)
                            }, {
                                addToSideboard(card)
                            })
                        }
                        else {
                            addCompanion(card)
                        }
                    }, {
                        addToSideboard(card)
                    })
                } else {
                    addToSideboard(card)
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no deck or no format.
     */
    override fun getFormat(): String {
        return userDeck?.format ?: ""
    }

    /**
     * Fragments can ask for the view model before the block in onCreate has run, so it is created
     * here if needed; onCreate then assigns a new instance when its block runs.
     */
    override fun getCardsViewModel(): CardsViewModel {
        if (!this::cardsViewModel.isInitialized)
            cardsViewModel = CardsViewModel(baseContext)

        return cardsViewModel
    }

    /**
     * Adds the card, shows the success dialog, then saves the deck and refreshes the pages.
     */
    fun addToSideboard(card: UserDeckCard) {
        userDeck?.let { deck ->
            deck.addToSideboard(card)

            DialogUtils.showSuccessDialog(this, getString(R.string.sideboard_card_added))
            logCustomEvent("insert_card", mapOf("destination" to "SB"))
            viewModel.updateDeck(deck)

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Marks the card as the companion and calls removeCompanion before storing the new name, so
     * the deck ends with one companion entry. The card is then added to the sideboard and saved
     * like any other sideboard addition.
     */
    fun addCompanion(card: UserDeckCard) {
        userDeck?.let { deck ->
            card.isCompanion = true
            deck.removeCompanion()

            deck.companion = card.name
            deck.addToSideboard(card)

            DialogUtils.showSuccessDialog(this, getString(R.string.sideboard_card_added))
            logCustomEvent("insert_card", mapOf("destination" to "SB"))
            viewModel.updateDeck(deck)

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * USER_DECK is the extra key used by newIntent, by onCreate and by the update broadcast, so
     * all three must keep using this one key.
     */
    companion object {
        private const val USER_DECK = "userDeck"

        /**
         * Puts the deck into the Intent as a Parcelable, and onCreate reads it back under the same
         * key.
         */
        fun newIntent(context: Context, userDeck: UserDeck) : Intent {
            val intent = Intent(context, UserDeckActivity::class.java)
            intent.putExtra(USER_DECK, userDeck)
            return intent
        }
    }
}
