/*
 * The view model backs a profile screen. It works out whose profile to show, then builds that
 * profile with its connection count, plan details, services, reviews and rating, and publishes all
 * of it through one StateFlow of ProfileState. Each action (submitting a review, editing the
 * profile, adding, updating or deleting a service) launches a coroutine and calls a use case or
 * repository. On success it calls loadProfile again, so state is rebuilt by reloading rather than
 * patched in place. The reviewer id, profile id and service count are read from state, so they
 * only hold values after loadProfile has filled them.
 */
package com.dallalin.app.features.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dallalin.app.core.di.AuthUseCases
import com.dallalin.app.core.di.ProfileUseCases
import com.dallalin.app.core.di.RatingUseCases
import com.dallalin.app.data.repository.ConnectionRepository
import com.dallalin.app.data.repository.PlanRepository
import com.dallalin.app.data.repository.ServiceRepository
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.domain.model.UserProfile
import com.dallalin.app.domain.model.UserRating
import com.dallalin.app.domain.model.UserReview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authUseCases: AuthUseCases,
    private val profileUseCases: ProfileUseCases,
    private val ratingUseCases: RatingUseCases
) : ViewModel() {

    /**
     * These repositories are built by the view model itself, so they live exactly as long as it
     * does.
     */
    private val serviceRepository = ServiceRepository()
    private val connectionRepository = ConnectionRepository()
    private val planRepository = PlanRepository()

    /**
     * Every write copies the current value. Fields not named in a write keep their old contents,
     * so a service list from an earlier load stays until a later load replaces it.
     */
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state

    fun loadProfile(explicitUserId: String? = null) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            val currentUser = authUseCases.getCachedUser()
            val currentUserId = currentUser?.id ?: ""
            val targetUserId = when {
                // A null or blank id, or the literal text {userId}, falls back to the cached user.
                // For example, loadProfile("{userId}") with cached user "u1" loads "u1".
                explicitUserId.isNullOrBlank() || explicitUserId == "{userId}" -> currentUserId
                else -> explicitUserId
            }
            // With no cached user and no usable explicit id, the target is blank, so loading stops
            // with an error and nothing else is fetched.
            if (targetUserId.isBlank()) {
                _state.value = _state.value.copy(isLoading = false, error = "No se pudo identificar al usuario.")
                return@launch
            }
            // This flag decides two things: whether the plan is looked up, and whether the
            // viewer's own review of the target is fetched.
            val isMyProfile = targetUserId == currentUserId
            _state.value = _state.value.copy(
                currentUserId = currentUserId,
                isMyProfile = isMyProfile
            )

            // If the profile fails to load, only the error is set, and loading still goes on to
            // the ratings below.
            profileUseCases.getUserProfile(targetUserId).onSuccess { profile ->
                val connections = connectionRepository.getMyConnections(profile.id)
                // This is a var because the plan callback may replace it with plan fields.
                var enriched = profile.copy(connectionsCount = connections.size)
                if (isMyProfile) {
                    // The plan is merged only into the viewer's own profile. If the plan lookup
                    // fails, the profile keeps the plan values it already had.
                    planRepository.getMyPlan().onSuccess { plan ->
                        enriched = enriched.copy(
                            isVerified = plan.isVerified,
                            planType = plan.planType,
                            planExpiresAt = plan.expiresAt
                        )
                    }
                }
                _state.value = _state.value.copy(
                    profile = enriched
                )
                // Services are looked up by the profile's id, not its user id. If that lookup
                // fails, the previous list stays.
                serviceRepository.getServicesByProfileId(enriched.id).onSuccess {
                    _state.value = _state.value.copy(services = it)
                }
            }.onFailure { error ->
                _state.value = _state.value.copy(error = error.message)
            }

            ratingUseCases.getReviews(targetUserId).onSuccess { reviews ->
                val rating = if (reviews.isNotEmpty()) {
                    // The average is computed here from the reviews. For example, ratings 5, 4 and
                    // 3 give 4.0f with votesCount 3. The empty case is handled separately, so
                    // average never runs on an empty list, which would give NaN.
                    val avg = reviews.map { it.rating }.average().toFloat()
                    UserRating(userId = targetUserId, averageScore = avg, votesCount = reviews.size)
                } else {
                    UserRating(userId = targetUserId, averageScore = 0f, votesCount = 0)
                }
                _state.value = _state.value.copy(rating = rating, reviews = reviews)
            }.onFailure {
                // The stored rating is a fallback used only when reviews fail to load. In that
                // case the reviews list in state is left unchanged.
                ratingUseCases.getRating(targetUserId).onSuccess { rating ->
                    _state.value = _state.value.copy(rating = rating)
                }
            }
            // The viewer's own review of the target is fetched only when they are signed in and
            // looking at someone else's profile.
            if (!isMyProfile && currentUserId.isNotEmpty()) {
                ratingUseCases.getUserReviewForTarget(targetUserId, currentUserId).onSuccess { review ->
                    _state.value = _state.value.copy(myReview = review)
                }
            }
            // isLoading is cleared at the end whichever of the steps above failed.
            _state.value = _state.value.copy(isLoading = false)
        }
    }

    fun submitReview(rating: Int, comment: String) {
        // The method returns without any feedback if no profile is loaded, the profile has no
        // userId, or no user was identified by loadProfile.
        val profile = _state.value.profile ?: return
        val targetUserId = profile.userId ?: return
        val reviewerId = _state.value.currentUserId
        if (reviewerId.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val review = UserReview(
                targetUserId = targetUserId,
                reviewerId = reviewerId,
                rating = rating,
                comment = comment
            )
            ratingUseCases.submitReview(review).onSuccess {
                // Reloading the target refreshes the rating, the reviews and the viewer's own
                // review, and that reload also clears isLoading.
                loadProfile(targetUserId)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
            }
        }
    }

    /**
     * The chosen image is read fully into memory. With a null Uri or a stream that cannot be
     * opened, null bytes are passed on.
     */
    fun updateProfile(context: Context, updatedProfile: UserProfile, imageUri: Uri?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            val imageBytes = imageUri?.let {
                runCatching { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }.getOrNull()
            }
            profileUseCases.updateProfile(updatedProfile, imageBytes).onSuccess {
                loadProfile(updatedProfile.userId)
                // loadProfile only launches a new coroutine, so onResult(true) runs before the
                // reload has finished.
                onResult(true)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
                onResult(false)
            }
        }
    }

    fun logout(onSuccess: () -> Unit) {
        viewModelScope.launch {
            authUseCases.signOut()
            // The callback runs after signOut returns.
            onSuccess()
        }
    }

    fun addService(
        context: Context,
        title: String,
        description: String,
        mediaUri: Uri?,
        onResult: (Boolean) -> Unit
    ) {
        val profile = _state.value.profile ?: return
        // Adding a service requires a loaded profile with an id. Otherwise the call returns
        // without invoking onResult.
        val profileId = profile.id ?: return
        viewModelScope.launch {
            // INITIAL is used when there is no profile or no plan type on it. A null maxServices
            // means no limit. For example, maxServices 1 with one service already loaded sets a
            // notice and reports false.
            val currentPlan = _state.value.profile?.planType ?: PlanType.INITIAL
            val maxPublications = currentPlan.maxServices
            if (maxPublications != null && _state.value.services.size >= maxPublications) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    notice = "Tu plan permite $maxPublications publicación(es). Mejora tu plan para publicar más."
                )
                onResult(false)
                return@launch
            }
            _state.value = _state.value.copy(isLoading = true, notice = null)
            var bytes: ByteArray? = null
            // jpg is the extension used when no media is attached.
            var ext = "jpg"

            if (mediaUri != null) {
                val contentResolver = context.contentResolver
                val mimeType = contentResolver.getType(mediaUri)
                // Only these MIME types are recognised. Any other type, or a null type, is
                // uploaded as jpg.
                ext = when (mimeType) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "application/pdf" -> "pdf"
                    else -> "jpg"
                }
                // A file that can no longer be opened fails the request like a failed upload.
                bytes = runCatching { contentResolver.openInputStream(mediaUri)?.use { it.readBytes() } }.getOrElse { error ->
                    _state.value = _state.value.copy(isLoading = false, error = error.message)
                    onResult(false)
                    return@launch
                }
            }

            // A pdf becomes a DOCUMENT. Everything else, including a service with no media, is
            // marked IMAGE.
            val service = com.dallalin.app.domain.model.UserService(
                profileId = profileId,
                title = title,
                description = description,
                mediaType = if (ext == "pdf") "DOCUMENT" else "IMAGE"
            )

            serviceRepository.createService(service, bytes, ext).onSuccess {
                loadProfile(_state.value.profile?.userId)
                onResult(true)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
                onResult(false)
            }
        }
    }

    fun updateService(
        context: Context,
        serviceId: String,
        title: String,
        description: String,
        mediaUri: Uri?,
        keepExistingMedia: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        val profile = _state.value.profile ?: return
        val profileId = profile.id ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            var bytes: ByteArray? = null
            // A null extension together with null bytes tells the repository that no new file came
            // with the update.
            var ext: String? = null

            if (mediaUri != null) {
                val contentResolver = context.contentResolver
                val mimeType = contentResolver.getType(mediaUri)
                ext = when (mimeType) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "application/pdf" -> "pdf"
                    else -> "jpg"
                }
                // A file that can no longer be opened fails the request like a failed upload.
                bytes = runCatching { contentResolver.openInputStream(mediaUri)?.use { it.readBytes() } }.getOrElse { error ->
                    _state.value = _state.value.copy(isLoading = false, error = error.message)
                    onResult(false)
                    return@launch
                }
            }

            // The existing service is looked up in the loaded list. Its media URL is kept only
            // when keepExistingMedia is set.
            val existingService = _state.value.services.firstOrNull { it.id == serviceId }
            val mediaUrl = if (keepExistingMedia) existingService?.mediaUrl else null
            // The elvis operator binds before the if/else. Keeping media therefore reuses the old
            // type, or IMAGE if that is missing. Not keeping media gives IMAGE. A new pdf below
            // overrides either result with DOCUMENT.
            val mediaType = if (keepExistingMedia) existingService?.mediaType ?: "IMAGE" else "IMAGE"
            val service = com.dallalin.app.domain.model.UserService(
                id = serviceId,
                profileId = profileId,
                title = title,
                description = description,
                mediaUrl = mediaUrl,
                mediaType = if (ext == "pdf") "DOCUMENT" else mediaType
            )

            serviceRepository.updateService(service, bytes, ext).onSuccess {
                loadProfile(_state.value.profile?.userId)
                onResult(true)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
                onResult(false)
            }
        }
    }

    fun deleteService(serviceId: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            // Deleting does not need a loaded profile. If none is loaded, the reload gets a null
            // id and falls back to the cached user.
            serviceRepository.deleteService(serviceId).onSuccess {
                loadProfile(_state.value.profile?.userId)
                onResult(true)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
                onResult(false)
            }
        }
    }

    fun clearError() {
        // Only the error is cleared. Any plan-limit notice stays in state.
        _state.value = _state.value.copy(error = null)
    }
}
