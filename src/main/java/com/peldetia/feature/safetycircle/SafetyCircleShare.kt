/*
 * Hands a circle invite link to the system share sheet as one plain-text message that names who
 * is inviting, so the receiving app gets a single text body.
 */
package com.peldetia.feature.safetycircle

import android.content.Context
import android.content.Intent

object SafetyCircleShare {
    /** Opens the chooser with [link]; a null or blank [name] leaves the inviter unnamed. */
    fun shareInvite(context: Context, link: String, name: String?) {
        val who = name?.takeIf { it.isNotBlank() } ?: "Someone"
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$who invited you to their Safety Circle on Peldetia: $link")
        }
        // A context outside an activity needs a new task to start the chooser.
        val chooser = Intent.createChooser(share, "Share invite link")
        if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
