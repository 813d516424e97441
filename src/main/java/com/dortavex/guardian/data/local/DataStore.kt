package com.dortavex.guardian.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file that TokenManager keeps the child accounts in. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "guardian_session")
