/*
 * Suspend contract for saving, reading and clearing one SessionCache.
 */
package com.dallalin.app.core.session

interface SessionStorage {
    suspend fun save(session: SessionCache)
    suspend fun read(): SessionCache?
    suspend fun clear()
}
