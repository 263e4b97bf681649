/*
 * Provides the shared look for the app's Compose screens: corner shapes, the ordered column list,
 * the accent gradient and small building blocks such as buttons, chips, a round checkbox, text
 * fields, a bottom sheet and an add row. Larger pieces are built from smaller ones: AccentBtn
 * draws through AccentFill, while Pill and AddRow paint with accentBrush, and AddRow embeds
 * PlanField. Both text fields follow one pattern: a remembered focus flag drives the border colour
 * and a delayed bring-into-view request. No state is shared between calls; each composable
 * remembers only its own focus and scroll state.
 */
package ru.brivelix.plan.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shapes are named by corner radius and reused so elements of one kind get matching corners: R10
 * for buttons, R14 for the single-line field, R12 for the multi-line field.
 */
val R16 = RoundedCornerShape(16.dp)
val R14 = RoundedCornerShape(14.dp)
val R13 = RoundedCornerShape(13.dp)
val R12 = RoundedCornerShape(12.dp)
val R10 = RoundedCornerShape(10.dp)
/**
 * Only the top corners are rounded, so the sheet sits flush against the bottom edge.
 */
val SheetTop = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)

/**
 * Six entries, in the order the list is written, from "idea" to "overdue"; anything that iterates
 * COLS sees them in this order.
 */
val COLS = listOf(
    ColDef("idea", "Предложено", C.muted),
    ColDef("todo", "Подтверждено", C.blue),
    ColDef("inwork", "В работе", C.accent),
    ColDef("done", "Сделано", C.good),
    ColDef("verified", "Проверено", Color(0xFF6C8CDC)),
    ColDef("overdue", "Просрочено", C.warn),
)

/**
 * A new brush is built on each call. The gradient runs from (0,0) to (280,180) in pixels and uses
 * the default clamp mode, so past that point a larger element shows plain C.accent2.
 */
fun accentBrush(): Brush =
    Brush.linearGradient(listOf(C.accent, C.accent2), Offset(0f, 0f), Offset(280f, 180f))

