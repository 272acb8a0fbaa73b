/*
 * Builds a chooser limited to activities the filter accepts, giving each one an explicit copy of
 * this intent.
 */
package br.com.pelrivo.extensions.intent

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

fun Intent.createChooserFiltered(context: Context, filter: (ResolveInfo) -> Boolean): Intent {
    val resInfoList = context.packageManager.queryIntentActivities(this, 0)
    val infos = resInfoList.filter(filter).toMutableList()
    return if (infos.isNotEmpty()) {
        val intents = infos.map {
            (clone() as Intent).apply {
                setPackage(it.activityInfo.packageName)
                setClassName(it.activityInfo.packageName, it.activityInfo.name)
            }
        }.toMutableList()
        // The last copy becomes the main target and is removed from the list so it isn't also an
        // initial intent; three matches give one target plus two initial intents.
        val result = Intent.createChooser(intents.removeAt(intents.size - 1), null)
        result.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
        result
    } else {
        Intent.createChooser(this, null)
    }
}
