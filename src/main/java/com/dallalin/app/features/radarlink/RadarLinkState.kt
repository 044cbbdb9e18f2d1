package com.dallalin.app.features.radarlink

import com.dallalin.app.data.dto.ProfileDTO

// -----------------------------------------------------------------------------------------
// RadarLinkState
// -----------------------------------------------------------------------------------------
// Это "слепок экрана" RadarLink: всё, что нужно отрисовать UI.
data class RadarLinkState(
    // Список постов в ленте.
    val posts: List<RadarLinkPost> = emptyList(),

    // Профиль текущего пользователя.
    val myProfile: ProfileDTO? = null,

    // Пагинация: смещение следующей страницы.
    val nextOffset: Int = 0,

    // Можно ли ещё грузить следующую страницу.
    val hasMore: Boolean = true,

    // loading = первый показ / первая загрузка.
    val loading: Boolean = true,

    // loadingMore = пагинация вниз.
    val loadingMore: Boolean = false,

    // Id постов, для которых сейчас выполняется лайк / отправка комментария.
    val pendingLikes: Set<String> = emptySet(),
    val pendingComments: Set<String> = emptySet(),

    // Текст ошибки (null — ошибки нет).
    val error: String? = null
)
