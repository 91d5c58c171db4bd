// Stand-in for the catalogue server the app talks to (https://apps.example/): a small working
// replacement on the JDK's HttpServer with Gson, serving the API that data.api.ApiService names.
// It starts from catalog.json and static/ beside this file and keeps every change in memory.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.data.models.AppListResponse
import com.veltetec.app.data.models.AuthResponse
import com.veltetec.app.data.models.CategoryInfo
import com.veltetec.app.data.models.DeveloperInfo
import com.veltetec.app.data.models.FeaturedResponse
import com.veltetec.app.data.models.RegisterRequest
import com.veltetec.app.data.models.ReviewCreate
import com.veltetec.app.data.models.ReviewInfo
import com.veltetec.app.data.models.ReviewListResponse
import com.veltetec.app.data.models.UserInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

class CatalogServer(dir: File = File("stubs")) {
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val static = File(dir, "static")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    private val categories = mutableListOf<CategoryInfo>()
    private val users = mutableMapOf<Int, UserInfo>()
    private val passwords = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Int>()
    /** Every version of each app, oldest first; the last one is the app. */
    private val versions = linkedMapOf<String, MutableList<AppInfo>>()
    private val files = mutableMapOf<String, ByteArray>()
    private val reviews = mutableMapOf<String, MutableList<ReviewInfo>>()
    private var reviewIds = 0

