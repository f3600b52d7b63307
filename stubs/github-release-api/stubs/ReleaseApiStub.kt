// Stand-in for GitHub's release API (api.github.com), for tests: a server on 127.0.0.1 answers
// GET /repos/{owner}/{repo}/releases/tags/{tag} with the release a test gave it, else 404. A URL
// handler, installed once per JVM, sends the app's api.github.com requests there.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

object ReleaseApiStub {
    private const val PORT_PROPERTY = "stubs.releaseApi.port"
    private val releases = ConcurrentHashMap<String, String>()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val release = if (exchange.requestMethod == "GET") releases[exchange.requestURI.path] else null
            val body = (release ?: """{"message":"Not Found"}""").toByteArray()
            exchange.sendResponseHeaders(if (release != null) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        if (System.getProperty("$PORT_PROPERTY.handler") == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") GitHubApiHandler() else null }
            System.setProperty("$PORT_PROPERTY.handler", "installed")
        }
    }

    fun serve(owner: String, repo: String, tag: String, releaseJson: String) {
        releases["/repos/$owner/$repo/releases/tags/$tag"] = releaseJson
    }

    fun clear() = releases.clear()

    // No network here: only api.github.com is answered.
    private class GitHubApiHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "api.github.com") throw IOException("no network for ${url.host}")
            val port = System.getProperty(PORT_PROPERTY).toInt()
            return URL("http", "127.0.0.1", port, url.file).openConnection()
        }
    }
}
