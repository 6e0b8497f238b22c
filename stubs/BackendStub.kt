// Stand-in, not the real thing: one small HTTPS server on 127.0.0.1:443 that replaces the servers the
// library talks to and that can't be had here. It plays the sign-in backend at the caller's base url
// (device registration, token exchange, device settings), https://httpbin.org/ip (GET /ip answers the
// caller's address) and https://www.google.com (HEAD / answers 200). The JVM reaches it through
// stubs/hosts and trusts it through stubs/keystore.p12 (see surefire's argLine in pom.xml).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.jsonwebtoken.Jwts
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BackendStub(private val apiKeys: Set<String>) {

    private val signingKey = Jwts.SIG.HS256.key().build()
    private var server: HttpsServer? = null

    fun start(): BackendStub {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(KEYSTORE).inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val settingsPath = Regex("/api/device/([^/]+)/settings").matchEntire(path)
        when {
            method == "HEAD" && path == "/" -> exchange.sendResponseHeaders(200, -1)
            // Unlike httpbin, which reports the public address it sees the request come from, this
            // answers with the connection's own remote address, which here is the local loopback
            // address.
            method == "GET" && path == "/ip" ->
                send(exchange, 200, "{\"origin\": \"${exchange.remoteAddress.address.hostAddress}\"}")
            method == "POST" && path == "/api/device" -> register(exchange)
            method == "POST" && path == "/api/authenticate/exchange" -> exchangeTokens(exchange)
            method == "GET" && settingsPath != null -> settings(exchange, settingsPath.groupValues[1])
            else -> error(exchange, 404, "Not Found", "No route for $method $path")
        }
    }

    private fun register(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val payload = exchange.requestBody.readBytes().decodeToString()
        if (headers.getFirst("x-authentication-api-key") !in apiKeys) {
            return error(exchange, 401, "Unauthorized", "Invalid API key")
        }
        if (headers.getFirst("x-authentication-signature").isNullOrBlank() || payload.isBlank()) {
            return error(exchange, 401, "Unauthorized", "Missing signature or payload")
        }
        val deviceId = headers.getFirst("x-authentication-device-id") ?: UUID.randomUUID().toString()
        sendTokens(exchange, deviceId)
    }

    private fun exchangeTokens(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val deviceId = headers.getFirst("x-authentication-device-id")
        if (headers.getFirst("x-authentication-api-key") !in apiKeys ||
            deviceId == null || !isIssued(exchange, deviceId, "refresh")
        ) {
            return error(exchange, 401, "Unauthorized", "Invalid refresh token")
        }
        sendTokens(exchange, deviceId)
    }

    private fun settings(exchange: HttpExchange, deviceId: String) {
        if (!isIssued(exchange, deviceId, "access")) {
            return error(exchange, 401, "Unauthorized", "Invalid access token")
        }
        send(
            exchange, 200, """
            {"cameraModule": true, "noiseCancelling": false, "credentials": {
              "identityID": "identity-$deviceId", "identityPoolID": "pool-1", "region": "local-1",
              "bucketName": "dravoria-logs", "bucketFolderMedia": "media", "bucketFolderLogs": "logs",
              "newBucketFolderMedia": "media/$deviceId", "newBucketFolderLogs": "logs/$deviceId"}}
            """.trimIndent()
        )
    }

    /** True when the bearer token was signed here, for that device and use, and has not expired. */
    private fun isIssued(exchange: HttpExchange, deviceId: String, use: String): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        return try {
            val claims = Jwts.parser().verifyWith(signingKey).build().parseSignedClaims(token).payload
            claims.subject == deviceId && claims["use"] == use
        } catch (_: Exception) {
            false
        }
    }

    private fun sendTokens(exchange: HttpExchange, deviceId: String) {
        val headers = exchange.requestHeaders
        val accessTtl = headers.getFirst("x-access-ttl")?.toLongOrNull() ?: DEFAULT_ACCESS_TTL
        val refreshTtl = headers.getFirst("x-refresh-ttl")?.toLongOrNull() ?: DEFAULT_REFRESH_TTL
        send(
            exchange, 200,
            "{\"id\": \"$deviceId\", \"accessToken\": \"${token(deviceId, "access", accessTtl)}\", " +
                "\"refreshToken\": \"${token(deviceId, "refresh", refreshTtl)}\"}"
        )
    }

    private fun token(deviceId: String, use: String, ttlSeconds: Long): String = Jwts.builder()
        .subject(deviceId)
        .id(UUID.randomUUID().toString())
        .claim("use", use)
        .expiration(Date(System.currentTimeMillis() + ttlSeconds * 1_000))
        .signWith(signingKey)
        .compact()

    private fun error(exchange: HttpExchange, status: Int, title: String, detail: String) = send(
        exchange, status,
        "{\"type\": \"about:blank\", \"title\": \"$title\", \"status\": $status, \"detail\": \"$detail\", " +
            "\"instance\": \"${exchange.requestURI.path}\"}"
    )

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val KEYSTORE = "stubs/keystore.p12"
        private val PASSWORD = "changeit".toCharArray()
        private const val DEFAULT_ACCESS_TTL = 60 * 60L
        private const val DEFAULT_REFRESH_TTL = 30 * 24 * 60 * 60L
    }
}
