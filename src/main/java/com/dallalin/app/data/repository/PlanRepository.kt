/*
 * Reads and writes the signed-in user's row in the Supabase "profiles" table. It loads plan type,
 * expiry and verification into a PlanState, and it updates plan fields or external links. Every
 * call first takes the user id from the auth session and filters by user_id, so each method
 * returns a failed Result when no session exists.
 */
package com.dallalin.app.data.repository

import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.domain.model.PlanType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Persiste el plan en Supabase y lee su estado.
 */
class PlanRepository {

    private val client get() = SupabaseProvider.client
    /**
     * error throws IllegalStateException, which the callers' runCatching turns into a failed
     * Result.
     */
    private suspend fun myUserId(): String = client.auth.currentUserOrNull()?.id ?: error("Sesión no iniciada")

    suspend fun getMyPlan(): Result<PlanState> = runCatching {
        val me = myUserId()
        val row = client.from("profiles")
            .select { filter { eq("user_id", me) } }
            .decodeList<PlanRow>().firstOrNull()
        // With no matching row, the default PlanState() is returned, and a null isVerified becomes
        // false.
        row?.let {
            PlanState(
                PlanType.fromString(it.planType),
                it.planExpiresAt,
                it.isVerified ?: false,
            )
        } ?: PlanState()
    }

    @Suppress("unused")
    suspend fun activatePlan(planType: PlanType): Result<Unit> = runCatching {
        val me = myUserId()
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // INITIAL gets no expiry. Any other plan expires 30 days after now, stored as an ISO-8601
        // string with its UTC offset.
        val expires = if (planType == PlanType.INITIAL) null else now.plusDays(30).toString()
        // The same UTC instant is used for both the expiry base and updated_at, so they stay
        // consistent.
        client.from("profiles").update({
            set("plan_type", planType.name)
            set("plan_expires_at", expires)
            set("is_verified", planType != PlanType.INITIAL)
            set("updated_at", now.toString())
        }) {
            filter { eq("user_id", me) }
        }
    }

    /** Guarda los enlaces externos del bizz. null los borra. */
    @Suppress("unused")
    suspend fun updateExternalLinks(links: List<String>?): Result<Unit> = runCatching {
        val me = myUserId()
        client.from("profiles").update({
            set("external_links", links)
            set("updated_at", OffsetDateTime.now(ZoneOffset.UTC).toString())
        }) {
            filter { eq("user_id", me) }
        }
    }
}
