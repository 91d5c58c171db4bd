package com.veltetec.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.data.models.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import retrofit2.HttpException

/** Progress while [load] runs, its result through [content], or the error text when it fails. */
@Composable
fun <T> Loadable(key: Any?, load: suspend () -> T, content: @Composable (T) -> Unit) {
    var result by remember(key) { mutableStateOf<Result<T>?>(null) }
    LaunchedEffect(key) { result = runCatching { load() } }
    result?.onSuccess { content(it) }?.onFailure { ErrorText(errorText(it)) }
        ?: CircularProgressIndicator(Modifier.padding(16.dp))
}

/** The server's `detail` for a refused call, the exception's message otherwise. */
fun errorText(e: Throwable): String =
    (e as? HttpException)?.response()?.errorBody()?.string()
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject["detail"].asString }.getOrNull() }
        ?: e.message ?: "Ошибка"

@Composable
fun ErrorText(text: String) = Text(text, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)

/** The one app row of every list that shows apps. */
@Composable
fun AppList(apps: List<AppInfo>, onAppClick: (String) -> Unit) = LazyColumn {
    items(apps) { app -> AppRow(app, onAppClick) }
}

@Composable
fun AppRow(app: AppInfo, onAppClick: (String) -> Unit) = ListItem(
    headlineContent = { Text(app.name) },
    supportingContent = { Text(app.developer?.displayName ?: "") },
    trailingContent = { Text("⭐ " + String.format("%.1f", app.rating)) },
    modifier = Modifier.clickable { onAppClick(app.appId) },
)

@Composable
fun Field(label: String, state: MutableState<String>, password: Boolean = false) = OutlinedTextField(
    state.value,
    { state.value = it },
    Modifier.fillMaxWidth(),
    label = { Text(label) },
    singleLine = true,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
)

/** An image from the server, fetched on ApiClient's client; null until loaded or when it fails. */
@Composable
fun rememberImage(url: String): ImageBitmap? = produceState<ImageBitmap?>(null, url) {
    if (url.isNotEmpty()) value = withContext(Dispatchers.IO) {
        runCatching {
            ApiClient.downloadClient().newCall(Request.Builder().url(url).build()).execute()
                .use { BitmapFactory.decodeStream(it.body!!.byteStream()).asImageBitmap() }
        }.getOrNull()
    }
}.value
