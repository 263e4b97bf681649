package ru.brivelix.plan.nativeui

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


// Unique over goals, milestones and subs: goalTitlesFor looks titles up by id.
private fun nextId(vm: PlanVm) = (vm.goals.flatMap { g -> goalTitlesFor(g).map { it.first }.toList() }.maxOrNull() ?: 0L) + 1

private fun editGoal(vm: PlanVm, id: Long, f: (Goal) -> Goal) = vm.saveGoals(vm.goals.map { if (it.id == id) f(it) else it })

private fun editMile(vm: PlanVm, g: Goal, id: Long, f: (GoalMile) -> GoalMile) = editGoal(vm, g.id) { it.copy(milestones = it.milestones.map { m -> if (m.id == id) f(m) else m }) }

/** Цели выбранного пространства: вехи, подзадачи, веха в календарь, обсуждение в чате. */
@Composable
fun GoalsView(vm: PlanVm) {
    var adding by remember { mutableStateOf(false) }
    val shown = if (vm.space == "all") vm.goals else vm.goals.filter { it.space == vm.space }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(10.dp, 8.dp), Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                SPACES.forEach { (k, label) -> Pill(label, vm.space == k, { vm.space = k }) }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopCenter) {
                if (shown.isEmpty()) Text("Целей пока нет. Добавь цель — и вехи к ней.", Modifier.padding(28.dp), color = C.muted, fontSize = 13.sp)
                else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shown, key = { it.id }) { GoalCard(it, vm) }
                }
            }
            AccentBtn("Новая цель", Modifier.fillMaxWidth().padding(12.dp)) { adding = true }
        }
        if (adding) GoalSheet(vm) { adding = false }
    }
}

@Composable
private fun GoalCard(g: Goal, vm: PlanVm) {
    var mile by remember(g.id) { mutableStateOf("") }
    var sub by remember(g.id) { mutableStateOf("") }
    // The milestone whose sub field is open.
    var subFor by remember(g.id) { mutableStateOf<Long?>(null) }
    Column(Modifier.fillMaxWidth().clip(R13).border(1.dp, C.line, R13).background(C.card).padding(12.dp), Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(g.t, Modifier.weight(1f), color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Link("Обсудить") { vm.discuss("goal", g.id, g) }
        }
        val info = listOfNotNull(g.until.ifBlank { null }?.let { "до ${shortDate(it)}" }, g.note.ifBlank { null })
        if (info.isNotEmpty()) Text(info.joinToString(" · "), color = C.muted, fontSize = 12.sp)
        g.milestones.forEach { m ->
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                Chk(m.done, { editMile(vm, g, m.id) { it.copy(done = !it.done) } })
                Text(m.t, Modifier.weight(1f), color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (m.d.isNotBlank()) Text(shortDate(m.d), color = C.muted, fontSize = 12.sp)
            }
            Row(Modifier.padding(start = 32.dp), Arrangement.spacedBy(14.dp)) {
                Link("+ Подзадача") { subFor = if (subFor == m.id) null else m.id }
                Link("В календарь") { vm.mileToCal(m, g) }
                Link("Обсудить") { vm.discuss("mile", m.id, g) }
            }
            m.subs.forEach { s ->
                Row(Modifier.padding(start = 32.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    Chk(s.done, { editMile(vm, g, m.id) { it.copy(subs = it.subs.map { x -> if (x.id == s.id) x.copy(done = !x.done) else x }) } }, 20.dp)
                    Text(s.t, Modifier.weight(1f), color = C.text, fontSize = 13.sp)
                    Link("Обсудить") { vm.discuss("sub", s.id, g) }
                }
            }
            if (subFor == m.id) AddRow(sub, { sub = it }, "Подзадача", Modifier.padding(start = 32.dp)) {
                if (sub.isNotBlank()) { val id = nextId(vm); editMile(vm, g, m.id) { it.copy(subs = it.subs + GoalSub(id, sub.trim(), "", false)) }; sub = "" }
            }
        }
        AddRow(mile, { mile = it }, "Новая веха") {
            if (mile.isNotBlank()) { val id = nextId(vm); editGoal(vm, g.id) { it.copy(milestones = it.milestones + GoalMile(id, mile.trim(), "", false)) }; mile = "" }
        }
    }
}

@Composable
private fun Link(label: String, onClick: () -> Unit) =
    Text(label, Modifier.clickable(onClick = onClick).padding(vertical = 2.dp), color = C.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)

@Composable
private fun GoalSheet(vm: PlanVm, close: () -> Unit) {
    var t by remember { mutableStateOf("") }
    var until by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    PlanSheet(close) {
        Text("Новая цель", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(12.dp))
        FieldLab("Цель")
        PlanField(t, { t = it }, "Чего хочешь достичь")
        Spacer(Modifier.height(10.dp))
        FieldLab("Срок")
        PlanField(until, { until = it }, "2026-12-31")
        Spacer(Modifier.height(10.dp))
        FieldLab("Заметка")
        PlanArea(note, { note = it }, "Зачем и как поймём, что готово")
        Spacer(Modifier.height(14.dp))
        AccentBtn("Добавить", Modifier.fillMaxWidth()) {
            if (t.isBlank()) vm.ping("Впиши цель")
            else { vm.saveGoals(vm.goals + Goal(nextId(vm), t.trim(), vm.newSpace, until.trim(), note.trim(), emptyList())); close() }
        }
    }
}
