package ru.brivelix.plan.nativeui

/** Один пункт покупок. */
data class ShopItem(
    val id: Long,
    val t: String,
    val qty: String = "",
    val where: String = "",
    val url: String = "",
    val price: String = "",
    val bought: Boolean = false,
)
