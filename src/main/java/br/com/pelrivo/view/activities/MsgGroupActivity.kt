/*
 * Shows the details of a message group passed in the launching intent, and lets the user open its
 * link, share it, and, if they own it, edit or delete it. onCreate renders the intent's copy once
 * the internet check passes and wires the view model's observers. onResume then asks the view
 * model to reload the group by its firebaseID, and the response re-renders the same views.
 * Deletion goes through a yes/no dialog and the view model, whose success or error live data
 * drives the closing dialog. The menu and its actions always read the intent's copy, not the
 * reloaded group.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.LanguageUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.viewModel.MsgGroupsViewModel
import java.util.Locale

class MsgGroupActivity : BaseActivity() {

    /**
     * Assigned only inside the verifyInternetAndLoadView callback in onCreate, and read later by
     * onResume and the delete action.
     */
    private lateinit var viewModel: MsgGroupsViewModel

    override fun onResume() {
        super.onResume()

        logScreenView("MsgGroupDetail", "MsgGroupActivity")

        val extras = this.intent.extras
        var mgGroup: MsgGroup? = null

        if (extras != null) {
            mgGroup = extras.getParcelable(MSG_GROUP)

            mgGroup?.let {
                // Runs on every resume, so coming back from the screen opened by item_edit
                // re-renders through msgGroupResponse.
                it.firebaseID?.let { firebaseID ->
                    this.viewModel.get(firebaseID)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.title = getString(R.string.msggroup_details)

        val extras = this.intent.extras
        var mgGroup: MsgGroup? = null

        if (extras != null) {
            mgGroup = extras.getParcelable(MSG_GROUP)
        }

        setContentView(R.layout.activity_msggroup)

        this.setupBackButton()

        // The view model, the observers and the first render all depend on this callback running.
        this.verifyInternetAndLoadView {
            this.viewModel = MsgGroupsViewModel(this.baseContext)

            this.configureObservables()

            mgGroup?.let {
                this.setupView(it)
            }
        }
    }

    private fun setupView(mgGroup: MsgGroup) {
        this.findViewById<TextView>(R.id.nameTextView).text = mgGroup.name
        this.findViewById<TextView>(R.id.languageTextView).text =
            LanguageUtils.getLanguageById(this, mgGroup.language)
        this.findViewById<TextView>(R.id.descriptionTextView).text =
            mgGroup.description

        if (mgGroup.url.lowercase(Locale.getDefault())
                .contains("whatsapp")
        ) {
            this.findViewById<ImageView>(R.id.msgGroupIcon)
                .setImageResource(R.drawable.ic_whatsapp)
        } else if (mgGroup.url.lowercase(Locale.getDefault())
                .contains("telegram")
        ) {
            this.findViewById<ImageView>(R.id.msgGroupIcon)
                .setImageResource(R.drawable.ic_telegram)
        }

        // setupView can run twice, first for the intent copy and then for the reloaded group;
        // setting the listener again replaces the old one, so a click opens the latest URL.
        val enterButton = this.findViewById<Button>(R.id.enterButton)
        enterButton.setOnClickListener {
            logCustomEvent(
                "open_msggroup",
                mapOf("name" to mgGroup.name)
            )

            openUrl(mgGroup.url)
        }
    }

    private fun configureObservables() {
        // Only a true value shows the success dialog, and dismissing it finishes this screen;
        // false is ignored.
        this.viewModel.msgGroupDeleted.observe(this, Observer<Boolean> { success ->
            if (success) {
                DialogUtils.showSuccessDialog(
                    this,
                    getString(R.string.msggroup_deleted_successfully),
                    getString(R.string.title_success)
                ) {
                    this.finish()
                }
            }
        })

        this.viewModel.msgGroupDeleteError.observe(this, Observer {
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        })

        // A null response is skipped, so the views keep what they last showed.
        this.viewModel.msgGroupResponse.observe(this, Observer {
            it?.let { msgGroup ->
                this.setupView(msgGroup)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.verifyMaintenanceAndLoadMenu {
            if (NetworkUtils.isConnected(this)) {
                // With no connection nothing is inflated, so the menu stays empty, yet true is
                // still returned.
                this.menuInflater.inflate(R.menu.msggroup_menu, menu)
                val userId =
                    UserPreferencesUtils(applicationContext).getString(UserConfiguration.USER_ID.value)
                val intentGroup = (this.intent.extras?.getParcelable(MSG_GROUP) as? MsgGroup)
                var isOwner = false

                // Edit and delete are only offered to the group's owner
                if (intentGroup?.owner.isNullOrBlank()
                        .not() && userId.isBlank().not() && intentGroup?.owner == userId
                ) {
                    isOwner = true
                }

                menu?.findItem(R.id.item_edit)?.isVisible = isOwner
                menu?.findItem(R.id.item_delete)?.isVisible = isOwner
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val extras = this.intent.extras
        var mgGroup: MsgGroup? = null

        // Without the extra, or with a null group, no item is handled here.
        if (extras != null) {
            mgGroup = extras.getParcelable(MSG_GROUP)

            mgGroup?.let {
                if (item.itemId == R.id.item_edit) {
                    this.startActivity(MsgGroupDataActivity.newIntent(this, it))
                }

                if (item.itemId == R.id.item_delete) {
                    DialogUtils.showYesNoDialog(
                        this,
                        getString(R.string.msggroup_remove),
                        getString(R.string.title_alert),
                        {
                            // The stored user id is sent along with the group; the result arrives
                            // through msgGroupDeleted or msgGroupDeleteError.
                            this.viewModel.remove(
                                UserPreferencesUtils(this@MsgGroupActivity.applicationContext).getString(UserConfiguration.USER_ID.value),
                                it
                            )
                        },
                        {}
                    )
                }

                if (item.itemId == R.id.item_share) {
                    val sendIntent = Intent()

                    sendIntent.action = Intent.ACTION_SEND
                    // The shared text is the name, a blank line, then the URL.
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "${it.name}\n\n${it.url}"
                    )
                    sendIntent.type = "text/plain"

                    this.startActivity(
                        Intent.createChooser(sendIntent, getString(R.string.share_title))
                    )
                }
            }
        }

        // Handled items still fall through, so the base class decides the return value.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Key for the parcelable group; newIntent writes it, and every read in this class uses it.
         */
        const val MSG_GROUP = "mgGroup"

        fun newIntent(context: Context, mgGroup: MsgGroup) =
            Intent(context, MsgGroupActivity::class.java).also {
                it.putExtra(MSG_GROUP, mgGroup)
            }
    }
}