    init {
        val catalog = gson.fromJson(File(dir, "catalog.json").readText(), JsonObject::class.java)
        catalog["categories"].asJsonArray.mapTo(categories) { gson.fromJson(it, CategoryInfo::class.java) }
        for (json in catalog["users"].asJsonArray) {
            val user = withDefaults(json, UserInfo(0, "", ""))
            users[user.id] = user
            passwords[user.username] = json.asJsonObject["password"].asString
        }
        for (element in catalog["apps"].asJsonArray) {
            val json = element.asJsonObject
            val categoryId = json.remove("category").asInt
            val category = categories.first { it.id == categoryId }
            val developer = developer(users.getValue(json.remove("developer").asInt))
            val appReviews = json.remove("reviews").asJsonArray.map {
                val review = it.asJsonObject
                ReviewInfo(++reviewIds, review["rating"].asInt, review["text"].asString, developer(users.getValue(review["user"].asInt)), json["created_at"].asString)
            }
            val app = withDefaults(json, AppInfo(0, "", name = ""))
            val bytes = Random(app.appId.hashCode()).nextBytes(app.fileSize.toInt())
            add(app.copy(id = versions.size + 1, packageName = app.appId, category = category, developer = developer, iconUrl = url + app.iconUrl,
                screenshots = app.screenshots.map { url + it }, updatedAt = app.createdAt), bytes)
            reviews.getValue(app.appId).addAll(appReviews)
            rerate(app.appId)
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Refusal) {
                send(exchange, e.code, mapOf("detail" to e.message))
            } catch (e: Exception) {
                send(exchange, 400, mapOf("detail" to (e.message ?: e.toString())))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Gson leaves out Kotlin's defaults, so the seed's fields are laid over a default instance. */
    private inline fun <reified T> withDefaults(json: JsonElement, defaults: T): T {
        val merged = gson.toJsonTree(defaults).asJsonObject
        json.asJsonObject.entrySet().forEach { (key, value) -> merged.add(key, value) }
        return gson.fromJson(merged, T::class.java)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val segments = path.split('/')
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()
        val post = exchange.requestMethod == "POST"
        when {
            segments[0] == "static" -> send(exchange, 200, File(static, segments[1]).readBytes(), "image/png")
            path == "api/categories" -> send(exchange, 200, categories)
            path == "api/apps/featured" -> {
                val apps = apps()
                send(exchange, 200, FeaturedResponse(
                    apps.sortedByDescending { it.downloads }.take(10),
                    apps.sortedByDescending { it.createdAt }.take(10),
                    apps.sortedByDescending { it.rating }.take(10),
                ))
            }
            path == "api/apps" -> {
                val search = query["search"]
                val found = apps().filter { app ->
                    (query["category"] == null || app.category?.name == query["category"]) &&
                        (search == null || listOf(app.name, app.shortDescription, app.description).any { it.contains(search, ignoreCase = true) })
                }
                val page = query["page"]?.toInt() ?: 1
                val limit = query["limit"]?.toInt() ?: 20
                send(exchange, 200, AppListResponse(found.size, page, limit, found.drop((page - 1) * limit).take(limit)))
            }
            path == "api/apps/upload" && post -> send(exchange, 200, upload(exchange))
            segments.size == 3 && segments[1] == "apps" -> send(exchange, 200, app(segments[2]))
            segments.size == 4 && segments[3] == "versions" -> send(exchange, 200, versions[app(segments[2]).appId]!!.reversed())
            segments.size == 4 && segments[3] == "download" -> download(exchange, app(segments[2]))
            segments.size == 4 && segments[3] == "reviews" && post -> {
                val app = app(segments[2])
                val user = user(exchange)
                val review = gson.fromJson(body(exchange), ReviewCreate::class.java)
                if (review.rating !in 1..5) throw Refusal(422, "Оценка должна быть от 1 до 5")
                val created = ReviewInfo(++reviewIds, review.rating, review.text, developer(user), Instant.now().toString())
                reviews.getValue(app.appId).add(0, created)
                rerate(app.appId)
                send(exchange, 201, created)
            }
            segments.size == 4 && segments[3] == "reviews" -> {
                val list = reviews.getValue(app(segments[2]).appId)
                send(exchange, 200, ReviewListResponse(list.size, list))
            }
            path == "api/auth/register" && post -> {
                val request = gson.fromJson(body(exchange), RegisterRequest::class.java)
                if (request.username in passwords) throw Refusal(409, "Имя пользователя занято")
                val user = UserInfo(users.size + 1, request.username, request.displayName.ifBlank { request.username }, request.email, createdAt = Instant.now().toString())
                users[user.id] = user
                passwords[user.username] = request.password
                send(exchange, 201, authorize(user))
            }
            path == "api/auth/login" && post -> {
                val credentials = gson.fromJson(body(exchange), JsonObject::class.java)
                val username = credentials["username"].asString
                if (passwords[username] != credentials["password"].asString) throw Refusal(401, "Неверное имя пользователя или пароль")
                send(exchange, 200, authorize(users.values.first { it.username == username }))
            }
            path == "api/auth/forgot-password" && post -> {
                val email = gson.fromJson(body(exchange), JsonObject::class.java)["email"].asString
                if (users.values.none { it.email.equals(email, ignoreCase = true) }) throw Refusal(404, "Пользователь с таким e-mail не найден")
                send(exchange, 200, mapOf("message" to "Письмо для сброса пароля отправлено на $email"))
            }
            path == "api/users/me" -> send(exchange, 200, user(exchange))
            path == "api/users/me/apps" -> {
                val user = user(exchange)
                send(exchange, 200, apps().filter { it.developer?.id == user.id })
            }
            else -> throw Refusal(404, "Не найдено")
        }
    }

    private fun apps() = versions.values.map { it.last() }

    private fun app(appId: String) = versions[appId]?.last() ?: throw Refusal(404, "Приложение не найдено")

    private fun add(app: AppInfo, bytes: ByteArray) {
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        versions.getOrPut(app.appId) { mutableListOf() }.add(app.copy(fileSize = bytes.size.toLong(), fileHash = hash))
        reviews.getOrPut(app.appId) { mutableListOf() }
        files[app.appId] = bytes
    }

    private fun replace(appId: String, change: (AppInfo) -> AppInfo) {
        val list = versions.getValue(appId)
        list[list.lastIndex] = change(list.last())
    }

    private fun rerate(appId: String) {
        val list = reviews.getValue(appId)
        replace(appId) { it.copy(rating = list.map { review -> review.rating }.average().takeIf { list.isNotEmpty() }?.toFloat() ?: 0f, ratingCount = list.size) }
    }

    private fun developer(user: UserInfo) = DeveloperInfo(user.id, user.username, user.displayName)

    private fun authorize(user: UserInfo): AuthResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return AuthResponse(token, "bearer", user)
    }

    private fun user(exchange: HttpExchange): UserInfo =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
            ?: throw Refusal(401, "Требуется вход")

    /** A new app, or a new version of the app with the same package name, from a multipart form. */
    private fun upload(exchange: HttpExchange): AppInfo {
        val user = user(exchange)
        val form = mutableMapOf<String, String>()
        var fileName = ""
        var bytes = ByteArray(0)
        val reader = MultipartReader(exchange.requestBody.readBytes().toResponseBody(exchange.requestHeaders.getFirst("Content-Type").toMediaType()))
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"] ?: ""
            val name = Regex("""\bname="([^"]*)"""").find(disposition)!!.groupValues[1]
            if (name == "file") {
                fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
                bytes = part.body.readByteArray()
            } else {
                form[name] = part.body.readUtf8()
            }
        }
        val packageName = form["package_name"].orEmpty()
        if (bytes.isEmpty() || packageName.isBlank() || form["name"].isNullOrBlank()) throw Refusal(422, "Нужны файл, название и имя пакета")
        val previous = versions[packageName]?.last()
        val now = Instant.now().toString()
        val app = AppInfo(
            id = previous?.id ?: (versions.size + 1), appId = packageName, packageName = packageName, name = form.getValue("name"),
            shortDescription = form["short_description"].orEmpty(), description = form["description"].orEmpty(),
            versionName = form["version_name"].orEmpty().ifBlank { "1.0" }, versionCode = (previous?.versionCode ?: 0) + 1,
            fileType = fileName.substringAfterLast('.', "apk").lowercase(), category = categories.find { it.name == form["category"] },
            developer = developer(user), downloads = previous?.downloads ?: 0, rating = previous?.rating ?: 0f,
            ratingCount = previous?.ratingCount ?: 0, createdAt = previous?.createdAt ?: now, updatedAt = now,
            shareUrl = "https://apps.catalog.example/app/$packageName",
        )
        add(app, bytes)
        users[user.id] = user.copy(isDeveloper = true)
        return app(packageName)
    }

    /** The app's file: HEAD gives its size, a Range gets 206 with exactly those bytes; whole downloads are counted. */
    private fun download(exchange: HttpExchange, app: AppInfo) {
        val bytes = files.getValue(app.appId)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", "${bytes.size}")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
            return
        }
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        val start = range?.get(0)?.toInt() ?: 0
        val end = minOf(range?.get(1)?.toIntOrNull() ?: bytes.lastIndex, bytes.lastIndex)
        if (start == 0) replace(app.appId) { it.copy(downloads = it.downloads + 1) }
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.sendResponseHeaders(if (range == null) 200 else 206, end - start + 1L)
        exchange.responseBody.use { it.write(bytes, start, end - start + 1) }
    }

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun send(exchange: HttpExchange, code: Int, value: Any) = send(exchange, code, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
