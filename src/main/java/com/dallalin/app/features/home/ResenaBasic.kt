/*
 * Declares a serializable type whose only field is the integer calificacion.
 */
package com.dallalin.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class ResenaBasic(val calificacion: Int)
