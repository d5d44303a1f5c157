package org.example.bww.dev

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.data.preferencesStore
import org.example.bww.dev.host.AndroidKeyStoreStandIn

/**
 * What the Robolectric host gives each test: the stand-in keystore, and a settings store holding
 * only the chosen language (the DataStore singleton outlives one test's application).
 */
object TestStart {
    fun app(bengali: Boolean = false): WellbeingApp {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<WellbeingApp>()
        runBlocking { app.preferencesStore.edit { it.clear(); it[booleanPreferencesKey("bengali")] = bengali } }
        return app
    }
}
