// Stands in for the outside REST hosts the app calls: the card search host (api.scryfall.com), the
// price-spike host (api.mtgstocks.com), the exchange-rate host (economia.awesomeapi.com.br) and the
// host of the comprehensive-rules text (its base URL comes from the database).
// A small HTTP server on 127.0.0.1 (free port), answering from a data folder:
// - GET /cards/named?exact=NAME: the card of <dir>/cards.json with that name (or face name), any case.
// - GET /cards/search?q=Q&page=N[&order=set][&unique=cards]: cards.json filtered by Q ("cmc:N", "e:SET", "lang=XX",
//   other words in the name), one print per name with unique=cards (the English one where there is one),
//   paged (175 a page, or the system property "pelrivo.server.pageSize").
// - any other GET path: the file <dir>/<path>, or 404.
// Point the app at it with the system properties pelrivo.cards.url, pelrivo.mtgstocks.url and
// pelrivo.exchange.url set to baseUrl.
package br.com.pelrivo.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalApiServer(private val dir: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val cards: List<JsonObject> by lazy {
        gson.fromJson(File(dir, "cards.json").readText(), JsonArray::class.java).map { it.asJsonObject }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, error(500, "server_error", e.toString()))
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): LocalApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = queryParams(exchange.requestURI.rawQuery)
        when {
            exchange.requestMethod != "GET" -> send(exchange, 405, error(405, "method_not_allowed", "GET only"))
            path == "/cards/named" -> named(exchange, params["exact"].orEmpty())
            path == "/cards/search" -> search(exchange, params)
            else -> file(exchange, path)
        }
    }

    private fun named(exchange: HttpExchange, name: String) {
        val card = cards.firstOrNull { card -> names(card, printed = false).any { it.equals(name, ignoreCase = true) } }
        if (card == null) send(exchange, 404, error(404, "not_found", "No card found with the given name."))
        else send(exchange, 200, card)
    }

    private fun search(exchange: HttpExchange, params: Map<String, String>) {
        val terms = params["q"].orEmpty().split(' ').filter { it.isNotBlank() }
        var found = cards.filter { card -> terms.all { matches(card, it) } }
        if (params["order"] != "set") found = found.sortedBy { text(it, "name").lowercase() }
        if (params["unique"] == "cards") found = found.groupBy { text(it, "name") }.values
            .map { prints -> prints.firstOrNull { text(it, "lang").ifEmpty { "en" } == "en" } ?: prints.first() }
        val pageSize = System.getProperty("pelrivo.server.pageSize")?.toIntOrNull() ?: 175
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageCards = found.drop((page - 1) * pageSize).take(pageSize)
        if (pageCards.isEmpty()) {
            send(exchange, 404, error(404, "not_found", "Your query didn't match any cards."))
            return
        }
        val body = JsonObject().apply {
            addProperty("object", "list")
            addProperty("has_more", page * pageSize < found.size)
            addProperty("total_cards", found.size)
            add("data", JsonArray().apply { pageCards.forEach { add(it) } })
        }
        send(exchange, 200, body)
    }

    /** One search term: "cmc:N", "e:SET", "lang=XX" (or "lang:XX"), else a word of the name. */
    private fun matches(card: JsonObject, term: String): Boolean {
        val sep = term.indexOfFirst { it == ':' || it == '=' }
        val key = if (sep < 0) "" else term.substring(0, sep).lowercase()
        val value = term.substring(sep + 1)
        return when {
            key == "cmc" -> value.toDoubleOrNull()?.let { it == text(card, "cmc").toDoubleOrNull() } ?: false
            key == "e" || key == "set" -> text(card, "set").equals(value, ignoreCase = true)
            key == "lang" -> (text(card, "lang").ifEmpty { "en" }).equals(value, ignoreCase = true)
            else -> names(card).any { it.contains(term, ignoreCase = true) }
        }
    }

    /** The card's name, the names of its faces and (unless printed is false) its printed name. */
    private fun names(card: JsonObject, printed: Boolean = true): List<String> {
        val faces = card.getAsJsonArray("card_faces")?.map { text(it.asJsonObject, "name") }.orEmpty()
        val printedName = if (printed) text(card, "printed_name") else ""
        return (listOf(text(card, "name"), printedName) + faces).filter { it.isNotEmpty() }
    }

    private fun text(obj: JsonObject, key: String): String =
        obj.get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun file(exchange: HttpExchange, path: String) {
        val root = dir.canonicalFile
        val target = File(root, path.trimStart('/')).canonicalFile
        if (!target.isFile || !target.path.startsWith(root.path + File.separator)) {
            send(exchange, 404, error(404, "not_found", "No such resource: $path"))
            return
        }
        val bytes = target.readBytes()
        val head = String(bytes, Charsets.UTF_8).trimStart()
        val json = head.startsWith("{") || head.startsWith("[")
        sendBytes(exchange, 200, bytes, if (json) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
    }

    private fun error(status: Int, code: String, details: String): JsonObject = JsonObject().apply {
        addProperty("object", "error")
        addProperty("code", code)
        addProperty("status", status)
        addProperty("details", details)
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) =
        sendBytes(exchange, status, gson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun sendBytes(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** Splits a raw query string on '&', each pair on its first '=', and URL-decodes both sides. */
    private fun queryParams(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private companion object {
        val gson = Gson()
    }
}
