package ru.brivelix.plan.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Подписи собеседников в порядке Who.
private val WHO_LABELS = listOf("Планировщик", "Секретарь", "Контролёр")

/** Чат: выбор собеседника и человека, фокус, лента реплик и поле ввода внизу. */
@Composable
fun ChatView(vm: PlanVm) {
    var who by remember { mutableStateOf(Who.Planner) }
    var draft by remember { mutableStateOf("") }
    val whoSend = who.name.lowercase()
    val list = rememberLazyListState()
    // New messages and the typing line scroll the feed to its end.
    LaunchedEffect(vm.chat.size, vm.typing) { if (vm.chat.isNotEmpty()) list.scrollToItem(vm.chat.size) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
            Who.entries.forEach { w -> Pill(WHO_LABELS[w.ordinal], who == w, { who = w }) }
        }
        if (vm.settings.people.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A second tap on the chosen person clears the choice.
                vm.settings.people.forEach { p -> Pill(p, vm.talkPerson == p, { vm.talkPerson = if (vm.talkPerson == p) "" else p }, 11) }
            }
        }
        val focus = vm.goalFocus?.t ?: vm.focusId?.let { id -> vm.tasks.firstOrNull { it.id == id }?.t }
        if (focus != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(R12).border(1.dp, C.line, R12)
                .background(C.bg2).padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Фокус: $focus", Modifier.weight(1f), color = C.accent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IcoBtn("✕", { vm.goalFocus = null; vm.focusId = null }, 28.dp)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (vm.chat.isEmpty() && !vm.typing) {
                Text("Напиши, что нужно сделать, — планировщик разложит по дням.", Modifier.fillMaxWidth().padding(28.dp),
                    color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(vm.chat) { i, m -> ChatRow(m) { id, o -> vm.pick(i, id, o, whoSend) } }
                if (vm.typing) item { Text("печатает…", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(4.dp)) }
            }
        }
        AddRow(draft, { draft = it }, "Сообщение…", Modifier.padding(horizontal = 12.dp, vertical = 8.dp), "↑") { vm.send(draft, whoSend); draft = "" }
    }
}

/** Реплика: своя — справа на акценте, ответ — слева на карточке; под ответом — варианты развилки. */
@Composable
private fun ChatRow(m: ChatMsg, onPick: (String, String) -> Unit) {
    val mine = m.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (m.text.isNotBlank()) {
            val bg = if (mine) Modifier.background(accentBrush()) else Modifier.border(1.dp, C.line, R14).background(C.card)
            Text(m.text, Modifier.widthIn(max = 300.dp).clip(R14).then(bg).padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (mine) C.ink else C.text, fontSize = 14.sp)
        }
        // A chosen option stays lit; once every question is answered the ask fades and takes no more taps.
        m.ask.forEach { a ->
            Column(Modifier.padding(top = 6.dp).alpha(if (m.askDone) 0.55f else 1f)) {
                Text(a.q, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    a.options.forEach { o -> Pill(o, m.picks[a.id] == o, { onPick(a.id, o) }) }
                }
            }
        }
    }
}
