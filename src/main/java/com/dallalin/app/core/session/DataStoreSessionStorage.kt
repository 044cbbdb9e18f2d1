/*
 * Persists a login session as four string entries in the Preferences DataStore that
 * context.getDataStore() returns. save writes all four in one edit transaction, read takes a
 * single snapshot and rebuilds a SessionCache, and clear empties the store.
 */
package com.dallalin.app.core.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

private val Context.sessionDataStore by preferencesDataStore(name = "session")

fun Context.getDataStore(): DataStore<Preferences> = sessionDataStore

class DataStoreSessionStorage(
    private val context: Context
) : SessionStorage {

    private val KEY_ACCESS = stringPreferencesKey("access_token")
    private val KEY_REFRESH = stringPreferencesKey("refresh_token")
    private val KEY_EMAIL = stringPreferencesKey("email")
    private val KEY_UID = stringPreferencesKey("uid")

    override suspend fun save(session: SessionCache) {
        context.getDataStore().edit { pref ->
            pref[KEY_ACCESS] = session.accessToken
            pref[KEY_REFRESH] = session.refreshToken
            pref[KEY_EMAIL] = session.email
            pref[KEY_UID] = session.userId
        }
    }

    override suspend fun read(): SessionCache? {
        // first() takes the current snapshot and stops collecting, so the caller gets no later
        // updates.
        return context.getDataStore().data.map { p ->
            val access = p[KEY_ACCESS]
            val refresh = p[KEY_REFRESH]
            val email = p[KEY_EMAIL]
            val uid = p[KEY_UID]
            
            // If any key is missing, read returns null rather than a partial session, even when
            // the other three are present.
            if (access == null || refresh == null || email == null || uid == null) {
                null
            } else {
                SessionCache(access, refresh, email, uid)
            }
        }.first()
    }

    override suspend fun clear() {
        // This removes every key in this DataStore, not only the four session keys.
        context.getDataStore().edit { it.clear() }
    }
}
