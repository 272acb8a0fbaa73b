/*
 * Lets the user search cards by name and lists the results, with each row able to hand a card back
 * to the host activity. The host must implement CardSearchFragmentListener, which supplies the
 * shared CardsViewModel, the format given to the adapter and the insertCard handler. performSearch
 * turns the progress dialog on and asks the view model to search. The resultSearch observer fills
 * the adapter and turns the dialog off. Results already cached in the view model are shown again
 * when the view is rebuilt.
 */
package br.com.pelrivo.view.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.UserDeckCardAdapter
import br.com.pelrivo.viewModel.CardsViewModel

class CardSearchFragment : Fragment() {

    /**
     * Assigned in onAttach; as a lateinit, any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: CardSearchFragmentListener
    /**
     * Null until setupRecycler runs, so the safe calls on it do nothing before then.
     */
    private var adapter: UserDeckCardAdapter? = null

    interface CardSearchFragmentListener {
        fun getCardsViewModel(): CardsViewModel
        fun getFormat(): String
        fun insertCard(card: UserDeckCard)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            listener = context as CardSearchFragmentListener
        } catch (e: ClassCastException) {
            // Rethrown with a message naming the host that lacks the interface.
            throw ClassCastException("$context must implement CardSearchFragmentListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_card_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The recycler and adapter are set up first so the adapter exists when LiveData hands an
        // already held value to the new observer.
        setupRecycler()
        configureObservables()
    }

    private fun configureObservables() {
        // Tied to viewLifecycleOwner so the observer is removed when the view is destroyed, not
        // when the fragment is.
        listener.getCardsViewModel().resultSearch.observe(viewLifecycleOwner, Observer {
            // An empty result empties the list; only a null one leaves the previous list on
            // screen. The progress dialog is dismissed below either way.
            if (it != null) {
                adapter?.updateList(it)
            }

            (activity as BaseActivity).setProgressDialogStatus(false)
        })

        // The listener returns true only for the search action, which consumes it. Unlike the icon
        // click, this path searches even when the field is empty.
        requireView().findViewById<EditText>(R.id.cardNameEditText).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    performSearch()
                    true
                }
                else -> {
                    false
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.searchImageView).setOnClickListener {
            // Only a completely empty field is skipped, so text of just spaces is still searched.
            if (requireView().findViewById<EditText>(R.id.cardNameEditText).text.toString() != "") {
                performSearch()
            }
        }
    }

    private fun setupRecycler() {
        requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.horizontal_divider)
        // If the divider drawable cannot be resolved, the list is shown without dividers.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
            requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).addItemDecoration(dividerItemDecoration)
        }

        // The adapter starts with an empty list; rows arrive through updateList.
        adapter = UserDeckCardAdapter(requireContext(), ArrayList(), listener.getFormat(), object : UserDeckCardAdapter.UserDeckCardAdapterListener {
            override fun insertCard(userDeckCard: UserDeckCard) {
                listener.insertCard(userDeckCard)
                // Inserting a card through the host also clears the search field.
                requireView().findViewById<EditText>(R.id.cardNameEditText).text.clear()
            }
        })
        requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter = adapter
        // Restore the results of a previous search, if any
        if (listener.getCardsViewModel().searchResultCards != null) {
            adapter?.updateList(listener.getCardsViewModel().searchResultCards!!)
        }
    }

    private fun performSearch() {
        requireView().findViewById<EditText>(R.id.cardNameEditText).clearFocus()
        val imm: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Read after clearFocus, so this may be another view or null.
        var view: View? = requireActivity().currentFocus

        // Hide the soft keyboard before searching
        if (view == null) {
            // With no focused view there is no window token, so the keyboard is toggled instead,
            // and only while an input method is accepting text.
            if (imm.isAcceptingText) imm.toggleSoftInput(
                InputMethodManager.HIDE_NOT_ALWAYS,
                0
            )

        } else {
            if (view is EditText) {
                view.setText(view.text.toString())
            }

            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        (activity as BaseActivity).setProgressDialogStatus(true)
        // The raw field text is the query; the result comes back through resultSearch, whose
        // observer dismisses the dialog.
        listener.getCardsViewModel().searchCards(requireView().findViewById<EditText>(R.id.cardNameEditText).text.toString())
    }
}
