/*
 * Describes requests to one SDK server and sends them. A TapHttp, built with a module, version,
 * domain and optional signer, makes TapHttpParam objects. These gather headers and a form or JSON
 * body, and execute sends them over HttpURLConnection. Answers with a status from 400 to 499 come
 * back as text like successes, while 500 and above throw IOException.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Requests to one server of the SDK. The system property tapsdk.server.url (such as
 * http://127.0.0.1:8080), when set, sends every request there, keeping its path and query.
 */
class TapHttp private constructor(
    val module: String,
    val version: String,
    internal val domain: String,
    internal val signHandler: TapHttpSign?,
) {
    /**
     * The domain starts empty, so a relative path only resolves once domain is set.
     */
    class Builder internal constructor(private val module: String, private val version: String) {
        private var domain = ""
        private var signHandler: TapHttpSign? = null

        fun domain(domain: String) = apply { this.domain = domain }

        fun signHandler(signHandler: TapHttpSign) = apply { this.signHandler = signHandler }

        fun build() = TapHttp(module, version, domain, signHandler)
    }

    /** [url] is a path on this server's domain or a whole URL. */
    fun get(url: String) = TapHttpParam(this, "GET", url)

    /**
     * When the request is sent, a form takes precedence over any JSON body.
     */
    fun postForm(path: String, params: Map<String, String>) = TapHttpParam(this, "POST", path).also { it.form = params }

    /**
     * Starts with an empty JSON object, so a POST without its own addBody still sends {}.
     */
    fun postJson(path: String) = TapHttpParam(this, "POST", path).addBody(JSONObject())

    companion object {
        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}

/** Signs each request before it is sent, such as with a header. */
fun interface TapHttpSign {
    fun sign(http: TapHttp, param: TapHttpParam)
}

class TapHttpParam internal constructor(private val http: TapHttp, private val method: String, private val path: String) {
    /**
     * Keeps insertion order; setting the same name twice keeps the last value.
     */
    private val headers = LinkedHashMap<String, String>()
    internal var form: Map<String, String>? = null
    private var body: JSONObject? = null
    /**
     * Callers build their retry handler from this, as in
     * TapHttpRetry.SdkDefault(param.backoffHandler).
     */
    var backoffHandler: TapHttpBackoff = TapHttpBackoff.Default()
        private set

    fun addHeader(name: String, value: String) = apply { headers[name] = value }

    /**
     * Replaces the whole body rather than merging into it.
     */
    fun addBody(json: JSONObject) = apply { body = json }

    fun retryBackoff(backoff: TapHttpBackoff) = apply { backoffHandler = backoff }

    /** Sends the request and gives the body of the answer; a server error or no answer throws IOException. */
    internal fun execute(): String {
        // The signer runs before the URL and payload are built, so headers or a body it adds are
        // still sent.
        http.signHandler?.sign(http, this)
        var url = URL(if (path.startsWith("http")) path else "https://${http.domain}/${path.removePrefix("/")}")
        // url.file is the path plus the query, so with the property set only the scheme, host and
        // port change.
        System.getProperty("tapsdk.server.url")?.let { url = URL(it + url.file) }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // Form pairs are URL-encoded and joined with &, so a=1 and b="x y" give a=1&b=x+y.
        val payload = form?.entries?.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
            ?: body?.toString()
        if (payload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", if (form != null) "application/x-www-form-urlencoded" else "application/json")
            // Kotlin's toByteArray encodes in UTF-8 by default.
            connection.outputStream.use { it.write(payload.toByteArray()) }
        }
        val code = connection.responseCode
        // Only status 500 and above throws; for 400 to 499 the next line reads the body from
        // errorStream and returns it like a success.
        if (code >= 500) throw IOException("HTTP $code from $url")
        return (if (code >= 400) connection.errorStream else connection.inputStream).bufferedReader().use { it.readText() }
    }
}

/** The result of the call; [onSuccess] gets its value first. */
suspend fun <T> TapHttpCall<T>.enqueueResult(onSuccess: (T) -> Unit): Result<T> = enqueueResult().onSuccess(onSuccess)
