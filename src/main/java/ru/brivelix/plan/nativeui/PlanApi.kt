/*
 * Wraps the planner server's JSON HTTP API for the native client: each call builds a request
 * against BASE, runs it synchronously on the shared OkHttp client and turns the reply into model
 * objects. Most calls go through req, which adds the client and token headers and throws ApiErr on
 * any non-2xx status. The dialog, tts and downloadApk calls build their own requests because they
 * need a streamed body, raw bytes or longer timeouts. The auth calls return a token with a Me, and
 * that token is passed to every later call. Shop lists, goals, settings and places are read whole
 * and written back whole with PUT, while tasks can also be patched field by field.
 */
package ru.brivelix.plan.nativeui

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object PlanApi {
    /**
     * This is a getter, not a stored value: the system property is read on every access, so
     * setting plan.base at runtime redirects the next request, and without the property the
     * built-in default host is used.
     */
    val BASE get() = System.getProperty("plan.base") ?: "https://app.example"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all calls; downloadApk derives a copy with longer timeouts instead
     * of changing this one.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(48, TimeUnit.SECONDS)
        .build()

    /**
     * Runs one blocking request and returns the body text. Auth endpoints pass an empty token, so
     * no token headers are sent; otherwise the token goes out both as a Bearer header and as
     * X-Plan-Token. Methods that carry a body send "{}" when body is null.
     */
    private fun req(path: String, token: String, method: String = "GET", body: String? = null): String {
        val b = Request.Builder().url(BASE + path).header("X-Plan-Client", "native")
        if (token.isNotBlank()) { b.header("Authorization", "Bearer $token"); b.header("X-Plan-Token", token) }
        // Any method string not listed here leaves the builder's default GET in place.
        when (method) {
            "GET"   -> b.get()
            "PUT"   -> b.put((body ?: "{}").toRequestBody(JSON))
            "POST"  -> b.post((body ?: "{}").toRequestBody(JSON))
            "PATCH" -> b.patch((body ?: "{}").toRequestBody(JSON))
        }
        http.newCall(b.build()).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiErr(resp.code, txt)
            return txt
        }
    }

    /**
     * Takes the error code from an error body: the top-level "error" first, then "error" inside a
     * "detail" object, so {"detail":{"error":"unverified"}} yields "unverified". A body that is
     * not JSON gives an empty string instead of throwing.
     */
    private fun jsonErr(body: String): String = try {
        JSONObject(body).optString("error").ifBlank { (JSONObject(body).opt("detail") as? JSONObject)?.optString("error").orEmpty() }
    } catch (_: Exception) { "" }

    // --- auth ---
    fun login(email: String, password: String): Pair<String, Me> {
        // On success, returns the token together with a Me built from the same reply.
        val body = JSONObject().put("email", email).put("password", password)
        return try {
            val o = JSONObject(req("/api/login", "", "POST", body.toString()))
            val tok = o.optString("token")
            // A 2xx reply without a token is an error. This ApiErr has code 0, so the catch below
            // rethrows it unchanged.
            if (tok.isBlank()) throw ApiErr(0, "no token")
            tok to Me(o.optString("id"), o.optString("email"), o.optString("name"))
        } catch (e: ApiErr) {
            // Either the parsed error code or the raw text can match, so a 403 body that is not
            // JSON but mentions unverified still counts. Any other status, or a 403 for another
            // reason, is rethrown as is.
            if (e.code == 403 && (jsonErr(e.body) == "unverified" || e.body.contains("unverified"))) {
                // выяснить почту из ответа, fallback — введённая
                val em = try { JSONObject(e.body).optString("email") } catch (_: Exception) { email }
                // The e-mail comes from the body when it holds a non-blank one. A body that is not
                // JSON, or one without the field, falls back to the address the user typed.
                throw NeedVerify(em.ifBlank { email })
            }
            throw e
        }
    }

    /**
     * Unlike login, the need for verification arrives as need_verify in a 2xx reply, not as an
     * error status.
     */
    fun register(email: String, password: String): Pair<String, Me> {
        val body = JSONObject().put("email", email).put("password", password)
        val o = JSONObject(req("/api/register", "", "POST", body.toString()))
        if (o.optBoolean("need_verify")) throw NeedVerify(o.optString("email").ifBlank { email })
        val tok = o.optString("token")
        if (tok.isBlank()) throw ApiErr(0, "no token")
        return tok to Me(o.optString("id"), o.optString("email"), o.optString("name"))
    }

    /** подтвердить почту кодом → вход */
    fun verify(email: String, code: String): Pair<String, Me> {
        // Trades the mailed code for a session; the reply is read the same way as login's.
        val o = JSONObject(req("/api/auth/verify", "", "POST", JSONObject().put("email", email).put("code", code).toString()))
        val tok = o.optString("token")
        if (tok.isBlank()) throw ApiErr(0, "no token")
        return tok to Me(o.optString("id"), o.optString("email"), o.optString("name"))
    }

    /** запросить код сброса пароля */
    fun forgot(email: String) { req("/api/auth/forgot", "", "POST", JSONObject().put("email", email).toString()) }

    /** задать новый пароль по коду → вход */
    fun reset(email: String, code: String, password: String): Pair<String, Me> {
        // Sets the new password and logs in with a single request; a reply without a token throws
        // ApiErr with code 0.
        val o = JSONObject(req("/api/auth/reset", "", "POST", JSONObject().put("email", email).put("code", code).put("password", password).toString()))
        val tok = o.optString("token")
        if (tok.isBlank()) throw ApiErr(0, "no token")
        return tok to Me(o.optString("id"), o.optString("email"), o.optString("name"))
    }

    fun providers(): Map<String, Boolean> {
        val o = JSONObject(req("/api/auth/providers", ""))
        // Always returns exactly these three keys, and a provider the server omits maps to false.
        return mapOf("google" to o.optBoolean("google"), "vk" to o.optBoolean("vk"), "yandex" to o.optBoolean("yandex"))
    }

    fun me(token: String): Me {
        val o = JSONObject(req("/api/me", token))
        val po = o.optJSONObject("plan")
        // plan stays null when the reply has no plan object; when the object is present, each
        // missing field takes the default written here.
        val plan = po?.let { p -> PlanInfo(p.optBoolean("ok", true), p.optString("status", "owner"), p.optInt("days_left", 0), p.optInt("price_kop", 20000), p.optInt("trial_days", 10), p.optString("paid_until", ""), p.optString("pay_url", "https://shop.example/offer/plan/"), p.optBoolean("pay_ready", false)) }
        // When admin is absent, the account counts as admin only if its id is "owner".
        return Me(o.optString("id"), o.optString("email"), o.optString("name"), plan, o.optString("provider_label"), o.optString("created"), o.optBoolean("admin", o.optString("id") == "owner"))
    }

    /** Admin: all users with their plan status. */
    fun adminUsers(token: String): List<AdminUser> {
        val o = JSONObject(req("/api/admin/users", token))
        // A reply without a users array gives an empty list, and getJSONObject throws on any entry
        // that is not an object.
        val arr = o.optJSONArray("users") ?: return emptyList()
        return (0 until arr.length()).map { i -> arr.getJSONObject(i).let { u -> AdminUser(u.optString("id"), u.optString("email"), u.optString("name"), u.optString("provider_label"), u.optString("created"), u.optString("seen_web"), u.optString("seen_app"), u.optString("plan")) } }
    }

    /** Start a payment; returns the payment URL (empty if the server answers skip). */
    fun payStart(token: String): String {
        val o = JSONObject(req("/api/pay/start", token, "POST", "{}"))
        // skip wins over url. A missing url also gives an empty string, so the caller cannot tell
        // the two cases apart.
        if (o.optBoolean("skip")) return ""
        return o.optString("url")
    }

    // --- tasks ---
    fun tasks(token: String): List<PlanTask> {
        // Unlike shop and goals, this endpoint answers with a bare JSON array, not an object.
        val arr = JSONArray(req("/api/tasks", token))
        return (0 until arr.length()).map { parseTask(arr.getJSONObject(it)) }
    }

    /**
     * Точечное обновление одной задачи через PATCH /api/tasks/{id}:
     * отправляются только переданные (не null) поля.
     */
    fun patchTask(token: String, id: Long, col: String? = null, t0: String? = null, d: String? = null,
                  t: String? = null, p: String? = null, who: String? = null, fact: String? = null,
                  note: String? = null, space: String? = null, dur: Int? = null) {
        // Only non-null arguments become keys. An empty string is still sent as a value; only null
        // leaves a field out.
        val o = JSONObject()
        col?.let { o.put("col", it) }
        t0?.let { o.put("t0", it) }
        d?.let { o.put("d", it) }
        t?.let { o.put("t", it) }
        p?.let { o.put("p", it) }
        who?.let { o.put("who", it) }
        fact?.let { o.put("fact", it) }
        note?.let { o.put("note", it) }
        space?.let { o.put("space", it) }
        dur?.let { o.put("dur", it) }
        // The reply body is ignored; failures surface as ApiErr from req.
        req("/api/tasks/$id", token, "PATCH", o.toString())
    }

    /**
     * col is the third positional parameter of patchTask, so only the column is sent.
     */
    fun patchCol(token: String, id: Long, col: String) { patchTask(token, id, col) }

    /**
     * Добавить задачу целиком через POST /api/tasks; возвращает созданную задачу.
     */
    fun addTask(token: String, title: String, space: String, col: String = "idea", p: String = "2",
                d: String = "", note: String = "", t0: String = "", dur: Int = 0, who: String = ""): PlanTask {
        // Every field except who is sent even when empty, so defaults such as col "idea" and p "2"
        // reach the server. The reply is parsed as the created task, id included.
        val o = JSONObject().put("t", title).put("col", col).put("space", space).put("p", p)
            .put("d", d).put("note", note).put("t0", t0).put("dur", dur)
        if (who.isNotBlank()) o.put("who", who)   // исполнитель передаётся, только если задан
        return parseTask(JSONObject(req("/api/tasks", token, "POST", o.toString())))
    }

    // --- shop ---

    /** Списки покупок (каждый со своим названием). */
    fun shop(token: String): List<ShopList> {
        // A reply without lists gives an empty list.
        val arr = JSONObject(req("/api/shop", token)).optJSONArray("lists") ?: JSONArray()
        return (0 until arr.length()).map { parseShopList(arr.getJSONObject(it)) }
    }

    /** Сохранить весь набор списков покупок. */
    fun putShop(token: String, lists: List<ShopList>) {
        // Sends the whole set in one body, so a list not passed in lists is simply absent from
        // what is sent.
        val arr = JSONArray()
        lists.forEach { l ->
            val items = JSONArray()
            l.items.forEach { item ->
                items.put(JSONObject().put("id", item.id).put("t", item.t).put("qty", item.qty)
                    .put("where", item.where).put("url", item.url).put("price", item.price).put("bought", item.bought))
            }
            // The keys match the ones parseShopList reads, so lists fetched by shop can be sent
            // back.
            arr.put(JSONObject().put("id", l.id).put("kind", l.kind).put("title", l.title).put("items", items))
        }
        req("/api/shop", token, "PUT", JSONObject().put("lists", arr).toString())
    }

    /**
     * Read-modify-write over the whole collection: one GET, then a PUT that sends every other task
     * exactly as it was received.
     */
    fun deleteTask(token: String, id: Long) {
        // delete on the client: fetch all tasks, drop the one with this id, PUT the rest back
        val arr = JSONArray(req("/api/tasks", token))
        val keep = JSONArray()
        // Ids are read with optLong, so an entry without an id reads as 0 and is dropped when id
        // is 0. When no task matches, the same list is sent back.
        for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); if (o.optLong("id") != id) keep.put(o) }
        req("/api/tasks", token, "PUT", keep.toString())
    }

    // --- goals ---
    fun goals(token: String): List<Goal> {
        // Same parsing as parseGoalsObj, applied to a fresh fetch.
        val arr = JSONObject(req("/api/goals", token)).optJSONArray("goals") ?: JSONArray()
        return (0 until arr.length()).map { parseGoal(arr.getJSONObject(it)) }
    }

    /**
     * Writes the whole tree of goals, their milestones and each milestone's subs, with the same
     * keys parseGoal reads.
     */
    fun putGoals(token: String, list: List<Goal>) {
        val arr = JSONArray()
        list.forEach { g ->
            val mi = JSONArray()
            g.milestones.forEach { m ->
                val sb = JSONArray(); m.subs.forEach { s -> sb.put(JSONObject().put("id", s.id).put("t", s.t).put("d", s.d).put("done", s.done).put("note", s.note)) }
                mi.put(JSONObject().put("id", m.id).put("t", m.t).put("d", m.d).put("done", m.done).put("note", m.note).put("subs", sb))
            }
            arr.put(JSONObject().put("id", g.id).put("t", g.t).put("space", g.space).put("until", g.until).put("note", g.note).put("milestones", mi))
        }
        req("/api/goals", token, "PUT", JSONObject().put("goals", arr).toString())
    }

    // --- settings ---
    fun settings(token: String): PlanSettings {
        val o = JSONObject(req("/api/settings", token))
        val people = o.optJSONArray("people") ?: JSONArray()
        // controller falls back to "normal" when the key is missing; the voice fields and name
        // fall back to empty strings.
        val controller = o.optString("controller", "normal")
        val voicePlanner = o.optString("voicePlanner")
        val voiceAssistant = o.optString("voiceAssistant")
        val voiceController = o.optString("voiceController")
        val name = o.optString("name")
        // Blank names are dropped, and optString turns entries that are not strings into their
        // text.
        val pl = (0 until people.length()).map { people.optString(it) }.filter { it.isNotBlank() }
        // push по умолчанию включён
        val push = if (o.has("push")) o.optBoolean("push", true) else true
        // напоминание — 15/30/60 минут, иначе 30
        val rm = when (val r = o.optInt("remindMin", 30)) { 15, 30, 60 -> r; else -> 30 }
        // A stored remindMin of 45, for example, comes back as 30.
        return PlanSettings(controller, voicePlanner, voiceAssistant, voiceController, name, pl, push, rm)
    }

    fun putSettings(token: String, s: PlanSettings) {
        // Sends every PlanSettings field in one body, using the keys settings() reads.
        val people = JSONArray(); s.people.forEach { people.put(it) }
        req("/api/settings", token, "PUT", JSONObject()
            .put("controller", s.controller).put("voicePlanner", s.voicePlanner)
            .put("voiceAssistant", s.voiceAssistant).put("voiceController", s.voiceController)
            .put("name", s.name).put("people", people).put("push", s.push).put("remindMin", s.remindMin).toString())
    }

    // --- places ---
    fun places(token: String): Places {
        val o = JSONObject(req("/api/places", token))
        // Reads one place by key. A missing object gives the fallback name d with an empty address
        // and coordinates, and the coordinates stay strings as sent.
        fun p(k: String, d: String): Place {
            val x = o.optJSONObject(k) ?: JSONObject()
            return Place(x.optString("name", d), x.optString("addr"), x.optString("lat"), x.optString("lon"))
        }
        return Places(p("home", "Дом"), p("office", "Офис"))
    }

    fun putPlaces(token: String, p: Places) {
        // This is the inverse of p in places(), with the same four keys for each place.
        fun pj(x: Place) = JSONObject().put("name", x.name).put("addr", x.addr).put("lat", x.lat).put("lon", x.lon)
        req("/api/places", token, "PUT", JSONObject().put("home", pj(p.home)).put("office", pj(p.office)).toString())
    }

    // --- planner dialog ---
    /**
     * Диалог с планировщиком (/api/dialog). Если сервер отвечает потоком SSE, на каждое событие say
     * зовём [onSay](роль, текст); иначе читаем обычный JSON целиком.
     * Возвращает данные события done (или тело JSON) как JSONObject.
     */
    fun dialog(token: String, text: String, who: String, history: List<ChatMsg>, controller: String, focusId: Long?, space: String, person: String = "", focusKind: String = "", onSay: (who: String, text: String) -> Unit = { _, _ -> }): JSONObject {
        // History is sent in its given order as role/text pairs.
        val hist = JSONArray(); history.forEach { hist.put(JSONObject().put("role", it.role).put("text", it.text)) }
        val body = JSONObject().put("text", text).put("history", hist).put("controller", controller).put("who", who).put("person", person)
            .put("space", if (space == "all") "" else space)
        if (focusId != null) body.put("focus_id", focusId)
        if (focusKind.isNotBlank()) body.put("focus_kind", focusKind)
        // The request is built here instead of through req because it asks for an event stream and
        // reads the body bit by bit. The token headers are always added, even for a blank token.
        val b = Request.Builder().url("$BASE/api/dialog").header("Authorization", "Bearer $token").header("X-Plan-Token", token)
            .header("Accept", "text/event-stream").post(body.toString().toRequestBody(JSON))
        http.newCall(b.build()).execute().use { resp ->
            val ct = (resp.header("content-type") ?: "").lowercase()
            // On error the whole body is read as text for ApiErr, so streaming starts only after a
            // 2xx status.
            if (!resp.isSuccessful) throw ApiErr(resp.code, resp.body?.string() ?: "")
            // A reply with no body gives an empty object, the same as a stream that never sends
            // done.
            val src = resp.body?.source() ?: return JSONObject()
            if (ct.contains("text/event-stream")) {
                var done: JSONObject? = null
                val block = StringBuilder()
                // Parses one buffered event block and clears the buffer. A block whose first line
                // starts with ':' is a comment and is skipped. A block with no event line counts
                // as "message" and has no effect. Data lines are joined with newlines, and data
                // that is not a JSON object is silently skipped.
                fun flush() {
                    val raw = block.toString().trim(); block.clear()
                    if (raw.isBlank() || raw.startsWith(":")) return
                    var ev = "message"; val dataLines = mutableListOf<String>()
                    for (ln0 in raw.split('\n')) {
                        val ln = ln0.trimEnd()
                        when {
                            ln.startsWith("event:") -> ev = ln.removePrefix("event:").trim()
                            ln.startsWith("data:") -> dataLines.add(ln.removePrefix("data:").trim())
                        }
                    }
                    val dj = dataLines.joinToString("\n")
                    if (dj.isBlank()) return
                    val j = try { JSONObject(dj) } catch (_: Exception) { return }
                    // For example, the lines event: say and data: {"say":"Hi","role":""} call
                    // onSay("planner", "Hi"), because both role and who are blank. An error event
                    // throws only if done has not arrived yet; after done it is ignored.
                    when (ev) {
                        "say" -> { val sayText = j.optString("say").trim(); if (sayText.isNotBlank()) onSay(j.optString("role").ifBlank { j.optString("who") }.ifBlank { "planner" }, sayText) }
                        "done" -> done = j
                        "error" -> if (done == null) throw ApiErr(500, j.optString("error", "net"))
                    }
                }
                // события SSE разделены пустыми строками
                while (!src.exhausted()) {
                    // readUtf8Line strips the line terminator, so a blank separator line arrives
                    // as an empty string.
                    val line = src.readUtf8Line() ?: break
                    if (line.isEmpty()) flush() else block.append(line).append('\n')
                }
                // Flushes a last event when the stream ends without a trailing blank line.
                if (block.isNotEmpty()) flush()
                // A stream without a done event returns an empty object, not null.
                return done ?: JSONObject()
            }
            // не SSE — обычный JSON одним ответом
            val txt = src.readUtf8().ifBlank { "{}" }
            // A blank body becomes "{}", while a body that is not JSON makes JSONObject throw.
            return JSONObject(txt)
        }
    }

    /** Достаёт развилку `ask` из ответа диалога: [{id,q,options:[…]}, …]. */
    fun parseAsk(obj: JSONObject?): List<ChatAsk> {
        // Keeps at most four questions, each with at most five options. An entry is skipped
        // without being counted when it is not an object, has no question, or has fewer than two
        // non-blank options.
        val arr = obj?.optJSONArray("ask") ?: return emptyList()
        val out = mutableListOf<ChatAsk>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val q = a.optString("q").ifBlank { a.optString("question") }.trim()
            val optsArr = a.optJSONArray("options") ?: continue
            val opts = (0 until optsArr.length()).map { j -> optsArr.optString(j).trim() }.filter { it.isNotBlank() }
            if (q.isBlank() || opts.size < 2) continue
            // A missing id falls back to the entry's position in the source array, so the third
            // entry becomes "q2" even if earlier entries were skipped.
            out.add(ChatAsk(a.optString("id").ifBlank { "q$i" }, q, opts.take(5)))
            if (out.size >= 4) break
        }
        return out
    }

    /** POST /api/tick; возвращает задачи из ответа. */
    fun tick(token: String): List<PlanTask> {
        val o = JSONObject(req("/api/tick", token, "POST", "{}"))
        // Only the tasks array of the reply is used; a reply without it gives an empty list.
        val arr = o.optJSONArray("tasks") ?: return emptyList()
        return parseTasksArr(arr)
    }

    // --- TTS ---
    /** Список доступных голосов для озвучки. */
    fun ttsVoices(token: String): List<TtsVoice> {
        val o = JSONObject(req("/api/tts/voices", token))
        val a = o.optJSONArray("voices") ?: JSONArray()
        // A voice with a blank label shows its id instead.
        return (0 until a.length()).map { a.getJSONObject(it).let { v -> TtsVoice(v.optString("id"), v.optString("label").ifBlank { v.optString("id") }) } }
    }

    fun tts(token: String, text: String, role: String, voice: String): ByteArray {
        val body = JSONObject().put("text", text).put("role", role).put("voice", voice)
        val b = Request.Builder().url("$BASE/api/tts").header("Authorization", "Bearer $token").header("X-Plan-Token", token)
            .post(body.toString().toRequestBody(JSON))
        http.newCall(b.build()).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            // The bytes were read before this check. On failure ApiErr carries only "tts", not the
            // server's text, and a missing body yields an empty array.
            if (!resp.isSuccessful) throw ApiErr(resp.code, "tts")
            return bytes
        }
    }

    // --- app updates ---
    fun appRel(): AppRel {
        val o = JSONObject(req("/api/app", ""))
        // apk defaults to a relative path, which downloadApk resolves against BASE.
        return AppRel(o.optInt("versionCode"), o.optString("versionName"), o.optString("apk", "/api/app/apk"), o.optBoolean("ready"))
    }

    fun downloadApk(rel: String, dest: File, onPct: (Int) -> Unit) {
        // A value starting with http is used as is; any other value is appended to BASE.
        val url = if (rel.startsWith("http")) rel else "$BASE$rel"
        // newBuilder reuses the base client's connection pool and dispatcher but gives this
        // download 180-second read and write timeouts.
        val cli = http.newBuilder().readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS).build()
        cli.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiErr(resp.code, "apk")
            val body = resp.body ?: throw ApiErr(resp.code, "empty")
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported until the final 100.
            val total = body.contentLength()
            // Creates any missing parent directories; outputStream then creates or truncates dest
            // itself.
            dest.parentFile?.mkdirs()
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(32768)
                    var n: Long = 0
                    while (true) {
                        val r = input.read(buf)
                        // read returns -1 at the end of the stream, which ends the loop.
                        if (r <= 0) break
                        out.write(buf, 0, r)
                        n += r
                        // n*100 is computed as a Long, so large files do not overflow before the
                        // division. Progress is capped at 99 while bytes are still arriving: with
                        // total 1000, n 500 reports 50 and n 1000 reports 99.
                        if (total > 0) onPct(((n * 100L) / total).toInt().coerceIn(0, 99))
                    }
                }
            }
            // This runs only after both streams are closed, so 100 means the whole file has been
            // written.
            onPct(100)
        }
    }

    // --- parsers ---
    fun parseTasksArr(arr: JSONArray): List<PlanTask> = (0 until arr.length()).map { parseTask(arr.getJSONObject(it)) }

    /**
     * Parses goals from an object that was already fetched, the same way goals() does after its
     * request.
     */
    fun parseGoalsObj(o: JSONObject): List<Goal> {
        val arr = o.optJSONArray("goals") ?: JSONArray()
        return (0 until arr.length()).map { parseGoal(arr.getJSONObject(it)) }
    }

    /** Парсит ответ /api/shop в набор списков. */
    fun parseShopObj(o: JSONObject): List<ShopList> {
        // Does the same for shop lists, mirroring shop().
        val arr = o.optJSONArray("lists") ?: JSONArray()
        return (0 until arr.length()).map { parseShopList(arr.getJSONObject(it)) }
    }

    private fun parseGoal(o: JSONObject): Goal {
        val mi = o.optJSONArray("milestones") ?: JSONArray()
        // space is normalised: only "life" is kept, and any other value, a missing one included,
        // becomes "company". Missing milestone or subs arrays become empty lists, while
        // getJSONObject throws on an entry that is not an object.
        return Goal(
            id = o.optLong("id"), t = o.optString("t"),
            space = if (o.optString("space") == "life") "life" else "company",
            until = o.optString("until"), note = o.optString("note"),
            milestones = (0 until mi.length()).map { i ->
                val m = mi.getJSONObject(i); val sa = m.optJSONArray("subs") ?: JSONArray()
                GoalMile(m.optLong("id"), m.optString("t"), m.optString("d"), m.optBoolean("done"), m.optString("note"),
                    (0 until sa.length()).map { j -> val s = sa.getJSONObject(j); GoalSub(s.optLong("id"), s.optString("t"), s.optString("d"), s.optBoolean("done"), s.optString("note")) })
            }
        )
    }

    /** Один список покупок; элементы, не являющиеся объектами, пропускаются. */
    private fun parseShopList(o: JSONObject): ShopList {
        val a = o.optJSONArray("items") ?: JSONArray()
        // A blank id falls back to the raw kind and then to "life", but kind itself is normalised
        // so that only "company" is kept. A list with kind "x" and no id therefore gets id "x" and
        // kind "life".
        return ShopList(
            id = o.optString("id").ifBlank { o.optString("kind", "life") },
            kind = if (o.optString("kind") == "company") "company" else "life",
            title = o.optString("title"),
            items = (0 until a.length()).mapNotNull { i ->
                val item = a.optJSONObject(i) ?: return@mapNotNull null
                ShopItem(item.optLong("id"), item.optString("t"), item.optString("qty"), item.optString("where"), item.optString("url"), item.optString("price"), item.optBoolean("bought"))
            }
        )
    }

    /**
     * Missing numbers read as 0 and missing strings as empty. col defaults to "idea", and space
     * follows the same life/company rule as parseGoal.
     */
    private fun parseTask(o: JSONObject) = PlanTask(
        id = o.optLong("id"), t = o.optString("t"), col = o.optString("col", "idea"),
        p = o.optString("p"), who = o.optString("who"), d = o.optString("d"), t0 = o.optString("t0"),
        dur = o.optInt("dur"), fact = o.optString("fact"), note = o.optString("note"),
        space = if (o.optString("space") == "life") "life" else "company", kind = o.optString("kind"),
        goalId = o.optLong("goalId"), mileId = o.optLong("mileId")
    )
}
