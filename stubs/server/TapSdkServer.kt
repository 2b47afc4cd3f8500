// Stand-in for the SDK's servers (the login page and token endpoint, the open API, the compliance and
// the event servers): one small HTTP server on a free port of this machine. Tests and examples start it
// and point the SDK at it with System.setProperty("tapsdk.server.url", server.url).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TapSdkServer : AutoCloseable {
    /** What the user who signed in on the login page granted to a client. */
    private class Grant(val clientId: String, val challenge: String, val scopes: List<String>, val name: String, val age: Int?)

    private class Refused(message: String) : Exception(message)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, Pair<String, Grant>>()
    private val ageLimits = ConcurrentHashMap<String, Int>()

    /** Every request that the server took: its path and its form or JSON body. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String
        get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery)
        val raw = exchange.requestBody.readBytes().decodeToString()
        val body = if (raw.startsWith("{")) JSONObject(raw) else JSONObject(form(raw))
        val path = exchange.requestURI.path
        received += path to body
        var status = 200
        val answer = try {
            val data = when (path) {
                "/authorize" -> return authorize(exchange, query)
                "/oauth2/v1/token" -> token(body)
                "/account/profile/v1", "/account/basic-info/v1" -> profile(exchange, full = path == "/account/profile/v1")
                "/anti-addiction/v1/real-name-config" -> realNameConfig(query)
                "/anti-addiction/v1/fast-verify" -> fastVerify(body)
                "/anti-addiction/v1/manual-verify" -> manualVerify(body)
                "/event/v1/batch" -> JSONObject().put("count", body.getJSONArray("events").length())
                else -> antiAddiction(exchange, path, body)
            }
            JSONObject().put("success", true).put("data", data)
        } catch (e: Refused) {
            status = 400
            JSONObject().put("success", false).put("data", JSONObject().put("msg", e.message))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The login page as its form is sent: the user's name, and age where the account has one. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        // This endpoint answers at once with a code for the name and age given in the query,
        // whereas a real OAuth authorize endpoint first shows its sign-in page.
        val name = query["name"] ?: refuse("name missing")
        val scopes = query["scope"].orEmpty().split(",")
        val code = random()
        codes[code] = Grant(query["client_id"].orEmpty(), query["code_challenge"].orEmpty(), scopes, name, query["age"]?.toInt())
        val state = URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
        exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=$state&name=${URLEncoder.encode(name, "UTF-8")}")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun token(form: JSONObject): JSONObject = when (form.optString("grant_type")) {
        "authorization_code" -> {
            val grant = codes.remove(form.optString("code")) ?: refuse("invalid_grant")
            val challenge = base64Url(sha256(form.optString("code_verifier")))
            if (grant.clientId != form.optString("client_id") || grant.challenge != challenge) refuse("invalid_grant")
            issue(grant)
        }
        "refresh_token" -> issue(tokens.remove(form.optString("token"))?.second ?: refuse("invalid_token"))
        else -> refuse("unsupported_grant_type")
    }

    private fun issue(grant: Grant): JSONObject {
        val kid = random()
        val macKey = random()
        tokens[kid] = macKey to grant
        return JSONObject().put("kid", kid).put("token_type", "mac").put("mac_key", macKey)
            .put("mac_algorithm", "hmac-sha-1").put("scope", JSONArray(grant.scopes))
    }

    private fun macFields(exchange: HttpExchange): Map<String, String> =
        Regex("(\\w+)=\"([^\"]*)\"").findAll(exchange.requestHeaders.getFirst("Authorization").orEmpty())
            .associate { it.groupValues[1] to it.groupValues[2] }

    /**
     * The ids of the token's user, and with [full] the name, once the MAC of the request holds for
     * one of the open API's hosts.
     */
    private fun profile(exchange: HttpExchange, full: Boolean): JSONObject {
        val mac = macFields(exchange)
        val (macKey, grant) = mac["id"]?.let { tokens[it] } ?: refuse("invalid_token")
        val uri = exchange.requestURI
        // A MAC is accepted if it holds for any of these hosts at port 443, since requests reach
        // this server on the loopback interface; a real server checks it for its own host.
        val signed = OPEN_API_HOSTS.any { host ->
            val text = "${mac["ts"]}\n${mac["nonce"]}\n${exchange.requestMethod}\n${uri.rawPath}?${uri.rawQuery}\n$host\n443\n\n"
            val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1")) }
            Base64.getEncoder().encodeToString(hmac.doFinal(text.toByteArray())) == mac["mac"]
        }
        if (!signed) refuse("invalid_mac")
        val ids = JSONObject().put("openid", hex(sha256(grant.clientId + grant.name))).put("unionid", hex(sha256(grant.name)))
        return if (full) ids.put("name", grant.name) else ids
    }

    private fun realNameConfig(query: Map<String, String>): JSONObject {
        val clientId = query["client_id"].orEmpty()
        if (clientId.isEmpty()) refuse("invalid client_id")
        return JSONObject().put("client_id", clientId)
    }

    /** The age of the login account, for a token granted the age range. */
    private fun fastVerify(body: JSONObject): JSONObject {
        val grant = tokens[body.optString("kid")]?.second ?: refuse("invalid_token")
        if ("age_range" !in grant.scopes) refuse("age_range not granted")
        return identity(grant.age ?: return JSONObject().put("state", 2).put("access_token", ""))
    }

    /** A name and a mainland ID number whose check digit holds; the age comes from its birth date. */
    private fun manualVerify(body: JSONObject): JSONObject {
        val id = body.optString("id_card").uppercase()
        val valid = body.optString("name").isNotEmpty() && Regex("\\d{17}[\\dX]").matches(id) &&
            "10X98765432"[id.take(17).mapIndexed { i, c -> (c - '0') * ID_WEIGHTS[i] }.sum() % 11] == id[17]
        val birth = runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
        if (!valid || birth == null) refuse("身份信息无效")
        return identity(Period.between(birth, LocalDate.now()).years)
    }

    private fun identity(age: Int): JSONObject {
        val ageLimit = when {
            age < 8 -> 0
            age < 16 -> 8
            age < 18 -> 16
            else -> 18
        }
        val token = random()
        ageLimits[token] = ageLimit
        return JSONObject().put("state", 0).put("access_token", token).put("age_limit", ageLimit)
    }

    /** The requests of a verified user, known by the anti-addiction token. */
    private fun antiAddiction(exchange: HttpExchange, path: String, body: JSONObject): JSONObject {
        val ageLimit = ageLimits[exchange.requestHeaders.getFirst("X-TAP-Anti-Addiction-Token").orEmpty()]
            ?: refuse("invalid anti-addiction token")
        return when (path) {
            "/anti-addiction/v1/user-config" -> JSONObject()
                .put("real_name_state", JSONObject().put("age_limit", ageLimit).put("is_adult", ageLimit >= 18))
                .put("anti_addiction", JSONObject().put("policy_heartbeat_interval", HEARTBEAT_SECONDS))
                .put("age_check_result", JSONObject().put("allow", ageLimit >= MIN_AGE))
            "/anti-addiction/v1/play-check" -> JSONObject().put("can_play", ageLimit >= 18)
            "/anti-addiction/v1/play-log" -> JSONObject().put("session_id", body.optString("session_id"))
            "/anti-addiction/v1/payment-submit" -> JSONObject().put("amount", body.optInt("amount"))
            else -> refuse("no such path: $path")
        }
    }

    private fun form(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun refuse(message: String): Nothing = throw Refused(message)

    private fun random() = UUID.randomUUID().toString().replace("-", "")

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hex(bytes: ByteArray) = bytes.take(8).joinToString("") { "%02x".format(it) }

    private companion object {
        val OPEN_API_HOSTS = listOf("open.tapapis.cn", "open.tapapis.com", "open.api.xdrnd.cn", "open.api.xdrnd.com")
        val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

        /** The game's age rating: younger players are refused. */
        const val MIN_AGE = 8
        const val HEARTBEAT_SECONDS = 120
    }
}
