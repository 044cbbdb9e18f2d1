/*
 * Holds one immutable snapshot of the home screen state, with computed flags for the visibility
 * switch and detection controls.
 */
package com.dallalin.app.features.home

data class HomeState(
    val greetingName: String = "",
    val greetingId: String = "",
    val avatarUrl: String? = null,
    val radarMode: RadarMode = RadarMode.Inactive,
    val isIncognito: Boolean = false,
    val permissionState: RadarPermissionState = RadarPermissionState(),
    val detectedDevices: List<DetectedDevice> = emptyList(),
    val isScanning: Boolean = false,
    val scanError: String? = null,
    val incognitoInfoMessage: String? = null,
    val connectionsCount: Int = 0,
    val messagesCount: Int = 0,
    val averageRating: Float = 0.0f,
    val showPermissionDesclaimer: Boolean = false
) {
    /**
     * The switch is on only when radar is active and not incognito.
     */
    val isVisibilitySwitchChecked: Boolean get() = !isIncognito && radarMode !is RadarMode.Inactive
    /**
     * True whenever incognito, so incognito with Inactive radar leaves the switch off but
     * detection enabled.
     */
    val areDetectionMethodsEnabled: Boolean get() = isVisibilitySwitchChecked || isIncognito
}
