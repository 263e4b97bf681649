package ru.brivelix.plan.nativeui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PRIOS = listOf("1" to "Срочно", "2" to "Важно", "3" to "Обычно")

/** Доска: задачи выбранного пространства по колонкам COLS, поле новой задачи и обед. */
@Composable
fun BoardView(vm: PlanVm) {
    var draft by remember { mutableStateOf("") }
    val shown = vm.tasks.filter { vm.space == "all" || it.space == vm.space }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SPACES.forEach { (k, label) -> Pill(label, vm.space == k, { vm.space = k }) }
            Spacer(Modifier.weight(1f))
            GhostBtn("🍽 Обед") { vm.addLunch() }
        }
        AddRow(draft, { draft = it }, "Новая задача…", Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) { vm.addTask(draft); draft = "" }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // Every column shows its header and count, even when empty.
            COLS.forEach { c ->
                val list = shown.filter { it.col == c.k }
                item(key = c.k) {
                    Text("${c.label} · ${list.size}", color = c.color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
                }
                items(list, key = { it.id }) { t -> EvRow(t, vm) }
            }
        }
    }
}

/** Карточка задачи: поля, колонка, «Проверено» для сделанной, удаление. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskSheet(vm: PlanVm) {
    val t = vm.sheetTask ?: return
    // Keyed on the id: a column change refreshes sheetTask but keeps the unsaved edits.
    var title by remember(t.id) { mutableStateOf(t.t) }
    var d by remember(t.id) { mutableStateOf(t.d) }
    var t0 by remember(t.id) { mutableStateOf(t.t0) }
    var dur by remember(t.id) { mutableStateOf(if (t.dur > 0) t.dur.toString() else "") }
    var p by remember(t.id) { mutableStateOf(t.p) }
    var who by remember(t.id) { mutableStateOf(t.who) }
    var note by remember(t.id) { mutableStateOf(t.note) }
    var fact by remember(t.id) { mutableStateOf(t.fact) }
    var space by remember(t.id) { mutableStateOf(t.space) }

    PlanSheet({ vm.sheetTask = null }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t.t, color = C.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Column {
                FieldLab("Название")
                PlanField(title, { title = it }, "Название")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1.4f)) { FieldLab("Дата"); PlanField(d, { d = it }, "гггг-мм-дд") }
                Column(Modifier.weight(1f)) { FieldLab("Время"); PlanField(t0, { t0 = it }, "чч:мм") }
                Column(Modifier.weight(1f)) { FieldLab("Мин"); PlanField(dur, { v -> dur = v.filter { it.isDigit() } }, "—") }
            }
            PillRow("Приоритет", PRIOS, p) { p = it }
            // Tapping the chosen person again clears the field.
            val people = (vm.settings.people + who).filter { it.isNotBlank() }.distinct()
            if (people.isNotEmpty()) PillRow("Кто", people.map { it to it }, who) { who = if (who == it) "" else it }
            Column { FieldLab("Заметка"); PlanArea(note, { note = it }, "Заметка", 60.dp) }
            Column { FieldLab("Факт"); PlanArea(fact, { fact = it }, "Что сделано на деле", 48.dp) }
            PillRow("Пространство", SPACES.drop(1), space) { space = it }
            // "Проверено" is offered only for a done task (or one already verified).
            val cols = COLS.filter { it.k != "verified" || t.col == "done" || t.col == "verified" }
            PillRow("Колонка", cols.map { it.k to it.label }, t.col) { vm.moveTask(t.id, it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                GhostBtn("Сохранить", Modifier.weight(1f)) {
                    vm.saveTask(t.copy(t = title.trim().ifBlank { t.t }, d = d.trim(), t0 = t0.trim(), dur = dur.toIntOrNull() ?: 0,
                        p = p, who = who, note = note, fact = fact, space = space))
                }
                DangerBtn("Удалить", Modifier.weight(1f)) { vm.deleteTask(t.id) }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PillRow(lab: String, opts: List<Pair<String, String>>, on: String, pick: (String) -> Unit) {
    Column {
        FieldLab(lab)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            opts.forEach { (k, label) -> Pill(label, on == k, { pick(k) }) }
        }
    }
}
