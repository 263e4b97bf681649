package ru.brivelix.plan.nativeui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

// Вкладки нижней панели: иконка и подпись.
private val TABS = listOf(
    Triple(Tab.Board, R.drawable.ic_tab_board, "Доска"),
    Triple(Tab.Goals, R.drawable.ic_tab_goals, "Цели"),
    Triple(Tab.Cal, R.drawable.ic_tab_cal, "Календарь"),
    Triple(Tab.Shop, R.drawable.ic_tab_shop, "Покупки"),
    Triple(Tab.Dialog, R.drawable.ic_tab_mic, "Чат"),
    Triple(Tab.Users, R.drawable.ic_tab_users, "Люди"),
    Triple(Tab.Overview, R.drawable.ic_tab_more, "Ещё"),
)

/** Корень: вход, пока нет токена; иначе вкладка над нижней панелью. */
@Composable
fun PlanApp() {
    val vm: PlanVm = viewModel()
    // Runs on open and on every return to the front.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (vm.token.isNotBlank()) vm.tick() }
    Box(Modifier.fillMaxSize().background(C.bg).safeDrawingPadding()) {
        if (vm.token.isBlank()) {
            GateView(vm)
        } else {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (vm.tab) {
                        Tab.Board -> BoardView(vm)
                        Tab.Goals -> GoalsView(vm)
                        Tab.Cal -> CalendarView(vm)
                        Tab.Shop -> ShopView(vm)
                        Tab.Overview -> OverviewView(vm)
                        Tab.Users -> UsersView(vm)
                        Tab.Dialog -> ChatView(vm)
                    }
                }
                Row(Modifier.fillMaxWidth().background(C.bg2).padding(vertical = 6.dp)) {
                    TABS.filter { it.first != Tab.Users || vm.isAdmin }.forEach { (tab, icon, label) ->
                        Column(Modifier.weight(1f).clickable { vm.tab = tab }, horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(painterResource(icon), label, Modifier.size(22.dp))
                            Text(label, color = if (vm.tab == tab) C.accent else C.muted, fontSize = 10.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }
                }
            }
            if (vm.sheetTask != null) TaskSheet(vm)
        }
        if (vm.pingText.isNotBlank()) {
            Text(vm.pingText, Modifier.align(Alignment.TopCenter).padding(12.dp).clip(R12).background(C.card2)
                .padding(horizontal = 14.dp, vertical = 10.dp), color = C.text, fontSize = 13.sp)
        }
    }
}

@Composable
private fun GateView(vm: PlanVm) {
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Spacer(Modifier.height(24.dp))
        Image(painterResource(R.drawable.gate_logo), null, Modifier.size(72.dp))
        Text("План", color = C.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        if (vm.gateStep == "login") {
            Text("Дела, цели и покупки в одном кабинете.", color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            PlanField(email, { email = it }, "Почта")
            PlanField(pass, { pass = it }, "Пароль", password = true)
            AccentBtn("Войти", Modifier.fillMaxWidth()) { vm.auth(false, email, pass) }
            GhostBtn("Зарегистрироваться", Modifier.fillMaxWidth()) { vm.auth(true, email, pass) }
            Text("Забыли пароль?", color = C.accent, fontSize = 13.sp, modifier = Modifier.clickable {
                if (email.isBlank()) vm.ping("Впиши почту") else vm.forgot(email)
            }.padding(8.dp))
        } else {
            val reset = vm.gateStep == "reset"
            Text((if (reset) "Код и новый пароль для " else "Код из письма на ") + vm.gateEmail,
                color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            PlanField(code, { code = it }, "Код из письма")
            if (reset) PlanField(newPass, { newPass = it }, "Новый пароль", password = true)
            AccentBtn("Подтвердить", Modifier.fillMaxWidth()) { vm.confirmCode(code, newPass) }
            GhostBtn("Назад", Modifier.fillMaxWidth()) { code = ""; newPass = ""; vm.gateStep = "login" }
        }
    }
}
