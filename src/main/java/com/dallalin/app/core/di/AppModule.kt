/*
 * Builds the app's repositories and use-case bundles by hand. PlanRepository, BillingManager and
 * RadarRepository are kept in private nullable fields, created on the first request and returned
 * on every later call. Auth, profile and rating providers build new repositories and use cases on
 * every call and group them into holder objects. Call order does not matter, because
 * provideBillingManager fetches its PlanRepository through providePlanRepository.
 */
package com.dallalin.app.core.di

import android.content.Context
import com.dallalin.app.core.billing.BillingManager
import com.dallalin.app.core.session.DataStoreSessionStorage
import com.dallalin.app.data.remote.SupabaseAuthRemoteDataSource
import com.dallalin.app.data.repository.AuthRepositoryImpl
import com.dallalin.app.data.repository.PlanRepository
import com.dallalin.app.data.repository.ProfileRepositoryImpl
import com.dallalin.app.data.repository.RatingRepositoryImpl
import com.dallalin.app.domain.usecase.GetCachedUserUseCase
import com.dallalin.app.domain.usecase.GetRatingUseCase
import com.dallalin.app.domain.usecase.GetReviewsUseCase
import com.dallalin.app.domain.usecase.GetUserProfileUseCase
import com.dallalin.app.domain.usecase.GetUserReviewForTargetUseCase
import com.dallalin.app.domain.usecase.RestoreSessionUseCase
import com.dallalin.app.domain.usecase.SignInUseCase
import com.dallalin.app.domain.usecase.SignInWithGoogleUseCase
import com.dallalin.app.domain.usecase.SignOutUseCase
import com.dallalin.app.domain.usecase.SignUpUseCase
import com.dallalin.app.domain.usecase.SubmitReviewUseCase
import com.dallalin.app.domain.usecase.UpdateUserProfileUseCase
import com.dallalin.app.features.home.RadarRepository

/**
 * Manual dependency injection singleton.
 * Provides all the wiring needed to create UseCases from the outside.
 */
object AppModule {

    /**
     * Creates the BillingManager on the first call and returns that same instance afterward, so
     * the context passed to later calls is ignored.
     */
    fun provideBillingManager(context: Context): BillingManager {
        if (_billingManager == null) {
            val planRepo = providePlanRepository()
            // The lambda passes each plan type BillingManager hands it to activatePlan on the
            // cached PlanRepository, the same instance other callers get from
            // providePlanRepository.
            _billingManager = BillingManager(context) { planType ->
                planRepo.activatePlan(planType)
            }
        }
        return _billingManager!!
    }

    /**
     * Lazy caches: each stays null until its provide method first runs, and nothing here clears
     * them.
     */
    private var _planRepository: PlanRepository? = null
    private var _billingManager: BillingManager? = null
    private var _radarRepository: RadarRepository? = null

    fun provideRadarRepository(context: Context): RadarRepository {
        if (_radarRepository == null) {
            // Only the application context is kept, so the cached repository does not hold
            // whichever Activity or other context called first.
            _radarRepository = RadarRepository(context.applicationContext)
        }
        return _radarRepository!!
    }

    // ===================================================================
    // Plan
    // ===================================================================

    fun providePlanRepository(): PlanRepository {
        if (_planRepository == null) {
            _planRepository = PlanRepository()
        }
        return _planRepository!!
    }

    // ===================================================================
    // Auth
    // ===================================================================

    fun provideAuthUseCases(context: Context): AuthUseCases {
        // Nothing is cached here: each call makes new session storage, a new remote source and a
        // new repository, so two calls return bundles backed by different AuthRepositoryImpl
        // instances.
        val sessionStorage = DataStoreSessionStorage(context)
        val remoteDataSource = SupabaseAuthRemoteDataSource()
        val repository = AuthRepositoryImpl(
            remote = remoteDataSource,
            storage = sessionStorage
        )
        return AuthUseCases(
            signIn = SignInUseCase(repository),
            signInWithGoogle = SignInWithGoogleUseCase(repository),
            signUp = SignUpUseCase(repository),
            getCachedUser = GetCachedUserUseCase(repository),
            restoreSession = RestoreSessionUseCase(repository),
            signOut = SignOutUseCase(repository)
        )
    }

    // ===================================================================
    // Profile
    // ===================================================================

    fun provideProfileUseCases(): ProfileUseCases {
        // As with auth, each call builds a fresh repository, and both profile use cases in the
        // bundle share it.
        val repository = ProfileRepositoryImpl()
        return ProfileUseCases(
            getUserProfile = GetUserProfileUseCase(repository),
            updateProfile = UpdateUserProfileUseCase(repository)
        )
    }

    // ===================================================================
    // Rating
    // ===================================================================

    fun provideRatingUseCases(): RatingUseCases {
        // A new RatingRepositoryImpl per call, shared by all four rating use cases in the returned
        // bundle.
        val repository = RatingRepositoryImpl()
        return RatingUseCases(
            getRating = GetRatingUseCase(repository),
            submitReview = SubmitReviewUseCase(repository),
            getUserReviewForTarget = GetUserReviewForTargetUseCase(repository),
            getReviews = GetReviewsUseCase(repository)
        )
    }
}
