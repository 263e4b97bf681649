/*
 * Three calendar view scales, with ordinals 0, 1 and 2 for Month, Week and Day.
 */
package ru.brivelix.plan.nativeui

enum class CalMode { Month, Week, Day }
