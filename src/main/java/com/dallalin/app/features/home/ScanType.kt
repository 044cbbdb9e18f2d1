/*
 * Enumerates the two scan kinds; declaration order fixes their ordinals, BLUETOOTH 0 and GPS 1.
 */
package com.dallalin.app.features.home

enum class ScanType {
    BLUETOOTH, GPS
}
