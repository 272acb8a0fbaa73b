/*
 * Shows the notes of one deck as a list and lets the user add, edit and remove them. The deck
 * arrives as an Intent extra, and after the internet check the activity builds the view model,
 * sets the layout, prepares the list, subscribes to results and draws the notes. The note dialog
 * calls back through the listener methods, which hand each change to the view model. When the view
 * model reports success, loadNotes rebuilds the list from the activity's userDeck field.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckNote
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.UserDeckNoteAdapter
import br.com.pelrivo.view.fragments.UserDeckNoteFragment
import br.com.pelrivo.viewModel.UserDeckNotesViewModel

/**
 * Implements the dialog's listener, so the dialog's confirm and cancel actions come back to this
 * activity.
 */
class UserDeckNotesActivity: BaseActivity(), UserDeckNoteFragment.UserDeckNoteFragmentListener {

    companion object {
        /**
         * newIntent writes the extra under this key and onCreate reads it back, so both must use
         * it; onSupportNavigateUp uses the same literal for its broadcast.
         */
        private const val USER_DECK = "userDeck"

        fun newIntent(context: Context, userDeck: UserDeck): Intent {
            val intent = Intent(context, UserDeckNotesActivity::class.java)
            intent.putExtra(USER_DECK, userDeck)

            return intent
        }
    }

    private var adapter: UserDeckNoteAdapter? = null
    /**
     * Stays null when the extra is missing, and loadNotes then shows the empty view.
     */
    private var userDeck: UserDeck? = null
    /**
     * Assigned only inside the block given to verifyInternetAndLoadView, so reading it before that
     * block runs throws UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: UserDeckNotesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupCloseButton()

        title = getString(R.string.deck_notes)
        val extras: Bundle? = intent.extras
        this.userDeck = extras?.getParcelable(USER_DECK)

        verifyInternetAndLoadView {
            // Without a deck extra the view model gets a new UserDeck(), while this.userDeck stays
            // null.
            this.viewModel = UserDeckNotesViewModel(baseContext, this.userDeck ?: UserDeck())

            // setupRecycler and loadNotes look views up by id, so they must run after the layout
            // is set.
            setContentView(R.layout.activity_user_deck_notes)

            setupRecycler()

            configureObservables()

            loadNotes()
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("UserDeckNotes", "UserDeckNotesActivity")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.userdecknotes_menu, menu)
        }

        // Returns true whether or not the block inflated the menu.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Hands the possibly changed deck back to the deck screen, and to no other app
        val intent = Intent("USERDECKACTIVITY_UPDATEDECK").setPackage(packageName)

        intent.putExtra("userDeck", userDeck)

        sendBroadcast(intent)

        finish()

        return false
    }

    // The device's Back hands the deck back as Up does
    override fun onBackPressed() {
        onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (
            item.itemId == R.id.item_add_new
        ) {
            logCustomEvent("add_note")

            // Null index and null note open the dialog with no note selected and no position.
            this.showNewNoteDialog(null, null)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.notes_recycler_view).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(findViewById<RecyclerView>(R.id.notes_recycler_view).context, LinearLayoutManager.VERTICAL)
        val horizontalDivider = ContextCompat.getDrawable(this@UserDeckNotesActivity, R.drawable.horizontal_divider)

        // If the drawable cannot be resolved, no divider is added at all.
        if (horizontalDivider != null) {
            dividerItemDecoration.setDrawable(horizontalDivider)
            findViewById<RecyclerView>(R.id.notes_recycler_view).addItemDecoration(dividerItemDecoration)
        }
    }

    private fun loadNotes() {
        // A deck with 3 notes gives 3 and shows the list, while a null deck or null notes gives 0
        // and shows the empty view.
        val notesAvailable = if (this.userDeck != null && this.userDeck?.notes != null) {
            this.userDeck!!.notes!!.size
        } else {
            0
        }

        if (notesAvailable > 0) {
            findViewById<RecyclerView>(R.id.notes_recycler_view).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.noNotesConstraintLayout).visibility = View.GONE

            // The fallback never applies here, because this branch runs only when the notes list
            // is non-empty.
            val itemList = this.userDeck?.notes?.toMutableList() ?: arrayListOf()

            val onItemClickListener = object: UserDeckNoteAdapter.OnItemClickListener {
                override fun onItemClick(index: Int, userDeckNote: UserDeckNote) {
                    logCustomEvent("open_note", mapOf("index" to index.toString()))

                    showNewNoteDialog(index, userDeckNote)
                }

                override fun onItemRemove(index: Int) {
                    logCustomEvent("remove_note", mapOf("index" to index.toString()))

                    DialogUtils.showYesNoDialog(
                        this@UserDeckNotesActivity,
                        getString(R.string.note_remove),
                        getString(R.string.title_alert),
                        {
                            logCustomEvent("remove_note_positive")
                            // Nothing is removed until the user confirms; index is the position
                            // the adapter reported for the row.
                            viewModel.removeNote(index)
                        },
                        {
                            logCustomEvent("remove_note_negative")
                        }
                    )
                }
            }

            // A new adapter is built on every load and replaces the previous one.
            adapter = UserDeckNoteAdapter(
                this,
                itemList,
                onItemClickListener
            )

            findViewById<RecyclerView>(R.id.notes_recycler_view).adapter = adapter
            adapter?.notifyDataSetChanged()
        } else {
            findViewById<RecyclerView>(R.id.notes_recycler_view).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.noNotesConstraintLayout).visibility = View.VISIBLE
        }
    }

    private fun configureObservables() {
        viewModel.notesActionSuccess.observe(this, Observer<Boolean> {
            // Any emitted value reloads the list, true or false alike.
            this.loadNotes()
        })

        viewModel.notesErrorMessage.observe(this, Observer<String> {
            // The emitted text is ignored and a generic error message is shown instead.
            DialogUtils.showOkDialog(this@UserDeckNotesActivity, getString(R.string.generic_error_message), getString(R.string.title_ops))
        })
    }

    private fun showNewNoteDialog(index: Int?, selectedNote: UserDeckNote?) {
        val dialog = UserDeckNoteFragment()

        dialog.userDeckNote = selectedNote
        dialog.index = index
        dialog.show(supportFragmentManager, "user_note")
    }

    override fun addNewNote(title: String, note: String) {
        logCustomEvent("create_note_positive")

        // The dialog's title and text are wrapped in a new UserDeckNote before being passed to the
        // view model.
        this.viewModel.createNewNote(
            UserDeckNote(
                title,
                note
            )
        )
    }

    override fun updateNote(index: Int, userDeckNote: UserDeckNote) {
        logCustomEvent("update_note_positive")

        this.viewModel.updateNote(index, userDeckNote)
    }

    /**
     * A cancel only logs an event and changes no data.
     */
    override fun addNewNoteCancel() {
        logCustomEvent("create_note_negative")
    }

    override fun updateNoteCancel() {
        logCustomEvent("update_note_negative")
    }
}
