/*
 * Serializable record carrying one profile id, private to this file.
 */
package com.dallalin.app.features.connections

import kotlinx.serialization.Serializable

@Serializable
private data class ProfileIdResult(val id: String)
