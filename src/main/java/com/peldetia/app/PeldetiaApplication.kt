/*
 * Runs the legacy name migration before the shared graph is first built, then starts the graph's
 * emergency episode once per process start.
 */
package com.peldetia.app

import android.app.Application

@Suppress("unused") // referenced from the manifest
class PeldetiaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Migrate legacy names before the graph is built and anything is read.
        LegacyNameMigration.run(this)
        // The emergency episode is started at application level.
        AppGraph.get(this).episode.start()
    }
}
