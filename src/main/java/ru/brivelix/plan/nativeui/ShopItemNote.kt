/*
 * Renders an item as a checkbox line, dropping blank quantity or `where` parts.
 */
package ru.brivelix.plan.nativeui

internal val ShopItemNote: (ShopItem) -> CharSequence = { i ->
    "☐ ${i.t}${if (i.qty.isNotBlank()) " × ${i.qty}" else ""}${if (i.where.isNotBlank()) " · ${i.where}" else ""}"
}
