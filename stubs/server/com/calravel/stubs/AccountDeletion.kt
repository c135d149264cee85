package com.calravel.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The station API's account deletion: a DELETE of /v2/account.xml with an account's credentials
 * asks for that account to be deleted. The request is recorded in [deletions]; the account route
 * then reports that account "deleting" once and "deleted" after. The account route answers every
 * other request as before (data/v2/account.xml).
 */
class AccountDeletion(private val server: StubServer) {

    /** The logins whose deletion was asked for, in order. */
    val deletions = CopyOnWriteArrayList<String>()
    private val statusAsked = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.route("/v2/account.xml", ::answer)
    }

    private fun answer(exchange: HttpExchange) {
        val login = login(exchange)
        val asked = statusAsked[login]
        when {
            exchange.requestMethod == "DELETE" -> {
                deletions += login
                statusAsked[login] = AtomicInteger()
                StubServer.send(exchange, 200, account(login, "deleting"))
            }
            asked != null -> StubServer.send(exchange, 200, account(login, if (asked.getAndIncrement() == 0) "deleting" else "deleted"))
            else -> server.serveFile(exchange, "v2/account.xml")
        }
    }

    private fun account(login: String, status: String) =
        "<account><login>$login</login><status>$status</status></account>".toByteArray()

    private fun login(exchange: HttpExchange): String {
        val basic = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: return ""
        return String(Base64.getDecoder().decode(basic)).substringBefore(':')
    }
}

fun StubServer.addAccountDeletion() = AccountDeletion(this)
