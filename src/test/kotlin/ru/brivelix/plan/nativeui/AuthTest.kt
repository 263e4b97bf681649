/*
 * Drives the sign-in gate through the Compose helpers of PlanTestBase and checks both the screen
 * and the token that Session keeps. Accounts are made through PlanApi against the PlanStub server,
 * and confirmation codes are read back with stub.lastCode. When a test needs the gate to show for
 * an account that already exists, it blanks the saved token first. Success means "Календарь" is
 * shown, vm().me matches and the token is non-blank. Failure means an error text and an empty
 * token.
 */
package ru.brivelix.plan.nativeui

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-in jobs through the gate, against the stand-in server. */
class AuthTest : PlanTestBase() {
    /**
     * Makes a new Session on each call, so every assertion reads the token as it stands at that
     * moment.
     */
    private fun savedToken() = Session(ApplicationProvider.getApplicationContext()).token

    @Test fun registerEnterCodeSignedIn() {
        val email = newEmail()
        launch()
        type("Почта", email); type("Пароль", "secret1")
        click("Зарегистрироваться")
        waitText("Код из письма на $email")
        // The code is the one the stub recorded for this address; `!!` fails the test if
        // registration sent none.
        type("Код из письма", stub.lastCode(email)!!)
        click("Подтвердить")
        waitText("Календарь")
        // "Календарь" can appear before the profile arrives, so this waits until the view model's
        // me carries the new address.
        until { vm().me?.email == email }
        assertTrue(savedToken().isNotBlank())
    }

    @Test fun wrongPasswordShowsErrorAndStaysOnGate() {
        val email = signedIn()
        // signedIn saved a token. Blanking it makes launch show the gate and skip its wait for
        // voices, while the account stays confirmed.
        Session(ApplicationProvider.getApplicationContext()).token = ""
        launch()
        type("Почта", email); type("Пароль", "wrong")
        click("Войти")
        waitText("Неверная почта или пароль")
        // The register button still being listed shows that the gate stayed open.
        assertTrue(screenTexts().contains("Зарегистрироваться"))
        assertEquals("", savedToken())
    }

    @Test fun unconfirmedAccountSignInAsksForCode() {
        val email = newEmail()
        // Registering without verifying leaves the account unconfirmed; runCatching lets the test
        // go on even if register throws.
        runCatching { PlanApi.register(email, "secret1") }
        launch()
        type("Почта", email); type("Пароль", "secret1")
        click("Войти")
        waitText("Код из письма на $email")
        // Types a code that always differs from the one sent: "111111" if the stub sent "000000",
        // otherwise "000000".
        type("Код из письма", if (stub.lastCode(email) == "000000") "111111" else "000000")
        click("Подтвердить")
        waitText("Неверный код")
        assertEquals("", savedToken())
    }

    @Test fun forgotPasswordResetWithCodeSignedIn() {
        val email = signedIn()
        Session(ApplicationProvider.getApplicationContext()).token = ""
        launch()
        type("Пароль", "bad")
        // Only a password has been typed, so this first tap must ask for the address; the second
        // tap, after the e-mail, asks for the code.
        click("Забыли пароль?")
        waitText("Впиши почту")
        type("Почта", email)
        click("Забыли пароль?")
        waitText("Код и новый пароль для $email")
        type("Код из письма", stub.lastCode(email)!!); type("Новый пароль", "fresh22")
        click("Подтвердить")
        waitText("Календарь")
        // A direct login with the new password proves the server stored it; the second member of
        // the pair is the user.
        assertEquals(email, PlanApi.login(email, "fresh22").second.email)
    }

    @Test fun savedTokenOpensAppWithoutGateAfterRestart() {
        val email = signedIn()
        launch()
        waitText("Календарь")
        // Closing and relaunching the scenario acts as a restart, so only what Session persisted
        // carries over.
        scenario!!.close()
        launch()
        waitText("Календарь")
        until { vm().me?.email == email }
        assertTrue("Войти" !in screenTexts())
    }
}
