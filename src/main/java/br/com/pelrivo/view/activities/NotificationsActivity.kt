package br.com.pelrivo.view.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Notification
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.NotificationAdapter
import br.com.pelrivo.viewModel.NotificationsViewModel

/**
 * Esta activity é a responsável por exibir/gerenciar todas as notificações do app.
 *
 * @constructor Cria uma `NotificationsActivity` com todos os atributos já inicializados.
 */
class NotificationsActivity : BaseMenuActivity() {
    //region Atributos que controlam a tela

    private var adapter: NotificationAdapter? = null
    /**
     * This is assigned only inside the verifyInternetAndLoadView callback. Reading it before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: NotificationsViewModel

    //endregion Atributos que controlam a tela


    //region Lifecycle Activity

    /**
     * Método responsável por realizar o onCreate da `NotificationsActivity`.
     *
     * @param savedInstanceState Bundle que representa a `NotificationsActivity`, caso seja
     *  necessário restarar algum estado.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_notifications)

        verifyInternetAndLoadView {
            // The view model must exist before configureObservables subscribes to it and before
            // list() is called.
            viewModel = NotificationsViewModel(this.baseContext)

            setContentView(R.layout.activity_notifications)

            setupRecycler()
            configureObservables()

            // The progress indicator is hidden only by a true notificationsAdded emission or by an
            // error emission.
            setProgressDialogStatus(true)

            viewModel.list()
        }
    }

    /**
     * Método usado para realizar o tracking (Analytics) do ecrã.
     */
    override fun onResume() {
        super.onResume()
        logScreenView(
            "Notifications",
            "NotificationsActivity"
        )
    }

    //endregion Lifecycle Activity


    //region Métodos de configuração

    /**
     * Método responsável por configurar o RecyclerView que será o "corpo" da tela.
     */
    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.notifications_recycler_view).layoutManager =
            LinearLayoutManager(this)

        val itemDecoration = DividerItemDecoration(
            findViewById<RecyclerView>(R.id.notifications_recycler_view).context,
            DividerItemDecoration.VERTICAL
        )

        val drawable = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)

        if (drawable != null) {
            itemDecoration.setDrawable(drawable)
            findViewById<RecyclerView>(R.id.notifications_recycler_view).addItemDecoration(
                itemDecoration
            )
        }
    }

    /**
     * Método responsável por configurar os observadores necessários para atualizar o `viewModel`
     * baseado no resultado de atualizações realizadas.
     *
     * @see NotificationsViewModel.notificationsAdded
     * @see NotificationsViewModel.notificationsAPIError
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun configureObservables() {
        viewModel.notificationsAdded.observe(this) {
            // A false or null emission leaves the list and the progress indicator as they are.
            if (it == true) {
                // Each true emission builds a fresh adapter that replaces the previous one.
                adapter = NotificationAdapter(
                    this,
                    viewModel.getNotifications().toMutableList(),
                    object : NotificationAdapter.OnItemClickListener {
                        override fun onItemClick(item: Notification, index: Int) {
                            val url = item.url
                            // Items without a valid URL do nothing on click and are not logged.
                            if (url != null && URLUtil.isValidUrl(url)) {
                                logCustomEvent(
                                    "notification_selected",
                                    mapOf(
                                        "title" to item.title,
                                        "index" to index.toString()
                                    )
                                )

                                // ACTION_VIEW lets the system choose the app that opens the URL.
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                            }
                        }
                    }
                )

                findViewById<RecyclerView>(R.id.notifications_recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()

                setProgressDialogStatus(false)
            }
        }

        // Every emission is treated as a failure, whatever its value.
        viewModel.notificationsAPIError.observe(this) {
            setProgressDialogStatus(false)

            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        }
    }

    //endregion Métodos de configuração
}
