/*
 * Defines navigation route patterns as strings with {placeholders}, plus builder functions that
 * fill them in to produce concrete destinations. Each builder must keep its pattern's segment
 * order. Only the radar builders URL-encode a value, the display name, while ids are inserted
 * unchanged.
 */
package com.dallalin.app.core.navigation

import java.net.URLEncoder

object Routes {

    const val RADAR_GPS = "radar_gps/{profileId}/{displayName}"
    const val BIZZ = "radar_link"
    /**
     * Same value as BIZZ.
     */
    const val RADAR_LINK = "radar_link"
    const val RADAR_BLUETOOTH = "radar_bluetooth/{profileId}/{displayName}"

    /**
     * URLEncoder turns spaces into +, so "Ana María" becomes "Ana+Mar%C3%ADa" in the last segment.
     */
    fun radarBluetooth(profileId: String, displayName: String): String =
        "radar_bluetooth/$profileId/${URLEncoder.encode(displayName, "UTF-8")}"

    fun radarGPS(profileId: String, displayName: String): String =
        "radar_gps/$profileId/${URLEncoder.encode(displayName, "UTF-8")}"

    fun profile(profileId: String): String = "profile/$profileId"

    const val MESSAGES = "messages"

    const val NOTIFICATIONS = "notifications"

    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"

    const val COMPLETE_PROFILE = "complete_profile"

    const val SEARCH_PROFILE = "search_profile"

    const val SEARCH = "search"
    const val HOME = "home"

    const val CONNECTIONS = "connections/{myProfileId}"
    const val CHAT = "chat/{convId}/{myId}"

    fun buildChatRoute(convId: String, myId: String) =
        "chat/$convId/$myId"

    const val PROFILE = "profile?userId={userId}"

    /**
     * With null the query is dropped: null gives "profile", while "42" gives "profile?userId=42".
     */
    fun buildProfileRoute(userId: String? = null) =
        if (userId != null) "profile?userId=$userId" else "profile"

    fun buildConnectionsRoute(myProfileId: String): String =
        "connections/$myProfileId"

    // ⚙️ Settings
    const val SETTINGS = "settings"

    // 📋 Planes disponibles
    const val PLANES = "planes"

    const val RADAR_TERMS = "radar_terms"
}
