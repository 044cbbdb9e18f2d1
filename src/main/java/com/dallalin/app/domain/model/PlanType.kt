/*
 * Subscription tiers, each with a service limit, a search radius and a store product id, plus
 * lookups by name or product id.
 */
package com.dallalin.app.domain.model

enum class PlanType(val maxServices: Int?, val radiusKm: Double, val productId: String?) {
    INITIAL(maxServices = 1, radiusKm = 1.0, productId = null),
    PRO(maxServices = 5, radiusKm = 5.0, productId = "radar_pro_monthly"),
    ELITE(maxServices = 15, radiusKm = 25.0, productId = "radar_elite_monthly");

    /**
     * For example, PRO's 5.0 km gives 5000.0 m.
     */
    val maxRadiusM: Double get() = radiusKm * 1000.0

    companion object {
        /**
         * Matches names case-insensitively; null or unknown text falls back to INITIAL.
         */
        fun fromString(value: String?): PlanType = values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: INITIAL
        /**
         * INITIAL has no product id, so it is never returned; an unmatched or null id gives null.
         */
        fun fromProductId(productId: String?): PlanType? = values().firstOrNull { it.productId != null && it.productId == productId }
    }
}
