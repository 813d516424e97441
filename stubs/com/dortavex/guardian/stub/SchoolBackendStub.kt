// Stand-in of the school backend for tests, not the real server: SchoolBackendStub.start() (before BuildConfig
// loads) gives the URL; reset() reloads stubs/seed.json. Serves every ApiService call of SchoolRepository,
// PushTokenRegistrar, NotificationWorker, AppUpdate and MainViewModel (payment gateway, mark sheets).
package com.dortavex.guardian.stub

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlin.math.*

object SchoolBackendStub {
    /** A served request: path is the decoded URL path ("/api/v1/student/profile"), query the raw query. */
    data class Request(val method: String, val path: String, val query: String?, val authorization: String?)

    private class Reply(val code: Int, val body: ByteArray, val type: String)
    private class Tx(val id: String, val student: Int, val months: List<YearMonth>, val amount: Double, val charge: Double) {
        var status = "pending"
        var paymentId: Int? = null
        var bankTranId: String? = null
    }
    private class Fee(val ym: YearMonth, val total: Double, val discount: Double) {
        var paid = 0.0
        val due get() = round2(maxOf(0.0, total - discount - paid))
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private var base = ""
    private var seed = JsonObject()
    private val students = LinkedHashMap<Int, JsonObject>()   // db id -> seed entry
    private val tokens = LinkedHashMap<String, Int>()          // valid auth token -> db id
    private val txs = LinkedHashMap<String, Tx>()
    private val push = HashMap<Int, MutableSet<String>>()
    private val uploads = HashMap<String, Pair<ByteArray, String>>()   // file under uploads/ -> bytes, content type
    private val photos = HashMap<Int, String>()                // db id -> current photo file name
    private var uploadCount = 0
    private var versionOverride: Pair<Int, Boolean>? = null
    private val log = mutableListOf<Request>()
    private val failures = mutableListOf<String>()                 // paths whose next request fails

    /** Requests served since the last reset, oldest first. */
    val requests: List<Request> get() = synchronized(this) { log.toList() }

    /** Starts the server once per class loader; gives "http://127.0.0.1:<port>/" and sets guardian.base.url to it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                base = "http://127.0.0.1:${address.port}/"
                createContext("/") { serve(it) }
                start()
            }
            reset()
        }
        System.setProperty("guardian.base.url", base)
        return base
    }

    /** Reloads the seed; drops tokens, transactions, push tokens, photos, recorded requests, version override. */
    @Synchronized
    fun reset() {
        seed = JsonParser.parseString(resolve(seedFile().readText())).asJsonObject
        students.clear()
        seed.arr("students").forEach { students[it.o().int("id")] = it.o() }
        tokens.clear(); txs.clear(); push.clear(); uploads.clear(); photos.clear(); log.clear(); failures.clear()
        uploadCount = 0
        versionOverride = null
    }

    // Test controls (not reachable over HTTP)

    /** Ends a pending transaction as "success", "failed" or "cancelled"; success records a payment of its months. */
    @Synchronized
    fun settlePayment(tranId: String, status: String) {
        require(status in listOf("success", "failed", "cancelled")) { "bad status $status" }
        val tx = txs[tranId] ?: error("no transaction $tranId")
        check(tx.status == "pending") { "$tranId is already ${tx.status}" }
        tx.status = status
        if (status != "success") return
        val id = 1 + (students.values.flatMap { s -> s.arr("payments").map { it.o().int("id") } }.maxOrNull() ?: 0)
        students.getValue(tx.student).arr("payments").add(JsonObject().apply {
            addProperty("id", id)
            add("months", JsonArray().apply { tx.months.forEach { add(it.toString()) } })
            addProperty("paid", tx.amount)
            addProperty("date", LocalDate.now().toString())
            addProperty("note", "Online payment ${tx.id}")
        })
        tx.paymentId = id
        tx.bankTranId = "BNK" + random(10)
    }

    @Synchronized fun expireToken(token: String) { tokens.remove(token) }

    /** The next request whose path ends with pathSuffix answers 500 "Server unavailable". */
    @Synchronized fun failNext(pathSuffix: String) { failures += pathSuffix }

    /** Changes a student's seed entry (attendance, leaves, ...) until the next reset. */
    @Synchronized fun editStudent(studentDbId: Int, change: (JsonObject) -> Unit) = change(students.getValue(studentDbId))

