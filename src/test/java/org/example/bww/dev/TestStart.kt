package org.example.bww.dev

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.core.data.preferencesStore
import org.example.bww.dev.host.AndroidKeyStoreStandIn

/**
 * What the Robolectric host gives each test: the stand-in keystore, a settings store holding only
 * the chosen language (the DataStore singleton outlives one test's application) and a WorkManager.
 */
object TestStart {
    /** bengali null leaves the language unset, at its default. */
    fun app(bengali: Boolean? = false): WellbeingApp {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<WellbeingApp>()
        runBlocking { app.preferencesStore.edit { it.clear(); if (bengali != null) it[booleanPreferencesKey("bengali")] = bengali } }
        // WorkManager's singleton would outlive this test's application: give it a fresh one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        return app
    }
}
