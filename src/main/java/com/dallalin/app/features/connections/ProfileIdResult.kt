/*
 * Serializable record carrying one profile id, internal to this module.
 */
package com.dallalin.app.features.connections

import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileIdResult(val id: String)
