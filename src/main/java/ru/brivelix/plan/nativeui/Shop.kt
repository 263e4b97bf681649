/*
 * Shows a shopping list with a toggle between two list kinds, an input row for new entries, the
 * entries as cards, a button that hands the list to the calendar, and an edit sheet drawn over
 * everything when an entry is picked. All lasting state lives in PlanVm: the screen reads
 * shopKind, shopList, shopSheetId and shopItem, and writes back by assigning shopKind or
 * shopSheetId or by calling the vm's add, toggle, save, delete and shopToCal methods. Tapping a
 * card sets shopSheetId, which makes ShopView compose ShopSheet. A back press or a tap on the
 * dimmed backdrop sets shopSheetId to null again.
 */
package ru.brivelix.plan.nativeui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ShopView(vm: PlanVm) {
    // The input text is local to this screen. It is kept with remember, not rememberSaveable, so
    // it survives recomposition but not recreation of the activity.
    var draft by remember { mutableStateOf("") }
    // The Column and the sheet are siblings in this Box, so the sheet, composed later, is drawn on
    // top of the whole list.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is an exact string match on shopKind. A value other than "life" or
                // "company" would leave both pills unselected.
                Pill("Семья", vm.shopKind == "life", { vm.shopKind = "life" }, 12)
                Spacer(Modifier.padding(4.dp))
                Pill("Работа", vm.shopKind == "company", { vm.shopKind = "company" }, 12)
            }

            // Only "company" picks the work hint. Every other shopKind value gets the family hint.
            Text(
                if (vm.shopKind == "company")
                    "Кит, домен, визитки. Куплено = галочка, не «сделано» на доске."
                else
                    "Дом и продукты. Контролёр за молоко не орёт.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = C.muted,
                fontSize = 12.sp,
            )

            // The submit lambda passes draft to addShop before clearing it. Swapping the two
            // statements would add an empty string.
            AddRow(draft, { draft = it }, "Молоко, визитки, домен…", Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                vm.addShop(draft); draft = ""
            }

            // Both filters keep the list's order, and each item lands in exactly one of the two
            // lists. Unbought items are shown above bought ones whatever their order in shopList.
            val items = vm.shopList.items
            val open = items.filter { !it.bought }
            val done = items.filter { it.bought }
            // weight(1f) gives the list whatever height the fixed rows leave over. This keeps the
            // calendar button pinned under it instead of pushed off screen.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (items.isEmpty()) {
                    Text(
                        if (vm.shopKind == "company")
                            "Пока пусто. Визитки, домен, канцы — сюда, не в календарь."
                        else
                            "Список пуст. Молоко и хлеб — сюда.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(28.dp),
                        color = C.muted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys come from item ids and share one LazyColumn with the bought
                        // section. Ids must therefore be unique across both lists, since
                        // LazyColumn rejects duplicate keys.
                        items(open, key = { it.id }) { item -> ShopRow(item, vm) }
                        if (done.isNotEmpty()) {
                            // This empty item only adds space. With spacedBy(8.dp), a zero-height
                            // item between the two groups makes their gap 16dp instead of 8dp.
                            item { }
                            items(done, key = { it.id }) { item -> ShopRow(item, vm) }
                        }
                    }
                }
            }

            // clip comes before clickable so the ripple stays inside the rounded shape. The inner
            // padding comes after clickable so the padded area is also tappable.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 4.dp, bottom = 16.dp)
                    .clip(R10)
                    .border(1.dp, C.line, R10)
                    .background(C.bg2)
                    .clickable { vm.shopToCal() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text("В календарь: заказать / забрать", color = C.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The sheet is composed only while an id is selected. ShopSheet itself still draws nothing
        // if vm.shopItem is null.
        if (vm.shopSheetId != null) {
            ShopSheet(vm)
        }
    }
}

