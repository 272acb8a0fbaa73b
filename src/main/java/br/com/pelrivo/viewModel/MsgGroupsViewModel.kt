/*
 * Keeps a cached list of message groups for screens and passes get, create, update and delete
 * calls to the MsgGroup data object, reporting each outcome through Boolean LiveData flags. list()
 * fills msgGroups asynchronously and posts msgGroupsAdded, and filter() only stores the expression
 * and posts msgGroupsFiltered, so observers then call getMsgGroups() or getMsgGroupsByUser() to
 * read the filtered view. Until list() succeeds, those getters return empty lists. get() posts a
 * single group to msgGroupResponse and does not touch the cache.
 */
package br.com.pelrivo.viewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import br.com.pelrivo.data.firebase.MsgGroup

class MsgGroupsViewModel(context: Context) : BaseViewModel(context) {
    private var msgGroupData: MsgGroup = MsgGroup()

    private var msgGroups = mutableListOf<br.com.pelrivo.model.firebase.MsgGroup>()

    private var currentFilterExpression: String = ""

    fun getMsgGroups(): List<br.com.pelrivo.model.firebase.MsgGroup> {
        // Keeps groups whose status is "active" and whose name or description contains the stored
        // expression, ignoring case; with the initial empty expression every active group matches,
        // since contains("") is true.
        return msgGroups.filter { it.status == "active" && (it.name.contains(currentFilterExpression, true) || it.description.contains(currentFilterExpression, true)) }
    }

    fun getMsgGroupsByUser(id: String): List<br.com.pelrivo.model.firebase.MsgGroup> {
        // Uses the same text match but selects by owner id and keeps groups of any status, so the
        // user's pending groups are included.
        return msgGroups.filter { it.owner == id && (it.name.contains(currentFilterExpression, true) || it.description.contains(currentFilterExpression, true)) }
    }

    fun userHasOwnedGroups(
        userID: String
    ) = getMsgGroupsByUser(userID).isNotEmpty()

    /**
     * Indexes the full name-sorted cache from list(), with every status and no filter applied; an
     * out-of-range position throws IndexOutOfBoundsException.
     */
    fun getMsgGroup(position: Int): br.com.pelrivo.model.firebase.MsgGroup {
        return msgGroups[position]
    }

    val msgGroupResponse = MutableLiveData<br.com.pelrivo.model.firebase.MsgGroup?>()
    val msgGroupsAdded = MutableLiveData<Boolean>()
    val msgGroupsFiltered = MutableLiveData<Boolean>()
    val msgGroupsAPIError = MutableLiveData<Boolean>()
    val msgGroupDeleted = MutableLiveData<Boolean>()
    val msgGroupDeleteError = MutableLiveData<Boolean>()
    val msgGroupAdded = MutableLiveData<Boolean>()
    val msgGroupAddError = MutableLiveData<Boolean>()
    val msgGroupUpdated = MutableLiveData<Boolean>()
    val msgGroupUpdateError = MutableLiveData<Boolean>()

    fun get(firebaseID: String) {
        msgGroupData.get(
            firebaseID, {
                msgGroupResponse.postValue(it)
            }, {
                msgGroupsAPIError.postValue(true)
            }
        )
    }

    fun list() {
        msgGroupData.list(
            {
                // The cache is replaced by a name-sorted copy, so positions follow alphabetical
                // order.
                msgGroups = it.sortedBy { it.name }.toMutableList()

                msgGroupsAdded.postValue(true)
            },
            {
                msgGroupsAPIError.postValue(true)
            }
        )
    }

    fun filter(expression: String) {
        currentFilterExpression = expression

        msgGroupsFiltered.postValue(true)
    }

    fun remove(userID: String, msgGroup: br.com.pelrivo.model.firebase.MsgGroup) {
        // Only the owner of a group may remove it
        if (userID != msgGroup.owner)
            // A non-owner gets an early return with nothing posted, so observers see neither
            // success nor error.
            return

        val removed = msgGroupData.remove(msgGroup)

        if (removed) {
            // The cache is changed only after the data layer reports success; removal matches by
            // equals.
            msgGroups.remove(msgGroup)

            msgGroupDeleted.postValue(true)
        } else
            msgGroupDeleteError.postValue(true)
    }

    fun update(item: br.com.pelrivo.model.firebase.MsgGroup) {
        // The caller's object is changed in place, so if that instance is cached it drops out of
        // getMsgGroups.
        item.status = "pending"

        val updated = msgGroupData.update(item)

        if (updated)
            msgGroupUpdated.postValue(true)
        else
            msgGroupUpdateError.postValue(true)
    }

    fun addNew(item: br.com.pelrivo.model.firebase.MsgGroup) {
        // New groups are stored as pending and stay out of getMsgGroups until their status becomes
        // active.
        item.status = "pending"

        val added = msgGroupData.addNew(item)

        if (added)
            msgGroupAdded.postValue(true)
        else
            msgGroupAddError.postValue(true)
    }

    fun validateUrlDuplicity(
        url: String,
        userID: String?,
        noDuplicityCallback: () -> Unit,
        duplicityCallback: () -> Unit
    ) = msgGroupData.validateUrlDuplicity(url, userID, noDuplicityCallback, duplicityCallback)
}
