/*
 * Top-level delegate yields one shared preferences DataStore, named wellbeing_settings, for every
 * Context reading this property.
 */
package org.example.bww.dev.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.preferencesStore: DataStore<Preferences> by preferencesDataStore(name = "wellbeing_settings")
