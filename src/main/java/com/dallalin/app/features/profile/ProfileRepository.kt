/*
 * Fetches one user's profile row from the Supabase REST endpoint with a plain Ktor client and
 * turns it into a Profile. getProfileByUserId builds the URL from string resources, picks a bearer
 * token, sends the GET, parses the body as a JSON array and passes its first element to toProfile.
 * toProfile relies on optStringOrNull so that absent or JSON-null columns become Kotlin null. One
 * HttpClient is created per repository instance and shared by all its calls.
 */
package com.dallalin.app.features.profile

import android.content.Context
import com.dallalin.app.R
import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.auth.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import org.json.JSONArray
import org.json.JSONObject

class ProfileRepository(
    private val context: Context
) {
    private val http = HttpClient(OkHttp)

    suspend fun getProfileByUserId(userId: String): Profile? {
        // Kanoniek: geen trailing slash, geen dubbele //
        val url = context.getString(R.string.supabase_url).trim().trimEnd('/')
        val key = context.getString(R.string.supabase_anon_key).trim()

        val session = SupabaseProvider.client.auth.currentSessionOrNull()
        // With no signed-in session, the anon key is also sent as the bearer token, so the request
        // runs with anonymous rights.
        val accessToken = session?.accessToken ?: key

        val endpoint =
            "$url/rest/v1/profiles" +
                    "?user_id=eq.${userId.encodeURLParameter()}" +
                    "&select=*"

        val response = http.get(endpoint) {
            header("apikey", key)
            header("Authorization", "Bearer $accessToken")
            header("Accept", "application/json")
        }

        val body: String = response.bodyAsText()
        // A body that is not a JSON array makes this throw JSONException.
        val arr = JSONArray(body)

        // If several rows match, only the first is used. An empty array gives null.
        return if (arr.length() == 0) null else toProfile(arr.getJSONObject(0))
    }

    /**
     * optString alone would turn a JSON null into the text "null". isNull catches both missing
     * keys and explicit nulls first.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key, null)

    private fun toProfile(o: JSONObject): Profile {
        val tagsArray = o.optJSONArray("tags")
        val tags = buildList {
            if (tagsArray != null) {
                for (i in 0 until tagsArray.length()) {
                    add(tagsArray.optString(i))
                }
            }
        }

        // id and displayName use plain optString, so missing values become empty strings.
        // isVisible and isActive default to true when absent, while the other booleans default to
        // false.
        return Profile(
            id = o.optString("id"),
            userId = o.optStringOrNull("user_id"),
            displayName = o.optString("display_name"),

            handle = o.optStringOrNull("handle"),
            avatarUrl = o.optStringOrNull("avatar_url"),
            headline = o.optStringOrNull("headline"),
            bio = o.optStringOrNull("bio"),

            country = o.optStringOrNull("country"),
            city = o.optStringOrNull("city"),
            timezone = o.optStringOrNull("timezone"),
            phone = o.optStringOrNull("phone"),
            email = o.optStringOrNull("email"),

            website = o.optStringOrNull("website"),
            website1 = o.optStringOrNull("website1"),
            website2 = o.optStringOrNull("website2"),
            website3 = o.optStringOrNull("website3"),
            website4 = o.optStringOrNull("website4"),

            category = o.optStringOrNull("category"),
            tags = tags,

            isVerified = o.optBoolean("is_verified", false),
            isVisible = o.optBoolean("is_visible", true),
            isActive = o.optBoolean("is_active", true),

            shareLocation = o.optBoolean("share_location", false),
            locationPrecisionM = if (o.isNull("location_precision_m")) null else o.optInt("location_precision_m"),
        )
    }
}