/** Заливка акцентным градиентом. */
@Composable
fun AccentFill(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes before the background, so a size or clip the caller sets also
    // shapes the gradient.
    Box(modifier.background(accentBrush()), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun IcoBtn(emoji: String, onClick: () -> Unit, size: Dp = 34.dp) {
    // Clipping comes before the border, background and clickable, so the fill and the touch ripple
    // stay inside the rounded R10 shape.
    Box(
        Modifier.size(size).clip(R10).border(1.dp, C.line, R10).background(C.bg2).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = 16.sp) }
}

/** Круглый чекбокс. */
@Composable
fun Chk(done: Boolean, onClick: () -> Unit, size: Dp = 24.dp) {
    // done switches both the border colour and the fill; when not done, only the border is drawn.
    Box(
        Modifier.size(size).clip(CircleShape)
            .border(2.dp, if (done) C.good else C.line, CircleShape)
            .background(if (done) C.good else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The mark scales with the box: at the default 24.dp it is 24 × 0.54 = 12.96.sp.
        if (done) Text("✓", color = C.ink, fontSize = (size.value * 0.54f).sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Однострочное поле. При фокусе поле прокручивается в видимую область. */
@Composable
fun PlanField(value: String, onValue: (String) -> Unit, placeholder: String, password: Boolean = false) {
    var focused by remember { mutableStateOf(false) }
    val bring = remember { BringIntoViewRequester() }
    // The effect restarts on every focus change. Gaining focus waits 80 ms, then asks the
    // scrollable parents to show the field. If focus is lost within those 80 ms, the key changes
    // and the pending request is cancelled.
    LaunchedEffect(focused) { if (focused) { delay(80); bring.bringIntoView() } }
    // The password transformation only masks what is shown; onValue still gets the plain text. The
    // requester sits before the padding in the modifier chain, so the whole bordered box is
    // scrolled into view.
    BasicTextField(
        value = value, onValueChange = onValue, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        textStyle = TextStyle(color = C.text, fontSize = 16.sp),
        cursorBrush = SolidColor(C.accent),
        modifier = Modifier.fillMaxWidth().bringIntoViewRequester(bring).onFocusChanged { focused = it.isFocused }
            .border(1.dp, if (focused) C.accent else C.line, R14).background(C.bg2, R14)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn in the same box under the real text and only while
                // value is empty.
                if (value.isEmpty()) Text(placeholder, color = C.muted, fontSize = 16.sp)
                inner()
            }
        },
    )
}

/** Многострочное поле. При фокусе прокручивается в видимую область. */
@Composable
fun PlanArea(value: String, onValue: (String) -> Unit, placeholder: String, minH: Dp = 80.dp) {
    var focused by remember { mutableStateOf(false) }
    val bring = remember { BringIntoViewRequester() }
    LaunchedEffect(focused) { if (focused) { delay(80); bring.bringIntoView() } }
    // Same pattern as PlanField, except it is not limited to one line, has a minimum height of
    // minH, uses a 14.sp font and rounds with R12.
    BasicTextField(
        value = value, onValueChange = onValue,
        textStyle = TextStyle(color = C.text, fontSize = 14.sp),
        cursorBrush = SolidColor(C.accent),
        modifier = Modifier.fillMaxWidth().heightIn(min = minH).bringIntoViewRequester(bring).onFocusChanged { focused = it.isFocused }
            .border(1.dp, if (focused) C.accent else C.line, R12).background(C.bg2, R12)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                if (value.isEmpty()) Text(placeholder, color = C.muted, fontSize = 14.sp)
                inner()
            }
        },
    )
}

/**
 * The label is upper-cased before display, whatever case the caller passes.
 */
@Composable
fun FieldLab(s: String) =
    Text(s.uppercase(), color = C.muted, fontSize = 11.sp, letterSpacing = 0.5.sp, modifier = Modifier.padding(bottom = 5.dp))

/** Кнопка-чип: при on — акцентный градиент и цвет ink, иначе — обводка и muted. */
@Composable
fun Pill(label: String, on: Boolean, onClick: () -> Unit, font: Int = 12) {
    val shape = CircleShape
    // When on, the chip gets the gradient and no border; when off, it gets a border and the C.bg2
    // fill. Both use the circle shape.
    val bg = if (on) Modifier.background(accentBrush(), shape)
             else Modifier.border(1.dp, C.line, shape).background(C.bg2, shape)
    // The padding comes after clickable, so the whole padded chip is the tap target; maxLines = 1
    // keeps a long label from wrapping.
    Box(bg.clip(shape).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        Text(
            label,
            color = if (on) C.ink else C.muted,
            fontSize = font.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Кнопка с обводкой: обычное действие. */
@Composable
fun GhostBtn(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so a width or weight the caller sets bounds the border
    // and the tap area.
    Box(modifier.clip(R10).border(1.dp, C.line, R10).background(C.bg2).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Кнопка опасного действия: выход, удаление. */
@Composable
fun DangerBtn(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Same geometry as GhostBtn, but the border is C.warn at 50% alpha and the label is C.warn.
    Box(modifier.clip(R10).border(1.dp, C.warn.copy(alpha = 0.5f), R10).background(C.bg2).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = C.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Главная кнопка: акцентный градиент, тёмный текст. */
@Composable
fun AccentBtn(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip and clickable are added to the caller's modifier before AccentFill paints, so the
    // gradient is cut to R10. The text has only vertical padding, so the width comes from the
    // caller or the label.
    AccentFill(modifier.clip(R10).clickable(onClick = onClick)) {
        Text(label, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(vertical = 11.dp))
    }
}

/** Лист снизу поверх экрана; назад или тап мимо закрывает его без сохранения. */
@Composable
fun PlanSheet(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While the sheet is in composition, the system back action calls close.
    BackHandler(onBack = close)
    Box(Modifier.fillMaxSize()) {
        // A full-screen dimmed layer lies behind the sheet; tapping the dimmed area outside the
        // sheet calls close.
        Box(Modifier.fillMaxSize().background(Color(0x8C080A14)).clickable(onClick = close))
        // The sheet is anchored to the bottom and scrolls vertically, so tall content scrolls
        // instead of overflowing. The padding comes after verticalScroll, so it scrolls together
        // with the content.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(SheetTop).border(1.dp, C.line, SheetTop)
            .background(C.card).verticalScroll(rememberScrollState()).padding(18.dp), content = content)
    }
}

/** Поле и акцентная кнопка справа: добавить покупку, задачу, веху; отправить реплику. */
@Composable
fun AddRow(value: String, onValue: (String) -> Unit, hint: String, modifier: Modifier = Modifier, label: String = "+", onAdd: () -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field whatever width is left after the spacer and the button.
        Box(Modifier.weight(1f)) { PlanField(value, onValue, hint) }
        // Padding of 4.dp on every side makes an empty spacer 8.dp wide between the field and the
        // button.
        Spacer(Modifier.padding(4.dp))
        // The button only calls onAdd; clearing or keeping value is left to the caller through
        // onValue.
        Box(Modifier.clip(R10).background(accentBrush()).clickable(onClick = onAdd).padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center) {
            Text(label, color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** Пространства: ключ для vm.space и подпись. */
val SPACES = listOf("all" to "Все", "company" to "Работа", "life" to "Жизнь")
