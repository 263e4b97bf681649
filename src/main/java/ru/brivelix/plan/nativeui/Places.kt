package ru.brivelix.plan.nativeui

/**
 * Pairs two required locations, home and office, each a Place.
 */
data class Places(val home: Place, val office: Place)
