/*
 * Starts Firebase when the process launches and, only if that succeeds, installs the Play
 * Integrity App Check provider. It also supplies WorkManager's configuration and lazily holds the
 * AppGraph.
 */
package org.example.bww.dev

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck

open class WellbeingApp : Application(), Configuration.Provider {
    /**
     * Built on first access, so the database and repositories are not created during onCreate.
     */
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        val firebaseApp = FirebaseApp.initializeApp(this)
        if (firebaseApp == null) {
            Log.e("MatriSheba", "Firebase initialization failed. Check google-services.json.")
            return
        }
        val appCheck = FirebaseAppCheck.getInstance(firebaseApp)
        AppCheckProviderInstaller.install(appCheck)
        Log.i("MatriSheba", "Firebase App Check initialization completed.")
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
