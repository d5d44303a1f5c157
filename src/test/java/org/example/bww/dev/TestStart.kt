package org.example.bww.dev

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.data.preferencesStore
import org.example.bww.dev.host.AndroidKeyStoreStandIn

/**
 * What the Robolectric host gives each test: the stand-in keystore, and an empty settings store
 * (the DataStore singleton outlives one test's application).
 */
object TestStart {
    fun app(): WellbeingApp {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<WellbeingApp>()
        runBlocking { app.preferencesStore.edit { it.clear() } }
        return app
    }
}
