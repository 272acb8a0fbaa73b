/*
 * Screen for creating a message group or editing one passed in through the intent extra, which
 * chooses the mode in both onCreate and onResume. In onCreate the view model is built and its
 * result streams observed, then the form is filled from the extra or left empty, and the listeners
 * are attached. The action button validates the form and asks the view model to check the URL for
 * duplicates. Only when none is found does it build a new MsgGroup for addNew or change the passed
 * one for update. Results come back through the observed LiveData, which show dialogs.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.webkit.URLUtil
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.MsgGroupsViewModel

class MsgGroupDataActivity : BaseActivity() {

    private lateinit var viewModel: MsgGroupsViewModel

    companion object {
        /**
         * Extra key for the group being edited; leaving it out of the intent puts the screen in
         * create mode.
         */
        const val MSG_GROUP = "mgGroup"

        fun newIntent(context: Context, mgGroup: MsgGroup): Intent {
            val intent = Intent(context, MsgGroupDataActivity::class.java)

            intent.putExtra(MSG_GROUP, mgGroup)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_msggroup_data)

        setupBackButton()

        // viewModel is lateinit and assigned only inside this block, and the button listener that
        // uses it is also registered here, so a click can never reach an uninitialized viewModel.
        verifyInternetAndLoadView {
            viewModel = MsgGroupsViewModel(baseContext)

            // Observers are attached before any listener exists, so the first save already has its
            // result dialogs in place.
            configureObservables()

            val mgGroup: MsgGroup? = intent.extras?.getParcelable(MSG_GROUP)

            // Create mode: no extra, so titles say "add/create" and the spinner keeps its default
            // selection.
            if (mgGroup == null) {
                this.title = getString(R.string.msggroup_add)

                findViewById<Button>(R.id.actionButton).text = getString(R.string.msggroup_create)

                configureSpinner()
            } else {
                this.title = getString(R.string.msggroup_edit)

                findViewById<Button>(R.id.actionButton).text = getString(R.string.msggroup_update)

                findViewById<EditText>(R.id.nameEditText).setText(Editable.Factory.getInstance().newEditable(mgGroup.name))

                findViewById<EditText>(R.id.descriptionEditText).setText(Editable.Factory.getInstance().newEditable(mgGroup.description))

                configureSpinner(mgGroup.language)

                // The icon is set here explicitly because the URL text watcher is only added later
                // in configureListeners, so the setText below does not trigger it; the substring
                // checks match those in the watcher.
                if (mgGroup.url.lowercase().contains("whatsapp")) {
                    findViewById<ImageView>(R.id.msgGroupIcon).setImageResource(R.drawable.ic_whatsapp)
                } else if (mgGroup.url.lowercase().contains("telegram")) {
                    findViewById<ImageView>(R.id.msgGroupIcon).setImageResource(R.drawable.ic_telegram)
                }

                findViewById<EditText>(R.id.urlEditText).setText(Editable.Factory.getInstance().newEditable(mgGroup.url))
            }

            configureListeners(mgGroup)
        }
    }

    override fun onResume() {
        super.onResume()

        // The extra is read again to choose the analytics screen name, so create and edit views
        // are logged separately.
        if (intent.extras?.getParcelable<MsgGroup>(MSG_GROUP) == null) {
            logScreenView("MsgGroupCreate", "MsgGroupDataActivity")
        } else {
            logScreenView("MsgGroupUpdate", "MsgGroupDataActivity")
        }
    }

    private fun configureObservables() {
        viewModel.apply {
            // Only a true value shows the success dialog; its OK action closes the screen, and
            // false is ignored.
            msgGroupAdded.observe(this@MsgGroupDataActivity) { added ->
                if (added) {
                    DialogUtils.showSuccessDialog(
                        context = this@MsgGroupDataActivity,
                        message = getString(R.string.msggroup_created_successfully),
                        title = getString(R.string.title_success),
                        okAction = {
                            this@MsgGroupDataActivity.finish()
                        }
                    )
                }
            }

            // The emitted value is ignored; any emission shows the generic error dialog.
            msgGroupAddError.observe(this@MsgGroupDataActivity) {
                DialogUtils.showOkDialog(
                    context = this@MsgGroupDataActivity,
                    message = getString(R.string.generic_error_message),
                    title =  getString(R.string.title_ops)
                )
            }

            // Unlike creation, the update success dialog has no okAction, so the screen stays open
            // for further edits.
            msgGroupUpdated.observe(this@MsgGroupDataActivity) { updated ->
                if (updated) {
                    DialogUtils.showSuccessDialog(
                        context = this@MsgGroupDataActivity,
                        message = getString(R.string.msggroup_updated_successfully)
                    )
                }
            }

            msgGroupUpdateError.observe(this@MsgGroupDataActivity) {
                DialogUtils.showOkDialog(
                    context = this@MsgGroupDataActivity,
                    message = getString(R.string.generic_error_message),
                    title =  getString(R.string.title_ops)
                )
            }
        }
    }

    private fun configureListeners(msgGroup: MsgGroup?) {
        findViewById<Button>(R.id.actionButton).setOnClickListener {
            if (validateForm()) {
                val prefs = UserPreferencesUtils(applicationContext)

                val userId = prefs.getString(UserConfiguration.USER_ID.value)

                // The owner is only passed to the duplicity check when editing an existing group
                val ownerId = if(msgGroup == null) null else userId

                // This id array is read in parallel with the msg_group_languages labels shown in
                // the spinner, so the two arrays must stay in the same order: spinner position 2
                // maps to languagesIds[2].
                val languagesIds = resources.getStringArray(R.array.search_engine_languages_id)

                // The URL is read at click time; exactly one of the two callbacks decides whether
                // the save goes ahead or the duplicity dialog is shown.
                viewModel.validateUrlDuplicity(

                    findViewById<EditText>(R.id.urlEditText).text.toString(),

                    ownerId,

                    noDuplicityCallback = {
                        if (msgGroup == null) {
                            // A new group gets its owner from the stored user id; fields come from
                            // the form as it is when the duplicity check answers.
                            val mgGroup = MsgGroup()

                            mgGroup.owner = userId

                            mgGroup.name = findViewById<EditText>(R.id.nameEditText).text.toString()
                            mgGroup.description = findViewById<EditText>(R.id.descriptionEditText).text.toString()
                            mgGroup.language = languagesIds[findViewById<Spinner>(R.id.languagesSpinner).selectedItemPosition]
                            mgGroup.url = findViewById<EditText>(R.id.urlEditText).text.toString()

                            viewModel.addNew(mgGroup)
                        } else {
                            // Edit mode changes the object passed in the intent in place and
                            // leaves its owner untouched before handing it to update.
                            msgGroup.name = findViewById<EditText>(R.id.nameEditText).text.toString()
                            msgGroup.description = findViewById<EditText>(R.id.descriptionEditText).text.toString()
                            msgGroup.language = languagesIds[findViewById<Spinner>(R.id.languagesSpinner).selectedItemPosition]
                            msgGroup.url = findViewById<EditText>(R.id.urlEditText).text.toString()

                            viewModel.update(msgGroup)
                        }

                    },

                    duplicityCallback = {
                        DialogUtils.showOkDialog(
                            context = this@MsgGroupDataActivity,
                            message = getString(R.string.msggroups_duplicity),
                            title =  this@MsgGroupDataActivity.title.toString()
                        )
                    }
                )
            }
        }

        // Keeps the icon in step with the typed URL: matching ignores case, "whatsapp" is checked
        // first so a URL containing both words shows that icon, and a URL with neither clears the
        // icon to transparent.
        findViewById<EditText>(R.id.urlEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val url = findViewById<EditText>(R.id.urlEditText).text.toString()

                if (url.lowercase().contains("whatsapp")) {
                    findViewById<ImageView>(R.id.msgGroupIcon).setImageResource(R.drawable.ic_whatsapp)
                } else if (url.lowercase().contains("telegram")) {
                    findViewById<ImageView>(R.id.msgGroupIcon).setImageResource(R.drawable.ic_telegram)
                } else {
                    findViewById<ImageView>(R.id.msgGroupIcon).setImageResource(android.R.color.transparent)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own dialog and returns
     * false. Language is tested through the spinner's selected label, not its id.
     */
    private fun validateForm(): Boolean {
        val name = findViewById<EditText>(R.id.nameEditText).text.toString()
        val description = findViewById<EditText>(R.id.descriptionEditText).text.toString()
        val language = findViewById<Spinner>(R.id.languagesSpinner).selectedItem.toString()
        val url = findViewById<EditText>(R.id.urlEditText).text.toString()

        if (name.isEmpty() || description.isEmpty() || language.isEmpty() || url.isEmpty()) {
            DialogUtils.showOkDialog(
                context = this,
                message = getString(R.string.msggroup_fill_all_fields),
                title = this.title.toString()
            )

            return false
        } else if (!URLUtil.isValidUrl(url)) {
            DialogUtils.showOkDialog(
                context = this,
                message = getString(R.string.msggroup_invalid_url),
                title = this.title.toString()
            )

            return false
        }

        return true
    }

    /**
     * Fills the spinner with the language labels and, in edit mode, selects the position of the
     * stored language id within the parallel id array; with a null currentLanguage the selection
     * is left at the adapter's default.
     */
    private fun configureSpinner(currentLanguage: String? = null) {
        ArrayAdapter.createFromResource(
            this,
            R.array.msg_group_languages,
            R.layout.spinner_item
        ).apply {
            setDropDownViewResource(R.layout.spinner_item)

            findViewById<Spinner>(R.id.languagesSpinner).adapter = this
        }

        val languagesId = resources.getStringArray(R.array.search_engine_languages_id)

        if (currentLanguage != null) {
            val currentLanguageIndex = languagesId.indexOf(currentLanguage)

            findViewById<Spinner>(R.id.languagesSpinner).setSelection(currentLanguageIndex)
        }
    }
}
