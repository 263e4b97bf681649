package ru.brivelix.plan.nativeui

/**
 * A named address whose coordinates are strings, empty by default.
 */
data class Place(val name: String, val addr: String, val lat: String = "", val lon: String = "")