    /** Puts a bus at a position now; null latitude/longitude leave it without one. */
    @Synchronized
    fun moveDriver(employeeId: Int, latitude: Double?, longitude: Double?) =
        seed.arr("drivers").map { it.o() }.first { it.int("employee_id") == employeeId }.run {
            addProperty("latitude", latitude)
            addProperty("longitude", longitude)
            addProperty("recorded_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        }

    /** FCM tokens registered for the student now. */
    @Synchronized fun pushTokens(studentDbId: Int): Set<String> = push[studentDbId]?.toSet() ?: emptySet()

    /** Auth tokens issued to the student and not expired, oldest first. */
    @Synchronized fun tokensOf(studentDbId: Int): List<String> = tokens.filterValues { it == studentDbId }.keys.toList()

    @Synchronized fun lastTransactionId(): String? = txs.keys.lastOrNull()

    @Synchronized fun photoOf(studentDbId: Int): ByteArray? = photos[studentDbId]?.let { uploads[it]?.first }

    @Synchronized fun setVersion(versionCode: Int, forceUpdate: Boolean) { versionOverride = versionCode to forceUpdate }

    @Synchronized
    fun passwordOf(studentId: String): String = students.values.first { it.str("student_id") == studentId }.str("password")!!

    private fun seedFile(): File = File("stubs/seed.json").takeIf { it.isFile }
        ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/seed.json") }.firstOrNull { it.isFile } ?: error("stubs/seed.json not found")

    // Seed tokens: {today}, {today+N}, {today-N} -> yyyy-MM-dd; {month±N} -> yyyy-MM; {year±N} -> yyyy; {base} -> URL.
    private fun resolve(text: String): String {
        val today = LocalDate.now()
        return Regex("""\{(today|month|year|base)([+-]\d+)?\}""").replace(text) { m ->
            val n = m.groupValues[2].ifEmpty { "0" }.toLong()
            when (m.groupValues[1]) {
                "today" -> today.plusDays(n).toString()
                "month" -> YearMonth.from(today).plusMonths(n).toString()
                "year" -> (today.year + n).toString()
                else -> base
            }
        }
    }

    // HTTP

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val auth = ex.requestHeaders.getFirst("Authorization")
            val uri = ex.requestURI
            synchronized(this) {
                log += Request(ex.requestMethod, uri.path, uri.rawQuery, auth)
                val q = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                failures.firstOrNull { uri.path.endsWith(it) }?.let { failures.remove(it); json(500, fail("Server unavailable")) }
                    ?: route(ex.requestMethod, uri.path.removePrefix("/"), q, auth, body, ex.requestHeaders.getFirst("Content-Type"))
            }
        } catch (e: Exception) {
            json(500, fail("Stand-in error: $e"))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun json(code: Int, value: Any?) = Reply(code, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")
    private fun ok(vararg pairs: Pair<String, Any?>) = json(200, linkedMapOf("success" to true, *pairs))
    private fun fail(message: String) = mapOf("success" to false, "message" to message)
    private fun html(page: String) = Reply(200, "<html><body>$page</body></html>".toByteArray(), "text/html; charset=utf-8")
    private fun notFound() = json(404, fail("Not found"))
    private fun parse(b: ByteArray) = runCatching { JsonParser.parseString(String(b)).asJsonObject }.getOrNull() ?: JsonObject()

    private fun route(m: String, path: String, q: Map<String, String>, auth: String?, body: ByteArray, type: String?): Reply {
        if (path.startsWith("api/v1/student/") || path.startsWith("api/students/")) {
            val id = auth?.removePrefix("Bearer ")?.trim()?.let { tokens[it] } ?: return json(401, fail("Unauthenticated"))
            return studentRoute(m, path.removePrefix("api/").removePrefix("v1/student/"), q, students.getValue(id), body, type)
        }
        return when {
            m == "POST" && path == "api/v1/auth/student-login" -> login(parse(body))
            m == "GET" && path == "apps/version.json" -> json(200, seed.obj("version").deepCopy().apply {
                versionOverride?.let { (code, force) -> addProperty("version_code", code); addProperty("force_update", force) }
            })
            m == "GET" && path == "apps/guardian.apk" ->
                Reply(200, "PK\u0003\u0004 stand-in apk".toByteArray(), "application/vnd.android.package-archive")
            m == "GET" && path.startsWith("gateway/") -> txs[path.removePrefix("gateway/")]?.let(::gateway) ?: notFound()
            m == "GET" && path == "payment/return" -> html("<p>Returning to the app&hellip;</p>")
            m == "GET" && path.startsWith("uploads/") ->
                uploads[path.removePrefix("uploads/")]?.let { Reply(200, it.first, it.second) } ?: notFound()
            else -> notFound()
        }
    }

    private fun studentRoute(m: String, path: String, q: Map<String, String>, st: JsonObject, body: ByteArray, type: String?): Reply {
        val id = st.int("id")
        val year = q["year"]?.toIntOrNull() ?: LocalDate.now().year
        return when ("$m $path") {
            "GET profile" -> ok("student" to profile(st))
            "GET attendance" -> attendance(st, q["month"]?.toIntOrNull() ?: LocalDate.now().monthValue, year)
            "GET diary" -> ok("data" to st.arr("diary").filter { it.o().str("date") == (q["date"] ?: today()) })
            "GET notices" -> ok("notices" to seed.arr("notices").map { it.o() }
                .filter { n -> n["to"]?.asJsonArray?.any { it.asInt == id } ?: true }
                .map { n -> n.deepCopy().apply { remove("to") } })
            "GET fees" -> fees(st, year)
            "POST fees/pay" -> startPayment(st, parse(body))
            "GET results" -> ok("results" to results(st, "results").filter { "${it["published_on"]}".startsWith("$year") },
                "term_results" to results(st, "term_results").filter { it["session"] == "$year" })
            "POST change-password" -> changePassword(st, parse(body))
            "POST update-profile-photo" -> uploadPhoto(id, body, type)
            "GET transport/driver_location" -> transport(st)
            "POST push_token", "DELETE push_token" -> {
                val token = parse(body).str("token")?.takeIf { it.isNotBlank() } ?: return json(422, fail("The token field is required."))
                if (m == "POST") push.getOrPut(id) { linkedSetOf() }.add(token) else push[id]?.remove(token)
                ok("message" to if (m == "POST") "Token registered" else "Token removed")
            }
            "GET students/leave_list" -> json(200, st.arr("leaves"))
            "GET students/absent_student" -> json(200, attendanceRows(st, YearMonth.now().toString())
                .filter { it["status"] == "absent" }
                .map { mapOf("id" to id, "name" to profile(st).str("name"), "class_name" to profile(st).str("class_name"), "date" to it["date"]) })
            else -> when {
                m == "GET" && path.startsWith("fees/pay/") -> {
                    val tx = txs[path.substringAfterLast('/')]?.takeIf { it.student == id } ?: return json(404, fail("Transaction not found"))
                    val settled = if (tx.status == "success") listOf("payment_id" to tx.paymentId, "bank_tran_id" to tx.bankTranId) else listOf()
                    ok("status" to tx.status, *txFields(tx), *settled.toTypedArray())
                }
                m == "GET" && path.startsWith("results/sheet/") -> sheet(st, path.substringAfterLast('/'))
                else -> notFound()
            }
        }
    }

    private fun login(b: JsonObject): Reply {
        val st = students.values.firstOrNull { it.str("student_id") == b.str("student_id")?.trim() }
        if (st == null || st.str("password") != b.str("password")) return json(401, fail("Invalid Student ID or password"))
        val token = random(40)
        tokens[token] = st.int("id")
        return ok("auth_token" to token, "student" to profile(st), "message" to "Login successful")
    }

    private fun profile(st: JsonObject) = JsonObject().apply {
        addProperty("id", st.int("id"))
        addProperty("student_id", st.str("student_id"))
        st.obj("profile").entrySet().forEach { (k, v) -> add(k, v) }
        photos[st.int("id")]?.let { addProperty("photo_url", "/uploads/$it") }
    }

    private fun changePassword(st: JsonObject, b: JsonObject): Reply {
        if (b.str("current_password") != st.str("password")) return json(422, fail("Current password is incorrect"))
        val new = b.str("new_password").orEmpty()
        if (new.length < 6) return json(422, fail("New password must be at least 6 characters"))
        st.addProperty("password", new)
        return ok("message" to "Password changed successfully")
    }

    /** Keeps the multipart part named "photo"; the boundary comes from Content-Type, else the body's first line. */
    private fun uploadPhoto(id: Int, body: ByteArray, type: String?): Reply {
        val text = String(body, Charsets.ISO_8859_1)   // one char per byte, so the part converts back unchanged
        val boundary = type?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')?.ifEmpty { null }
            ?: text.substringBefore("\r\n").removePrefix("--")
        val part = text.split("--$boundary").firstOrNull { Regex("""(?<!file)name="photo"""").containsMatchIn(it.substringBefore("\r\n\r\n")) }
            ?: return json(422, fail("The photo field is required."))
        val partType = Regex("""(?i)content-type:\s*([^\r\n]+)""").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)?.trim()
        val name = "photo-$id-${++uploadCount}.jpg"
        uploads[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) to
            (partType ?: "application/octet-stream")
        photos[id] = name
        return ok("message" to "Profile photo updated")
    }

    // Attendance: seed rows are [date, status, in_time?, out_time?]

    private fun attendanceRows(st: JsonObject, prefix: String) = st.arr("attendance").map { it.asJsonArray }
        .filter { it[0].asString.startsWith(prefix) }.sortedByDescending { it[0].asString }
        .map { r -> mapOf("date" to r[0].asString, "in_time" to r.opt(2), "out_time" to r.opt(3), "status" to r[1].asString) }

    private fun attendance(st: JsonObject, month: Int, year: Int): Reply {
        val rows = attendanceRows(st, "%04d-%02d".format(year, month))
        return ok("month" to "$month", "year" to "$year", "total_days" to rows.size,
            "present_days" to rows.count { it["status"] in listOf("present", "late") },
            "absent_days" to rows.count { it["status"] == "absent" }, "attendance" to rows)
    }

    /** The fee months of the plan; each payment's amount fills its months in order. */
    private fun feeMonths(st: JsonObject): Map<YearMonth, Fee> {
        val plan = seed.obj("fee_plan")
        fun ym(k: String) = YearMonth.parse(plan.str(k))
        val months = generateSequence(ym("from")) { it.plusMonths(1) }
            .takeWhile { it <= maxOf(ym("to"), ym("min_to")).coerceAtMost(ym("max_to")) }
            .associateWith { Fee(it, st.dbl("monthly_fee"), st.obj("discounts")[it.toString()]?.asDouble ?: 0.0) }
        st.arr("payments").forEach { p ->
            var left = p.o().dbl("paid")
            p.o().arr("months").forEach { m -> months[YearMonth.parse(m.asString)]?.let { f -> minOf(left, f.due).let { f.paid += it; left -= it } } }
        }
        return months
    }

    private fun fees(st: JsonObject, year: Int): Reply {
        val all = feeMonths(st)
        val months = all.values.filter { it.ym.year == year }
        val payments = st.arr("payments").map { it.o() }.map { p ->
            val ms = p.arr("months").map { YearMonth.parse(it.asString) }
            linkedMapOf("id" to p.int("id"), "amount" to round2(ms.sumOf { all[it]?.run { total - discount } ?: 0.0 }),
                "paid" to p.dbl("paid"), "month" to monthName(ms[0]),
                "year" to ms[0].year, "months" to ms.map(::label), "date" to p.str("date"), "completed" to true, "note" to p.str("note"))
        }
        return ok("total_paid" to round2(payments.filter { it["year"] == year }.sumOf { it["paid"] as Double }),
            "total_due" to round2(months.sumOf { it.due }),
            "monthly_status" to months.map { f ->
                linkedMapOf("month" to monthName(f.ym), "year" to f.ym.year, "month_year" to label(f.ym),
                    "status" to if (f.due > 0) "due" else "paid", "total_amount" to f.total, "discount" to f.discount,
                    "paid_amount" to round2(f.paid), "due_amount" to f.due, "is_upcoming" to (f.ym > YearMonth.now()))
            },
            "payments" to payments)
    }

    private fun startPayment(st: JsonObject, b: JsonObject): Reply {
        val asked = b.arr("months").map { it.o() }.map { o ->
            val name = o.str("month").orEmpty()
            YearMonth.of(o.int("year"), runCatching { Month.valueOf(name.uppercase()) }.getOrNull()
                ?: return json(422, fail("Unknown month $name")))
        }.distinct()
        if (asked.isEmpty()) return json(422, fail("Select at least one month to pay"))
        val months = feeMonths(st)
        asked.firstOrNull { (months[it]?.due ?: 0.0) <= 0 }?.let { return json(422, fail("${label(it)} is not due")) }
        val amount = round2(asked.sumOf { months.getValue(it).due })
        val charge = BigDecimal.valueOf(amount).multiply(BigDecimal("0.025")).setScale(2, RoundingMode.DOWN).toDouble()
        val tx = Tx("TXN" + random(12), st.int("id"), asked, amount, charge)
        txs[tx.id] = tx
        return ok("message" to "Payment started", "gateway_url" to "${base}gateway/${tx.id}", *txFields(tx))
    }

    private fun txFields(tx: Tx) = arrayOf("tran_id" to tx.id, "amount" to tx.amount, "charge" to tx.charge,
        "total" to round2(tx.amount + tx.charge), "months" to tx.months.map(::label))

    /** The gateway page only links back to the app; tests settle the payment with settlePayment. */
    private fun gateway(tx: Tx): Reply {
        val back = "${base}payment/return?tran_id=${tx.id}"
        return html("<h1>Stand-in payment gateway</h1><p>${tx.months.joinToString { label(it) }}</p><p>Amount: ${tx.amount}</p>" +
            "<p>Charge: ${tx.charge}</p><p>Total: ${round2(tx.amount + tx.charge)}</p><a href=\"$back\">Pay</a> <a href=\"$back\">Cancel</a>")
    }

    // Results: marks, totals and grades are computed from the seed's per-subject marks and term weights

    private val grades = listOf(Triple(80, 5.0, "A+"), Triple(70, 4.0, "A"), Triple(60, 3.5, "A-"), Triple(50, 3.0, "B"),
        Triple(40, 2.0, "C"), Triple(33, 1.0, "D"), Triple(0, 0.0, "F"))
    private fun grade(pct: Double) = grades.first { pct >= it.first }.let { it.second to it.third }

    /** The student's "results" or "term_results", each locked while its fee_month is due, else with a sheet_url. */
    private fun results(st: JsonObject, key: String): List<LinkedHashMap<String, Any?>> {
        val fees = feeMonths(st)
        val exams = st.arr("results").map { it.o() }.associate { it.int("id") to exam(st, it) }
        return st.arr(key).map { it.o() }.map { e ->
            (if (key == "results") exams.getValue(e.int("id")) else term(st, e, exams)).apply {
                val f = e.str("fee_month")?.let { fees[YearMonth.parse(it)] }?.takeIf { it.due > 0 }
                if (f != null) putAll(listOf("locked" to true, "lock_reason" to "Fees due for ${monthName(f.ym)}",
                    "fee_month" to "%02d/%d".format(f.ym.monthValue, f.ym.year), "due_amount" to f.due))
                else putAll(listOf("locked" to false, "sheet_url" to "api/v1/student/results/sheet/${e.int("id")}"))
            }
        }
    }

    private fun exam(st: JsonObject, e: JsonObject): LinkedHashMap<String, Any?> {
        val full = e.dbl("full")
        val marks = e.arr("marks").map { it.asDouble }
        val pct = round2(marks.sum() * 100 / (full * marks.size))
        return linkedMapOf("id" to e.int("id"), "exam_id" to e.int("exam_id"), "exam_name" to e.str("exam_name"),
            "term_name" to e.str("term_name"), "exam_type" to e.str("exam_type"), "published_on" to e.str("published_on"),
            "marks_obtained" to marks.sum(), "total_marks" to full * marks.size, "percentage" to pct,
            "grade_point" to grade(pct).first, "grade" to grade(pct).second, "position" to e.int("position"),
            "subjects" to st.arr("subjects").mapIndexed { i, n -> mapOf("name" to n.asString, "full_marks" to full, "marks" to marks[i]) })
    }

    /** A term result: seed "exams" are [result id, weight]; each exam counts marks × weight. */
    private fun term(st: JsonObject, t: JsonObject, exams: Map<Int, Map<String, Any?>>): LinkedHashMap<String, Any?> {
        var got = 0.0
        var total = 0.0
        val rows = t.arr("exams").map { it.asJsonArray }.map { r ->
            val e = exams.getValue(r[0].asInt)
            val w = r[1].asDouble
            got += e["marks_obtained"] as Double * w
            total += e["total_marks"] as Double * w
            mapOf("exam_id" to e["exam_id"], "exam_name" to e["exam_name"], "exam_type" to e["exam_type"],
                "is_final" to (r[0].asInt == t.int("final")), "full_marks" to e["total_marks"], "marks" to e["marks_obtained"],
                "counted" to round2(e["marks_obtained"] as Double * w))
        }
        val pct = round2(got * 100 / total)
        return linkedMapOf("id" to t.int("id"), "term_id" to t.int("term_id"), "term_name" to t.str("term_name"),
            "session" to t.str("session"), "class_name" to st.obj("profile").str("class_name"), "position" to t.int("position"),
            "marks_obtained" to round2(got), "total_marks" to round2(total), "percentage" to pct,
            "grade_point" to grade(pct).first, "letter_grade" to grade(pct).second, "exams" to rows)
    }

    /** An HTML mark sheet, for the owning student only (any other token gets 401). */
    private fun sheet(st: JsonObject, id: String): Reply {
        val r = (results(st, "results") + results(st, "term_results")).firstOrNull { "${it["id"]}" == id }
            ?: return json(401, fail("Unauthenticated"))
        if (r["locked"] == true) return json(403, fail("${r["lock_reason"]}"))
        @Suppress("UNCHECKED_CAST")
        val rows = (r["subjects"] ?: r["exams"]) as List<Map<String, Any?>>
        return html("<h1>${r["exam_name"] ?: r["term_name"]}</h1><p>${st.obj("profile").str("name")}</p>" +
            "<table><tr><th>Subject</th><th>Full marks</th><th>Marks</th></tr>" +
            rows.joinToString("") { "<tr><td>${it["name"] ?: it["exam_name"]}</td><td>${it["full_marks"]}</td><td>${it["marks"]}</td></tr>" } +
            "<tr><th>Total</th><th>${r["total_marks"]}</th><th>${r["marks_obtained"]}</th></tr></table>")
    }

    // Transport: ETA from the bus that picked the child (else the nearest positioned bus) to the stop at 20 km/h

    private fun transport(st: JsonObject): Reply {
        val pick = st["pickup"]?.takeIf { it.isJsonObject }?.o()
        val stop = st.obj("stop")
        val drivers = seed.arr("drivers").map { it.o() }
        fun pos(o: JsonObject) = o.opt("latitude")?.asDouble?.let { la -> o.opt("longitude")?.asDouble?.let { la to it } }
        val at = pos(stop)
        val bus = at?.let { s ->
            drivers.firstOrNull { pick != null && it.int("employee_id") == pick.int("driver") && pos(it) != null }
                ?: drivers.filter { pos(it) != null }.minByOrNull { km(pos(it)!!, s) }
        }
        return ok("transport_phone" to seed.str("transport_phone"),
            "my_pickup" to mapOf("picked_up" to (pick != null), "location_name" to pick?.str("location_name"), "picked_at" to pick?.str("picked_at")),
            "my_stop" to stop, "eta_minutes" to bus?.let { Math.round(km(pos(it)!!, at) / 20.0 * 600) / 10.0 },
            "drivers" to drivers.map { d -> d.deepCopy().apply { addProperty("picked_my_child", pick?.int("driver") == d.int("employee_id")) } })
    }

    /** Great-circle (haversine) distance in km. */
    private fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val (la1, la2) = Math.toRadians(a.first) to Math.toRadians(b.first)
        val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun today() = LocalDate.now().toString()
    private fun random(n: Int) = "${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", "").take(n).uppercase()
    private fun round2(x: Double) = Math.round(x * 100) / 100.0
    private fun monthName(ym: YearMonth) = ym.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    private fun label(ym: YearMonth) = "${monthName(ym)} ${ym.year}"
    private fun JsonElement.o() = asJsonObject
    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String) = get(k).asInt
    private fun JsonObject.dbl(k: String) = get(k).asDouble
    private fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    private fun JsonObject.obj(k: String): JsonObject = getAsJsonObject(k)
    private fun JsonObject.opt(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonArray.opt(i: Int): String? = if (i < size()) get(i).takeUnless { it.isJsonNull }?.asString else null
}
