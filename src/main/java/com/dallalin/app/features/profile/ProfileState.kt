package com.dallalin.app.features.profile

import com.dallalin.app.domain.model.UserProfile
import com.dallalin.app.domain.model.UserRating
import com.dallalin.app.domain.model.UserReview
import com.dallalin.app.domain.model.UserService

// UI State for Profile screen
data class ProfileState(
    val profile: UserProfile? = null,
    val rating: UserRating? = null,
    val reviews: List<UserReview> = emptyList(),
    val services: List<UserService> = emptyList(),
    val myReview: UserReview? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val isMyProfile: Boolean = false,
    val currentUserId: String = ""
)
