/*
 * Wraps session restoration as a suspend call returning authUseCases.restoreSession()'s Boolean.
 */
package com.dallalin.app.core.navigation

import com.dallalin.app.core.di.AuthUseCases

internal class RestoreSessionCheck(
  private val authUseCases: AuthUseCases,
) {
  suspend operator fun invoke(): Boolean = authUseCases.restoreSession()
}