@Composable
private fun ShopRow(item: ShopItem, vm: PlanVm) {
    // Bought entries are faded to 55% opacity. Tapping anywhere on the card opens the edit sheet
    // for that id.
    Box(
        Modifier
            .fillMaxWidth()
            .alpha(if (item.bought) 0.55f else 1f)
            .clip(R13)
            .border(1.dp, C.line, R13)
            .background(C.card)
            .clickable { vm.shopSheetId = item.id },
    ) {
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp, top = 10.dp),
        ) {
            // The check box sits at the top-left corner. The text column's 44dp start padding
            // leaves room for it.
            Chk(item.bought, { vm.toggleBought(item.id) })
        }
        Column(
            Modifier.padding(start = 44.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(item.t, color = C.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            // Blank or whitespace-only fields are dropped. For example, qty "2 л", where "" and
            // price " " give a single tag.
            val bits = listOfNotNull(item.qty, item.where, item.price)
                .filter { it.isNotBlank() }
            if (bits.isNotEmpty() || item.url.isNotBlank()) {
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    bits.forEach { MTagPlain(it) }
                    // The URL itself is never shown on the card, only a fixed "ссылка" tag in the
                    // good colour.
                    if (item.url.isNotBlank()) {
                        MTagPlain("ссылка", C.good)
                    }
                }
            }
        }
    }
}

@Composable
private fun MTagPlain(text: String, color: Color = C.muted) {
    Box(
        Modifier
            .clip(CircleShape)
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape)
            .background(C.bg2)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(text, color = color, fontSize = 11.sp)
    }
}

@Composable
private fun ShopSheet(vm: PlanVm) {
    // With no current item, the sheet returns before drawing or registering its back handler.
    val item = vm.shopItem ?: return
    // Each draft field is keyed on item.id. Edits survive recomposition but reset to the stored
    // values when another item is opened, and the vm is not touched until Save.
    var t by remember(item.id) { mutableStateOf(item.t) }
    var qty by remember(item.id) { mutableStateOf(item.qty) }
    var where by remember(item.id) { mutableStateOf(item.where) }
    var url by remember(item.id) { mutableStateOf(item.url) }
    var price by remember(item.id) { mutableStateOf(item.price) }
    // This handler exists only while the sheet is composed, so back closes the sheet before
    // anything else handles it.
    BackHandler { vm.shopSheetId = null }

    Box(Modifier.fillMaxSize()) {
        // This full-screen backdrop is composed first, so it sits under the sheet. Taps outside
        // the sheet close it, while taps on the sheet reach its own controls.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x8C080A14))
                .clickable { vm.shopSheetId = null },
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(SheetTop)
                .border(1.dp, C.line, SheetTop)
                .background(C.card)
                .padding(18.dp),
        ) {
            // The heading shows the stored title, not the draft t, so it changes only after a save
            // updates the item.
            Text(item.t, color = C.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(12.dp))
            FieldLab("Название")
            PlanField(t, { t = it }, "Название")
            Spacer(Modifier.height(10.dp))
            FieldLab("Кол-во")
            PlanField(qty, { qty = it }, "2 л, 200 шт.")
            Spacer(Modifier.height(10.dp))
            FieldLab("Где купить")
            PlanField(where, { where = it }, "Пятёрочка, Типография")
            Spacer(Modifier.height(10.dp))
            FieldLab("Ссылка")
            PlanField(url, { url = it }, "https://…")
            Spacer(Modifier.height(10.dp))
            FieldLab("Цена")
            PlanField(price, { price = it }, "цена")
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .clip(R10)
                        .border(1.dp, C.line, R10)
                        .background(C.bg2)
                        .clickable { vm.saveShopItem(item.id, t, qty, where, url, price) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Сохранить", color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Box(
                    Modifier
                        .weight(1f)
                        .clip(R10)
                        .border(1.dp, C.warn.copy(alpha = 0.5f), R10)
                        .background(C.bg2)
                        .clickable { vm.delShopItem(item.id) }
                        .padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Удалить", color = C.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
