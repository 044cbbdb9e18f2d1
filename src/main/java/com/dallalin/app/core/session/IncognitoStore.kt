/*
 * Contract for per-user incognito flags alongside a single tracked active user id.
 */
package com.dallalin.app.core.session

interface IncognitoStore {
    fun getActiveUserId(): String
    fun isIncognito(userId: String): Boolean
    fun setIncognito(userId: String, enabled: Boolean)
    fun setActiveUserId(userId: String)
    fun clearActiveUser()
}
