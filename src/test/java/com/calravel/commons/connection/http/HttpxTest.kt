/*
 * Drives Httpx against a local stub server with three routes: one echoes the User-Agent header,
 * one answers 404 with a body, and one needs Basic credentials and otherwise answers 401 with a
 * challenge. The tests check that the global user agent is sent on both string and stream reads.
 * They check that the quiet read gives null on an error status or a refused connection, while the
 * plain read returns the error body, and how an installed Basic authenticator answers the 401.
 * Httpx settings are global, so tearDown removes the authenticator before the next test.
 */
package com.calravel.commons.connection.http

import com.calravel.stubs.StubServer
import com.calravel.stubs.StubServer.Companion.send
import okhttp3.ConnectionPool
import okhttp3.Credentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpxTest {

    private val server = StubServer().apply {
        route("/agent") { send(it, 200, it.requestHeaders.getFirst("User-Agent").toByteArray()) }
        route("/missing") { send(it, 404, "gone".toByteArray()) }
        route("/private") {
            if (it.requestHeaders.getFirst("Authorization") == Credentials.basic("user", "pw")) {
                send(it, 200, "secret".toByteArray())
            } else {
                it.responseHeaders.add("WWW-Authenticate", "Basic realm=\"stations\"")
                send(it, 401, ByteArray(0))
            }
        }
    }.start()

    @After
    fun tearDown() {
        Httpx.uninstallBasicAuthenticator()
        server.close()
    }

    @Test
    fun readsStringsAndStreamsWithTheUserAgent() {
        Httpx.Config.GLOBAL.userAgent = "station/1.0 (test)"
        assertEquals("station/1.0 (test)", Httpx.getString(server.baseUrl + "/agent"))
        assertEquals("station/1.0 (test)", Httpx.getInputStream(server.baseUrl + "/agent").reader().readText())
    }

    @Test
    fun quietReadGivesNullOnAnErrorStatusWhereThePlainReadGivesTheBody() {
        val pool = ConnectionPool()
        Httpx.modifyClient { it.connectionPool(pool) }
        assertNull(Httpx.getStringQuietly(server.baseUrl + "/missing"))
        // the error answer is closed: its connection is back in the pool, not held by a call
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
        // Port 1 refuses the connection, and the quiet read turns that failure into null as well.
        assertNull(Httpx.getStringQuietly("http://127.0.0.1:1/refused"))
        assertEquals("gone", Httpx.getString(server.baseUrl + "/missing"))
    }

    @Test
    fun basicAuthenticatorAnswersThe401() {
        // With no authenticator installed, the 401 comes straight back to the caller.
        assertEquals(401, Httpx.request(server.baseUrl + "/private").execute().code)
        // refused credentials are sent once, and the caller gets the 401
        Httpx.installBasicAuthenticator("user", "wrong")
        assertEquals(401, Httpx.request(server.baseUrl + "/private").execute().use { it.code })
        Httpx.installBasicAuthenticator("user", "pw")
        assertEquals("secret", Httpx.getStringQuietly(server.baseUrl + "/private"))
    }
}
