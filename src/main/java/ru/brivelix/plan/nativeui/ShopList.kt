package ru.brivelix.plan.nativeui

/** Список покупок. */
data class ShopList(
    val id: String,
    val kind: String,
    val title: String,
    val items: List<ShopItem>,
)
