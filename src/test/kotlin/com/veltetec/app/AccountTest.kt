/*
 * Drives the account screens through the UI against the test's CatalogServer: registration, login
 * and logout, form and password errors, an upload that then shows under My apps, and password
 * recovery. Each token check builds a new PrefsManager, so it reads what SharedPreferences hold
 * rather than any state the screens keep.
 */
package com.veltetec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.veltetec.app.util.PrefsManager
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun openFromSettings(row: String) {
        launch()
        tab("Настройки")
        click(row)
    }

    @Test
    fun registerThenLoginOpensTheProfileAndLogoutForgetsTheToken() {
        openFromSettings("Войти")
        click("Регистрация")
        type("Имя пользователя", "ivan")
        type("E-mail", "ivan@example.com")
        type("Пароль", "secret")
        type("Отображаемое имя", "Иван")
        click("Зарегистрироваться")
        // Registering does not log in. The app returns to the login screen, whose fields are
        // empty, so the same credentials are typed again.
        waitFor("Вход")
        type("Имя пользователя", "ivan")
        type("Пароль", "secret")
        click("Войти")
        waitFor("@ivan")
        rule.onNodeWithText("Иван").assertExists()
        assertNotNull(PrefsManager(context).authToken)
        click("Выйти")
        waitFor("Популярные")
        assertNull(PrefsManager(context).authToken)
        // Back from Home leaves the app rather than returning to the profile.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun anEmptyFieldOrAWrongPasswordStoresNoToken() {
        openFromSettings("Войти")
        // The first tap has both fields empty, so the fill-in message comes without a server call.
        // The second attempt reaches the server, and its 401 reason is what the screen shows.
        click("Войти")
        waitFor("Заполните все поля")
        type("Имя пользователя", "anna")
        type("Пароль", "wrong")
        click("Войти")
        waitFor("Неверное имя пользователя или пароль")
        assertNull(PrefsManager(context).authToken)
    }

    @Test
    fun anUploadedFileBecomesAnAppThatMyAppsLists() {
        login("anna", "anna123")
        launch()
        tab("Загрузить")
        type("Название", "Погода")
        type("Имя пакета", "com.anna.weather")
        type("Версия", "0.9")
        click("Выбрать файл")
        // The file is 2048 zero bytes, which the confirmation reports as 2048 / 1024 = 2.0 KB.
        val file = File(context.cacheDir, "weather.apk").apply { writeBytes(ByteArray(2048)) }
        scenario.onActivity {
            // The file button started a picker for a result. Answering that same intent with
            // RESULT_OK and the file's Uri is what the app receives as the chosen file.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        click("Загрузить")
        waitFor("Опубликовано: Погода 0.9 (2.0 KB)")
        tab("Настройки")
        click("Мои приложения")
        waitFor("Погода")
    }

    @Test
    fun forgotPasswordRefusesAnUnknownEmailAndAnswersAKnownOne() {
        openFromSettings("Забыли пароль?")
        type("E-mail", "nobody@example.com")
        click("Восстановить")
        waitFor("Пользователь с таким e-mail не найден")
        // performTextReplacement is used because type() appends, which would leave the unknown
        // address in front of the known one.
        rule.onNodeWithText("E-mail").performTextReplacement("anna@example.com")
        click("Восстановить")
        waitFor("Письмо для сброса пароля отправлено на anna@example.com")
    }
}
