/*
 * Opens the device's map app on a geo: URI that searches for the query's term, centred on the
 * coordinates when both are given. Returns false when no app handles the intent or starting it
 * throws.
 */
package com.peldetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The default map is an action, not a caller's payload. */
class IntentNearbyHelpMapAction(
    private val context: Context,
) {
    fun show(query: NearbyHelpQuery, latitude: Double?, longitude: Double?): Boolean {
        // Both coordinates are needed; if either is null, the URI falls back to 0,0.
        val destination = if (latitude != null && longitude != null) {
            "geo:$latitude,$longitude?q=${Uri.encode(query.searchTerm)}"
        } else {
            "geo:0,0?q=${Uri.encode(query.searchTerm)}"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destination))
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
