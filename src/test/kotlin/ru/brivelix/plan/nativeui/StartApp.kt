package ru.brivelix.plan.nativeui

import org.junit.Assert.assertTrue
import org.junit.Test

/** The start command: opens the app as a new user, prints the screen's texts and writes target/start.png. */
class StartApp : PlanTestBase() {
    @Test fun startsOnTheGate() {
        // No account is signed in, so launch does not wait for a load and the gate is shown.
        launch()
        waitText("Войти")
        val texts = screenTexts()
        println("screen: " + texts.joinToString(" | "))
        println("picture: " + snapshot("start").absolutePath)
        assertTrue(texts.containsAll(listOf("План", "Войти", "Зарегистрироваться", "Забыли пароль?")))
    }
}
