package com.dallalin.app.features.search.data

import com.dallalin.app.core.supabase.SupabaseProvider
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

class SearchRepository {

    private val client = SupabaseProvider.client

    suspend fun searchProfiles(query: String, limit: Int = 20): List<ProfileDto> {
        val q = query.trim()
        // Trimming first means whitespace-only input returns an empty list without querying the
        // database.
        if (q.isBlank()) return emptyList()

        val like = "*$q*" // PostgREST ilike syntax
        return client.from("profiles").select {

            filter {
                // Rows must be both visible and active; these are ANDed, while the nested or block
                // passes a row if any of the four columns contains the text, ignoring case.
                eq("is_visible", true)
                eq("is_active", true)
                 or {
                ilike("display_name", like)
                ilike("headline", like)
                ilike("handle", like)
                ilike("category", like)
                }

            }
            // Results come grouped by plan_type in ascending order; order within one plan is left
            // unspecified.
            order("plan_type", Order.ASCENDING)
            limit(limit.toLong())
        }.decodeList<ProfileDto>()
    }
    /**
     * Fetches up to limit rows with no visibility, activity or ordering constraints.
     */
    suspend fun testGetAny(limit: Int = 5): List<ProfileDto> {
        return client.from("profiles").select {
            limit(limit.toLong())
        }.decodeList<ProfileDto>()
    }
}
