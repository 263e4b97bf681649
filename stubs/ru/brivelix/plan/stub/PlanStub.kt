package ru.brivelix.plan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * In-memory stand-in of the Plan backend for tests: serves every endpoint `PlanApi` calls on
 * 127.0.0.1 with real per-account state. The owner signs in as "owner" with [cabinetPassword].
 */
class PlanStub(val cabinetPassword: String = "cabinet") {
    private class Account(val id: String, val email: String, var password: String, var created: LocalDate) {
        var verified = false; var paidUntil = ""; var seenWeb = ""; var seenApp = ""
        val tasks = mutableListOf<JSONObject>()
        val docs = hashMapOf("shop" to """{"lists":[]}""", "goals" to """{"goals":[]}""", "settings" to "{}", "places" to "{}")
        val admin get() = id == "owner"
        val name get() = email.substringBefore('@')
    }

    /** An answer: [body] (never empty), or with [sse] set these events, flushed one by one. */
    private class Reply(val code: Int, val body: ByteArray, val type: String = JSON_TYPE, val sse: List<String>? = null)

    private val lock = Any()
    private val owner = Account("owner", "", cabinetPassword, LocalDate.now()).apply { verified = true }
    private val accounts = mutableListOf(owner)
    private val tokens = HashMap<String, Account>()
    private val outbox = Outbox()
    private var nextTask = 1L
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "plan-stub").apply { isDaemon = true } }
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("PlanStub is not started")
    val base: String get() = "http://127.0.0.1:$port"
    @Volatile var dialogDown: Boolean = false

    fun start(): PlanStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = pool
            createContext("/") { ex -> handle(ex) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0); server = null
        pool.shutdownNow()
    }

    fun lastCode(email: String): String? = synchronized(lock) { outbox.last(norm(email)) }

    fun markPaid(email: String, until: String) {
        synchronized(lock) { byEmail(email).paidUntil = LocalDate.parse(until).toString() }
    }

    fun setCreated(email: String, day: LocalDate) {
        synchronized(lock) { byEmail(email).created = day }
    }

    private fun norm(email: String) = email.trim().lowercase()
    private fun find(e: String) = accounts.firstOrNull { it.email == e && e.isNotEmpty() }
    private fun byEmail(email: String) = find(norm(email)) ?: error("no account $email")

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val r = synchronized(lock) {
                try { route(ex, raw) } catch (_: JSONException) { err(400, "bad_json") }
            }
            ex.responseHeaders.set("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, if (r.sse != null) 0 else r.body.size.toLong())
            r.sse?.forEach { ex.responseBody.write(it.toByteArray()); ex.responseBody.flush() } ?: ex.responseBody.write(r.body)
        } catch (_: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun arr(xs: List<Any>) = JSONArray().apply { xs.forEach { put(it) } }
    private fun json(o: Any, code: Int = 200) = Reply(code, o.toString().toByteArray())
    private fun err(code: Int, e: String) = json(obj("error" to e), code)
    private fun ok() = json(obj("ok" to true))

    private fun route(ex: HttpExchange, raw: String): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val body by lazy { JSONObject(raw.ifBlank { "{}" }) }
        val e by lazy { norm(body.optString("email")) }
        val pw by lazy { body.optString("password") }
        when ("${ex.requestMethod} $path") {
            "POST /api/register" -> {
                if (e.isEmpty() || pw.isEmpty()) return err(400, "bad_request")
                if (e == "owner" || find(e) != null) return err(409, "exists")
                accounts += Account("u${accounts.size}", e, pw, LocalDate.now())
                outbox.send(e)
                return json(obj("need_verify" to true, "email" to e))
            }
            "POST /api/login" -> {
                val a = (if (e == "owner") owner else find(e))?.takeIf { it.password == pw } ?: return err(401, "bad_login")
                return if (a.verified) signIn(a) else json(obj("error" to "unverified", "email" to e), 403)
            }
            "POST /api/auth/verify", "POST /api/auth/reset" -> {
                val reset = path.endsWith("reset")
                val a = find(e)
                if (a == null || (reset && pw.isEmpty()) || !outbox.take(e, body.optString("code"))) return err(400, "bad_code")
                if (reset) a.password = pw
                a.verified = true
                return signIn(a)
            }
            "POST /api/auth/forgot" -> return ok().also { if (find(e) != null) outbox.send(e) }
            "GET /api/auth/providers" -> return json(providersJson())
            "GET /api/app" -> return json(obj("versionCode" to 19, "versionName" to "0.19", "apk" to "/api/app/apk", "ready" to true))
            "GET /api/app/apk" -> return Reply(200, APK, "application/vnd.android.package-archive")
            "GET /pay/stub", "GET /pay/offer" -> return Reply(200, payPageHtml(), "text/html; charset=utf-8")
        }
        if (path !in DATA_PATHS && !path.matches(Regex("/api/tasks/\\d+"))) return err(404, "not_found")
        val a = auth(ex) ?: return err(401, "auth")
        val doc = path.removePrefix("/api/")
        return when ("${ex.requestMethod} $path") {
            "GET /api/me" -> json(meJson(a))
            "GET /api/admin/users" -> if (!a.admin) err(403, "forbidden") else json(obj("users" to arr(accounts.map { u ->
                obj("id" to u.id, "email" to u.email, "name" to u.name, "provider_label" to label(u), "created" to u.created.toString(),
                    "seen_web" to u.seenWeb, "seen_app" to u.seenApp, "plan" to status(u))
            })))
            "POST /api/pay/start" -> json(obj("url" to "$base/pay/stub?account=${a.id}"))
            "GET /api/tasks" -> json(arr(a.tasks))
            "POST /api/tasks" -> json(addTask(a, body))
            "PUT /api/tasks" -> {
                val x = JSONArray(raw)
                val list = (0 until x.length()).map { JSONObject(x.getJSONObject(it).toString()) }
                a.tasks.clear(); a.tasks += list
                list.forEach { nextTask = maxOf(nextTask, it.optLong("id") + 1) }
                ok()
            }
            "POST /api/tick" -> {
                for (t in a.tasks) if (t.optString("col") !in setOf("done", "verified", "overdue") &&
                    runCatching { LocalDate.parse(t.optString("d").take(10)) < LocalDate.now() }.getOrDefault(false)) t.put("col", "overdue")
                json(obj("tasks" to arr(a.tasks)))
            }
            "GET /api/tts/voices" -> json(voicesJson())
            "POST /api/tts" -> body.optString("text").trim().let {
                if (it.isEmpty()) err(400, "empty") else Reply(200, toneWav(it.length), "audio/wav")
            }
            "POST /api/dialog" -> dialog(ex, a, body)
            "GET $path" -> a.docs[doc]?.let { Reply(200, it.toByteArray()) } ?: err(404, "not_found")
            "PUT $path" -> if (doc !in a.docs) err(404, "not_found") else { JSONObject(raw); a.docs[doc] = raw; ok() }
            "PATCH $path" -> a.tasks.firstOrNull { "tasks/${it.optLong("id")}" == doc }?.also { merge(it, body) }
                ?.let { json(it) } ?: err(404, "not_found")
            else -> err(404, "not_found")
        }
    }

    private fun auth(ex: HttpExchange): Account? {
        val h = ex.requestHeaders
        val tok = h.getFirst("X-Plan-Token")?.trim().orEmpty()
            .ifEmpty { h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty() }
        val a = tokens[tok] ?: return null
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString()
        if (h.getFirst("X-Plan-Client") == "native") a.seenApp = now else a.seenWeb = now
        return a
    }

    private fun signIn(a: Account): Reply {
        val tok = UUID.randomUUID().toString()
        tokens[tok] = a
        return json(obj("token" to tok, "id" to a.id, "email" to a.email, "name" to a.name))
    }

    private fun label(a: Account) = if (a.admin) "пароль кабинета" else "почта"
    private fun left(a: Account) = maxOf(0, TRIAL_DAYS - ChronoUnit.DAYS.between(a.created, LocalDate.now()).toInt())

    private fun status(a: Account) = when {
        a.admin -> "owner"
        a.paidUntil.isNotEmpty() && LocalDate.parse(a.paidUntil) >= LocalDate.now() -> "paid"
        left(a) > 0 -> "trial"
        else -> "expired"
    }

    private fun meJson(a: Account): JSONObject {
        val s = status(a)
        val plan = obj("ok" to (s != "expired"), "status" to (if (s == "expired") "trial" else s), "days_left" to left(a),
            "price_kop" to 20000, "trial_days" to TRIAL_DAYS, "paid_until" to (if (s == "paid") a.paidUntil else ""),
            "pay_url" to "$base/pay/offer", "pay_ready" to true)
        return obj("id" to a.id, "email" to a.email, "name" to a.name, "provider_label" to label(a),
            "created" to a.created.toString(), "admin" to a.admin, "plan" to plan)
    }

    private fun merge(t: JSONObject, b: JSONObject) {
        val keys = b.keys()
        while (keys.hasNext()) { val k = keys.next(); if (k != "id") t.put(k, b.opt(k)) }
    }

    private fun addTask(a: Account, b: JSONObject): JSONObject {
        val t = obj("id" to nextTask++, "t" to "", "col" to "idea", "p" to "2", "who" to "", "d" to "", "t0" to "",
            "dur" to 0, "fact" to "", "note" to "", "space" to "", "kind" to "")
        merge(t, b)
        a.tasks += t
        return t
    }

    private fun docArr(a: Account, doc: String, key: String) = JSONObject(a.docs.getValue(doc)).optJSONArray(key) ?: JSONArray()

    private fun dialog(ex: HttpExchange, a: Account, b: JSONObject): Reply {
        if (dialogDown) return err(503, "down")
        val text = b.optString("text").trim()
        if (text.isEmpty()) return err(400, "empty")
        addTask(a, obj("t" to text, "space" to (b.optString("space").takeIf { it == "life" || it == "company" } ?: "company")))
        val say = plannerSay(text)
        val done = obj("say" to say, "tasks" to arr(a.tasks), "goals" to docArr(a, "goals", "goals"),
            "lists" to docArr(a, "shop", "lists"), "ask" to plannerAsk(text))
        if (ex.requestHeaders.getFirst("Accept")?.contains("text/event-stream") != true) return json(done)
        val sayEv = obj("role" to plannerRole(b.optString("who")), "say" to say)
        return Reply(200, ByteArray(0), "text/event-stream; charset=utf-8", listOf("event: say\ndata: $sayEv\n\n", "event: done\ndata: $done\n\n"))
    }

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val TRIAL_DAYS = 10
        val DATA_PATHS = "me admin/users pay/start tasks tick tts tts/voices dialog shop goals settings places".split(" ").map { "/api/$it" }

        // Stand-in release: the "apk" is 200 KB of deterministic filler behind a zip-like header.
        val APK = ByteArray(200 * 1024) { i -> if (i < 4) byteArrayOf(0x50, 0x4B, 3, 4)[i] else (i % 251).toByte() }
    }
}
