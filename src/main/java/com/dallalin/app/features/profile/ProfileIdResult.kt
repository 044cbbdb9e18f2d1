/*
 * Wraps a single id string for kotlinx.serialization encoding and decoding.
 */
package com.dallalin.app.features.profile

import kotlinx.serialization.Serializable

@Serializable
data class ProfileIdResult(val id: String)
