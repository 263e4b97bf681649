/*
 * Builds the profile and settings screen and the sign-ups list in Compose, driven by a PlanVm.
 * Text fields keep local drafts seeded from vm.settings and vm.places, and these drafts reach the
 * model only through the save buttons. Pills for controller style, reminders, lead time and voices
 * call vm.saveSettings at once with a copy of the current settings. Turning reminders on goes
 * through the notification permission request when the platform needs it, and updating goes
 * through the install-permission screen before vm.checkAndUpdate. UsersView fetches and lists
 * vm.roster only while vm.isAdmin is true.
 */
package ru.brivelix.plan.nativeui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

@Composable
fun OverviewView(vm: PlanVm) {
    // Each draft is keyed on its stored value, so the field resets whenever that value changes,
    // while typing survives recompositions that leave the key the same.
    val name = remember(vm.settings.name) { mutableStateOf(vm.settings.name) }
    // People are edited as one newline-joined string, so the list [A, B] becomes "A\nB". Keying on
    // the list resets the draft when the stored list changes.
    val people = remember(vm.settings.people) { mutableStateOf(vm.settings.people.joinToString("\n")) }
    // Home and office drafts follow the same pattern, keyed on each place's addr.
    val home = remember(vm.places.home.addr) { mutableStateOf(vm.places.home.addr) }
    val office = remember(vm.places.office.addr) { mutableStateOf(vm.places.office.addr) }
    val me = vm.me
    // A blank email counts as missing. The id "owner" then gets the note about signing in with the
    // cabinet password, and anyone else gets "не указана". When me is null, me?.id is null, so the
    // non-owner text is shown.
    val accMail = me?.email?.ifBlank { null }
        ?: if (me?.id == "owner") "не привязана — вход по паролю кабинета" else "не указана"
    // A blank providerLabel counts as missing. It falls back to the cabinet-password label for
    // "owner" and a dash for anyone else.
    val accHow =
        me?.providerLabel?.ifBlank { null }
            ?: if (me?.id == "owner") "пароль кабинета" else "—"
    // Tries me.name, then the settings name, then a fixed owner name, then a dash, skipping each
    // blank value. With an empty account name and a settings name set, the card shows the settings
    // name.
    val accName =
        me?.name?.ifBlank { null }
            ?: vm.settings.name.ifBlank { null }
            ?: if (me?.id == "owner") "Иван" else "—"

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("Профиль", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .clip(R14)
                .border(1.dp, C.line, R14)
                .background(C.card)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            AccRow("Имя аккаунта", accName)
            AccRow("Почта", accMail)
            AccRow("Как вошёл", accHow)
            // orEmpty plus isNotBlank hide the registration row when created is null, empty or
            // only spaces.
            val created = me?.created.orEmpty()
            if (created.isNotBlank()) {
                AccRow("Регистрация", created)
            }
        }

        // The users button appears only for vm.isAdmin. UsersView checks isAdmin again on its own.
        if (vm.isAdmin) {
            GhostBtn("Кто зарегистрировался", Modifier.fillMaxWidth().padding(bottom = 12.dp)) { vm.openUsers() }
        }

        if (me != null) {
            val plan = me.plan
            // No plan, or a plan with status "owner", shows no subscription line at all.
            if (plan != null && plan.status != "owner") {
                // priceKop is divided by 100 for the shown monthly price, so 29900 gives 299.
                val rub = plan.priceKop / 100
                val wait = " ЮKassa подключим, когда откроется магазин."
                // Three cases: ok false means the trial is over, ok with status "trial" shows days
                // left, and any other ok status reads as a paid subscription. Each case adds a pay
                // prompt only when payReady and the wait note otherwise. The paid case adds
                // nothing when payReady.
                val txt =
                    if (!plan.ok) {
                        "Пробные ${plan.trialDays} дней закончились. Дальше $rub ₽/мес." +
                            if (plan.payReady) " Нажми, чтобы оплатить." else wait
                    } else if (plan.status == "trial") {
                        "Пробный период: ещё ${plan.daysLeft} дн. Потом $rub ₽/мес." +
                            if (plan.payReady) " Можно оплатить сейчас." else wait
                    } else {
                        // paidUntil gets a leading " до " only when it is non-blank, giving for
                        // example "Подписка до X · 299 ₽/мес.".
                        val until =
                            if (plan.paidUntil.isNotBlank()) " до ${plan.paidUntil}" else ""
                        "Подписка$until · $rub ₽/мес." + if (plan.payReady) "" else wait
                    }
                // The warning colour marks a plan that is not ok. A tap starts payment only when
                // payReady and otherwise just posts a notice through vm.ping.
                Text(
                    txt,
                    color = if (plan.ok) C.muted else C.warn,
                    fontSize = 13.sp,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp)
                            .clickable {
                                if (plan.payReady) {
                                    vm.startPay()
                                } else {
                                    vm.ping("Ждём магазин ЮKassa")
                                }
                            },
                )
            }
        }

        Text(
            "Телефон и ПК — один кабинет.",
            color = C.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )

        Text(
            "Места (такси)",
            color = C.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Text(
            "Адрес или координаты 55.75, 37.62. Оплата в Яндекс Go / Еде.",
            color = C.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        FieldLab("Дом")
        // Edits stay in the local draft until "Сохранить места" is pressed.
        PlanField(home.value, { home.value = it }, "адрес или широта, долгота")
        Spacer(Modifier.height(10.dp))
        FieldLab("Офис")
        PlanField(office.value, { office.value = it }, "адрес или широта, долгота")
        Spacer(Modifier.height(10.dp))
        // Saves both places together under fixed labels, with the addresses exactly as typed,
        // untrimmed.
        GhostBtn("Сохранить места", Modifier.fillMaxWidth()) { vm.savePlaces(Places(Place("Дом", home.value), Place("Офис", office.value))) }

        Text(
            "Профиль и настройки",
            color = C.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 22.dp, bottom = 8.dp),
        )
        Text(
            "Как к тебе обращаться в чате. Почта и имя аккаунта — в карточке сверху.",
            color = C.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        FieldLab("Как тебя зовут")
        // The name is trimmed only when the profile is saved.
        PlanField(name.value, { name.value = it }, "Иван")
        Spacer(Modifier.height(10.dp))
        FieldLab("Сотрудники (по одному в строке)")
        PlanArea(people.value, { people.value = it }, "Копирайтер\nНастройщик")
        Text(
            "Это команда в карточках дел. В чате появляются чипы.",
            color = C.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        // Saving trims the name and turns the text into one trimmed entry per line with blank
        // lines dropped, so " A \n\nB" gives [A, B]. Every other field is copied unchanged from
        // vm.settings.
        GhostBtn("Сохранить профиль", Modifier.fillMaxWidth()) { vm.saveSettings(vm.settings.copy(name = name.value.trim(), people = people.value.lines().map { x -> x.trim() }.filter { x -> x.isNotBlank() })) }

        Spacer(Modifier.height(14.dp))
        FieldLab("Контролёр")
        Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each pill saves its key (hard, normal or soft) at once. The selected pill is the one
            // equal to vm.settings.controller, so an unknown stored value leaves none selected.
            listOf("hard" to "Жёсткий", "normal" to "Обычный", "soft" to "Мягкий").forEach { (k, lab) ->
                Pill(lab, vm.settings.controller == k, { vm.saveSettings(vm.settings.copy(controller = k)) })
            }
        }

        PushSettings(vm)

        Text(
            "Голоса",
            color = C.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        )
        Text("Проба говорит фразу. Оплата и синтез на сервере.", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
        // Each role passes its own stored voice id and saves only its own field. The play button
        // calls vm.playTts with that role's key.
        VoicePick("Планировщик", vm.settings.voicePlanner, { vm.saveSettings(vm.settings.copy(voicePlanner = it)) }, { vm.playTts("planner") }, vm.ttsVoices)
        Spacer(Modifier.height(10.dp))
        VoicePick("Секретарь", vm.settings.voiceAssistant, { vm.saveSettings(vm.settings.copy(voiceAssistant = it)) }, { vm.playTts("assistant") }, vm.ttsVoices)
        Spacer(Modifier.height(10.dp))
        VoicePick("Контролёр", vm.settings.voiceController, { vm.saveSettings(vm.settings.copy(voiceController = it)) }, { vm.playTts("controller") }, vm.ttsVoices)

        Spacer(Modifier.height(18.dp))
        AppUpdate(vm)

        Spacer(Modifier.height(18.dp))
        DangerBtn("Выйти", Modifier.fillMaxWidth()) { vm.logout() }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
fun UsersView(vm: PlanVm) {
    val me = vm.me
    // Keyed on me?.id and vm.isAdmin, so the roster is fetched on first show and again whenever
    // either changes. Non-admins trigger no fetch.
    LaunchedEffect(me?.id, vm.isAdmin) {
        if (vm.isAdmin) {
            vm.refreshRoster()
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("Пользователи", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Кто зарегистрировался и когда заходил с сайта и из приложения.",
            color = C.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        // Non-admins see only a note, never the roster.
        if (!vm.isAdmin) {
            Text("Список только для кабинета.", color = C.muted, fontSize = 13.sp)
        } else {
            // An empty roster shows a placeholder instead of cards.
            if (vm.roster.isEmpty()) {
                Text(
                    "Пока никого, кроме тебя. Как только кто-то зарегается — появится здесь.",
                    color = C.muted,
                    fontSize = 13.sp,
                )
            } else {
                for (u in vm.roster) {
                    // The card title falls back from email to name to id, skipping blank values.
                    val title = u.email.ifBlank { u.name.ifBlank { u.id } }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(R14)
                            .border(1.dp, C.line, R14)
                            .background(C.card)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        Text(title, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // A plan suffix is added only for a non-blank plan other than "owner", so
                        // a plan "trial" gives providerLabel followed by " · trial".
                        Text(u.providerLabel + (if (u.plan.isNotBlank() && u.plan != "owner") " · ${u.plan}" else ""), color = C.muted, fontSize = 12.sp)
                        Text("рег. ${u.created.ifBlank { "—" }}", color = C.muted, fontSize = 12.sp)
                        // Blank visit times read as "нет", and a blank registration reads as a
                        // dash.
                        Text("сайт: ${u.seenWeb.ifBlank { "нет" }}", color = C.muted, fontSize = 12.sp)
                        Text("приложение: ${u.seenApp.ifBlank { "нет" }}", color = C.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun PushSettings(vm: PlanVm) {
    val ctx = LocalContext.current
    // The permission result both stores push = ok and posts a notice, so a denial saves reminders
    // as off.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        vm.saveSettings(vm.settings.copy(push = ok))
        vm.ping(if (ok) "Напоминания включены" else "Нет разрешения на уведомления")
    }

    // On Android 13+ turning reminders on first asks for the notification permission
    fun toggle(on: Boolean) {
        // Turning reminders off needs no permission and is saved at once.
        if (!on) {
            vm.saveSettings(vm.settings.copy(push = false))
            return
        }
        // Below API 33 there is no runtime notification permission, so the flow goes straight to
        // saving push = true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted =
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Returns without saving. The launcher callback above stores the outcome once the
                // user answers the dialog.
                perm.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        vm.saveSettings(vm.settings.copy(push = true))
    }

    Text("Напоминания", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
    Text(
        "Контролёр напишет за выбранное время до слота и в момент встречи. Работает на телефоне, даже если чат закрыт.",
        color = C.muted,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 10.dp),
    )
    Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The pills reflect vm.settings.push, so after a permission request the selection changes
        // only when the callback saves.
        Pill("Вкл", vm.settings.push, { toggle(true) })
        Pill("Выкл", !vm.settings.push, { toggle(false) })
    }
    // Lead time appears only while reminders are on. 15, 30 or 60 minutes go to remindMin, and any
    // other stored value leaves no pill selected.
    if (vm.settings.push) {
        FieldLab("За сколько напомнить")
        Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(15 to "15 мин", 30 to "30 мин", 60 to "час").forEach { (m, lab) ->
                Pill(lab, vm.settings.remindMin == m, { vm.saveSettings(vm.settings.copy(remindMin = m)) })
            }
        }
    }
}

@Composable
private fun AppUpdate(vm: PlanVm) {
    // Runs vm.checkAndUpdate after returning from the install-permission screen, whatever its
    // result code.
    val install = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.checkAndUpdate()
    }
    Text("Приложение", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 6.dp))
    Text("Сейчас ${vm.localVer}. Проверка с plan.example, без перетаскивания файла.", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 10.dp))
    // A percentage is shown only for 1..99. While busy at 0 or 100, the label falls back to the
    // checking text.
    val lab =
        when {
            vm.updateBusy && vm.updatePct in 1..99 -> "Качаю ${vm.updatePct}%"
            vm.updateBusy -> "Проверяю…"
            else -> "Проверить и обновить"
        }
    GhostBtn(lab, Modifier.fillMaxWidth()) {
        // Taps during a running check or download are ignored.
        if (vm.updateBusy) return@GhostBtn
        // Without install permission, the click opens vm.installPermIntent and leaves checking to
        // the launcher callback, so nothing is downloaded before the user returns.
        if (!vm.canInstall()) {
            vm.ping("Разреши установку из этого приложения")
            install.launch(vm.installPermIntent())
        } else {
            vm.checkAndUpdate()
        }
    }
}

@Composable
private fun AccRow(label: String, value: String) {
    // The label keeps its natural width. The value takes the remaining width after a 12 dp gap and
    // is right-aligned, so a long value wraps inside its own column.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = C.muted, fontSize = 13.sp)
        Text(value, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 12.dp), textAlign = TextAlign.End)
    }
}

@Composable
private fun OpenRow(title: String, hint: String, onClick: () -> Unit) {
    // The whole card is clickable through onClick. The title takes the free width and pushes the
    // hint to the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(R14)
            .border(1.dp, C.line, R14)
            .background(C.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(hint, color = C.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VoicePick(
    title: String,
    current: String,
    onPick: (String) -> Unit,
    onPlay: () -> Unit,
    voices: List<TtsVoice>,
) {
    FieldLab(title)
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the label of the first voice whose id equals current. A blank id reads as "авто",
        // and an id missing from voices is shown as is.
        val lab = voices.firstOrNull { v -> v.id == current }?.label ?: if (current.isBlank()) "авто" else current
        Text(lab, color = C.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        GhostBtn("▶", onClick = onPlay)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank string stands for the automatic choice. The auto pill is selected when current
        // is blank, and each voice pill is selected when its id equals current.
        Pill("авто", current.isBlank(), { onPick("") }, 11)
        voices.forEach { v -> Pill(v.label, current == v.id, { onPick(v.id) }, 11) }
    }
}
