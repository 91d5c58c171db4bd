package com.veltetec.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.data.models.RegisterRequest
import com.veltetec.app.util.PrefsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A form: its title, its fields, the message of the last try, then its buttons. */
@Composable
private fun Form(title: String, message: MutableState<String?>, content: @Composable () -> Unit) = Column(
    Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    content()
    message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Runs [call] unless a field is blank, showing the refusal or error in [message]. */
@Composable
private fun rememberSubmit(message: MutableState<String?>, vararg required: MutableState<String>, call: suspend () -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        if (required.any { it.value.isBlank() }) {
            message.value = "Заполните все поля"
        } else {
            // The callbacks navigate, which Android allows on the main thread only.
            scope.launch(Dispatchers.Main) {
                message.value = try {
                    call()
                    null
                } catch (e: Exception) {
                    errorText(e)
                }
            }
        }
    }
}

@Composable
fun LoginScreen(onLoginSuccess: (String) -> Unit, onRegisterClick: () -> Unit) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val submit = rememberSubmit(message, username, password) {
        onLoginSuccess(ApiClient.api.login(mapOf("username" to username.value, "password" to password.value)).accessToken)
    }
    Form("Вход", message) {
        Field("Имя пользователя", username)
        Field("Пароль", password, password = true)
        Button(submit) { Text("Войти") }
        TextButton(onRegisterClick) { Text("Регистрация") }
    }
}

@Composable
fun LoginScreen(navController: NavHostController, prefs: PrefsManager, refresh: () -> Unit) = LoginScreen(
    onLoginSuccess = { token ->
        prefs.authToken = token
        refresh()
        navController.navigate("profile") { popUpTo("login") { inclusive = true } }
    },
    onRegisterClick = { navController.navigate("register") },
)

@Composable
fun RegisterScreen(onRegisterSuccess: () -> Unit, onLoginClick: () -> Unit) {
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val submit = rememberSubmit(message, username, email, password) {
        ApiClient.api.register(RegisterRequest(username.value, email.value, password.value, displayName.value))
        onRegisterSuccess()
    }
    Form("Регистрация", message) {
        Field("Имя пользователя", username)
        Field("E-mail", email)
        Field("Пароль", password, password = true)
        Field("Отображаемое имя", displayName)
        Button(submit) { Text("Зарегистрироваться") }
        TextButton(onLoginClick) { Text("Уже есть аккаунт? Войти") }
    }
}

@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val submit = rememberSubmit(message, email) {
        answer.value = ApiClient.api.forgotPassword(mapOf("email" to email.value))["message"]
    }
    Form("Восстановление пароля", message) {
        Field("E-mail", email)
        answer.value?.let { Text(it) }
        Button(submit) { Text("Восстановить") }
        TextButton(onBack) { Text("Назад") }
    }
}

@Composable
fun ProfileScreen(authToken: String?, onLogout: () -> Unit) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (authToken == null) {
        Text("Вы не вошли в аккаунт")
        return@Column
    }
    Loadable(authToken, { ApiClient.api.getMe() }) { user ->
        Text(user.displayName, style = MaterialTheme.typography.titleLarge)
        Text("@${user.username}")
        Text(user.email)
        if (user.bio.isNotEmpty()) Text(user.bio)
        Text(if (user.isDeveloper) "Разработчик" else "Пользователь")
        Text("С нами с ${user.createdAt.take(10)}")
    }
    OutlinedButton(onLogout) { Text("Выйти") }
}

@Composable
fun ProfileScreen(navController: NavHostController, prefs: PrefsManager, refresh: () -> Unit) =
    ProfileScreen(prefs.authToken) {
        prefs.logout()
        refresh()
        navController.navigate("home") { popUpTo("home") { inclusive = true } }
    }

@Composable
fun UploadAppScreen(authToken: String?) {
    if (authToken == null) {
        Text("Войдите, чтобы загружать приложения", Modifier.padding(16.dp))
        return
    }
    val context = LocalContext.current
    val fields = listOf("name" to "Название", "package_name" to "Имя пакета", "version_name" to "Версия", "short_description" to "Кратко", "description" to "Описание", "category" to "Категория")
        .map { (key, label) -> Triple(key, label, remember { mutableStateOf("") }) }
    val file = remember { mutableStateOf<Uri?>(null) }
    val created = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { file.value = it }
    val submit = rememberSubmit(message, *fields.take(3).map { it.third }.toTypedArray()) {
        val uri = file.value ?: throw IllegalStateException("Выберите файл")
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val app = ApiClient.api.uploadApp(
            MultipartBody.Part.createFormData("file", uri.lastPathSegment ?: "app.apk", bytes.toRequestBody()),
            fields.associate { (key, _, state) -> key to state.value.toRequestBody() },
        )
        created.value = "Опубликовано: ${app.name} ${app.versionName} (${formatFileSize(app.fileSize)})"
    }
    Form("Загрузить приложение", message) {
        fields.forEach { (_, label, state) -> Field(label, state) }
        OutlinedButton({ pick.launch("*/*") }) { Text(file.value?.lastPathSegment ?: "Выбрать файл") }
        Button(submit) { Text("Загрузить") }
        created.value?.let { Text(it) }
    }
}

@Composable
fun UploadScreen(navController: NavHostController, prefs: PrefsManager, refresh: () -> Unit) = UploadAppScreen(prefs.authToken)

@Composable
fun MyAppsScreen(authToken: String?, onAppClick: (String) -> Unit) = Column {
    Text("Мои приложения", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    if (authToken == null) {
        Text("Вы не вошли в аккаунт", Modifier.padding(16.dp))
    } else {
        Loadable(authToken, { ApiClient.api.getMyApps() }) { apps ->
            if (apps.isEmpty()) Text("Вы ещё ничего не загрузили", Modifier.padding(16.dp)) else AppList(apps, onAppClick)
        }
    }
}
