/*
 * Maps a shop item to just its title text.
 */
package ru.brivelix.plan.nativeui

internal val ShopItemNames: (ShopItem) -> CharSequence = { it.t }
