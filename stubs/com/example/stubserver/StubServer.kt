// Stand-in for the app's two outside servers, which can't be had here: the estimates REST server
// (https://estimates.example, every endpoint of data/remote/ApiService.kt) and the payments server
// (https://payments.example, POST /api/create-payment). One small in-memory HTTP server on 127.0.0.1;
// templates, units and categories come from seed.json beside this file. Estimates and metadata are
// kept per user, named by "Authorization: Bearer firebase-id-token:<uid>" (the Firebase Auth
// stand-in's ID token); any other Authorization gets 401.
// Payments are a billing stand-in that answers unpaid: create-payment only hands out a link to
// /pay/<id>, a page that takes no payment, and nothing here ever grants a subscription.
package com.example.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

/**
 * All requests reach one handler on "/", which runs the synchronized handle, so the three maps
 * never see two requests at once. An exception while routing or reading a body becomes a 400
 * carrying its message, and the exchange is closed either way. Estimate, metadata and delete
 * routes first take the uid from the Bearer token, then act only on that user's map; a
 * LinkedHashMap keeps the first-post order on GET, even when an id is posted again. Create with
 * start() (port 0 picks a free port), read url, and call stop() when done.
 */
class StubServer private constructor(port: Int) {
    private val seed = StubServer::class.java.getResourceAsStream("seed.json")!!
        .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    private val estimates = HashMap<String, LinkedHashMap<String, JsonObject>>() // uid -> id -> estimate
    private val metadata = HashMap<String, JsonObject>() // uid -> last metadata sent
    private val payments = HashMap<String, JsonObject>() // payment id -> {months, uid, status}
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 400, error("bad request: ${e.message}"))
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        val deleteId = DELETE_PATH.matchEntire(path)?.groupValues?.get(1)
        when {
            get && (path == "/api/templates" || path == "/api/units") -> reply(ex, 200, seed[path.substringAfterLast('/')])
            get && path == "/api/categories" -> reply(ex, 200, JsonObject().apply { add("list", seed["categories"]) })
            post && path == "/api/create-payment" -> createPayment(ex, body(ex))
            get && path.startsWith("/pay/") -> {
                val payment = payments[path.removePrefix("/pay/")] ?: return reply(ex, 404, error("no such payment"))
                reply(ex, 200, "<html><body><p>Оплата недоступна: это заглушка платёжного сервиса.</p>" +
                    "<p>Статус: ${payment["status"].asString}. Подписка не оформлена.</p></body></html>", "text/html; charset=utf-8")
            }
            path == "/api/estimates" || path == "/api/update-metadata" || deleteId != null -> {
                val uid = ex.requestHeaders.getFirst("Authorization")?.let { TOKEN.matchEntire(it) }?.groupValues?.get(1)
                    ?: return reply(ex, 401, error("unauthorized"))
                val own = estimates.getOrPut(uid) { LinkedHashMap() }
                when {
                    get && path == "/api/estimates" -> reply(ex, 200, JsonArray().apply { own.values.forEach { add(it) } })
                    post && path == "/api/estimates" -> {
                        val estimate = body(ex).asJsonObject
                        val id = estimate["id"]?.asString?.takeIf { it.isNotEmpty() } ?: return reply(ex, 400, error("id is required"))
                        estimate.addProperty("userId", uid)
                        own[id] = estimate
                        reply(ex, 200, estimate)
                    }
                    post && path == "/api/update-metadata" -> {
                        metadata[uid] = body(ex).asJsonObject
                        reply(ex, 200, metadata[uid])
                    }
                    post && deleteId != null -> reply(ex, 200, JsonObject().apply { addProperty("deleted", own.remove(deleteId) != null) })
                    else -> reply(ex, 405, error("method not allowed"))
                }
            }
            else -> reply(ex, 404, error("not found"))
        }
    }

    private fun createPayment(ex: HttpExchange, request: JsonElement) {
        val months = request.asJsonObject["months"]?.asInt?.takeIf { it > 0 } ?: return reply(ex, 400, error("months is required"))
        val uid = request.asJsonObject["uid"]?.asString?.takeIf { it.isNotEmpty() } ?: return reply(ex, 400, error("uid is required"))
        val id = UUID.randomUUID().toString()
        payments[id] = JsonObject().apply { addProperty("months", months); addProperty("uid", uid); addProperty("status", "pending") }
        reply(ex, 201, JsonObject().apply { addProperty("id", id); addProperty("paymentUrl", "$url/pay/$id") })
    }

    private fun body(ex: HttpExchange) = ex.requestBody.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(ex: HttpExchange, code: Int, body: Any?, type: String = "application/json; charset=utf-8") {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private val TOKEN = Regex("Bearer firebase-id-token:(\\S+)")
        private val DELETE_PATH = Regex("/api/estimates/([^/]+)/delete")

        fun start(port: Int = 0) = StubServer(port)

        @JvmStatic
        fun main(args: Array<String>) = println(start(args.firstOrNull()?.toInt() ?: 0).url)
    }
}
