/*
 * Wraps one string read from or written to a JSON "id" field.
 */
package com.dallalin.app.core.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileIdDTO(@SerialName("id") val id: String)
