/*
 * Renames files whose names start with OLD so they start with NEW, in the shared_prefs, databases
 * and files directories. It then deletes notification channels whose ids start with OLD. Nothing
 * records that it ran. A repeat run finds nothing to change, unless a file with the old prefix
 * reappears.
 */
package com.peldetia.app

import android.app.NotificationManager
import android.content.Context
import java.io.File

/**
 * One-time housekeeping after the app's rename from the working name.
 *
 * Files that still carry the old name prefix are renamed to the new one,
 * and notification channels created under the old prefix are removed.
 */
object LegacyNameMigration {

    private const val OLD = "ligaya"
    private const val NEW = "peldetia"

    fun run(context: Context) {
        // Without a data directory, nothing is done, channels included.
        val dir = context.applicationInfo.dataDir?.let(::File) ?: return
        renameFiles(File(dir, "shared_prefs"))
        renameFiles(File(dir, "databases"))
        renameFiles(context.filesDir)
        removeOldNotificationChannels(context)
    }

    /**
     * ligaya_prefs.xml -> peldetia_prefs.xml for every file that still carries
     * the old name. Never overwrites a file that already exists.
     */
    private fun renameFiles(dir: File) {
        // listFiles returns null for a missing directory, which is then skipped.
        val entries = dir.listFiles() ?: return
        for (entry in entries) {
            val name = entry.name
            if (!name.startsWith(OLD)) continue
            val renamed = NEW + name.removePrefix(OLD)
            val target = File(dir, renamed)
            // When both names exist, the old file is left where it is.
            if (target.exists()) continue
            // The result of renameTo is ignored; a failed rename leaves the old file in place.
            entry.renameTo(target)
        }
    }

    /**
     * Deletes the notification channels created under the old ID prefix.
     */
    private fun removeOldNotificationChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.notificationChannels
            .filter { it.id.startsWith(OLD) }
            .forEach { manager.deleteNotificationChannel(it.id) }
    }
}
