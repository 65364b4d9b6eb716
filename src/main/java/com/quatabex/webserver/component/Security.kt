/*
 * Authenticates users for the embedded web server and keeps logged-in users in a process-wide map
 * from session id to VUser. login checks the account and its encoded password against the User
 * table. It then stores the user under a fresh id and sends two cookies: a session cookie, and a
 * client cookie holding the account and a padded hash. inspectSession looks up the session id
 * first and, failing that, rebuilds the session from the client cookie. The first Security
 * instance fills the shared companion fields, so create one before relying on them.
 */
package com.quatabex.webserver.component

import com.quatabex.webserver.common.Encoder
import com.quatabex.webserver.common.NetHelper
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.database.ExecutorMode
import com.quatabex.webserver.entity.User
import com.quatabex.webserver.entity.VUser
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yanzhenjie.andserver.http.cookie.Cookie
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.Date
import java.util.UUID

class Security {
    /**
     * Fills the shared companion fields only while they are still null, so every later instance
     * reuses the same session map and the LAN address looked up once.
     */
    init {

        if (localIPAddress == null) {
            localIPAddress = NetHelper.getFirstLanAddress().hostAddress
        }

        if (sessions == null) {
            sessions = Collections.synchronizedMap(HashMap())
        }

    }

    fun login(req : HttpRequest, resp : HttpResponse, account : String, password: String, expiry : Int) : Boolean {
        // The !! throws if the encoder returns null; register uses the same encoder and arguments,
        // so this hash matches the one stored there.
        val encryptedPassword : String = Encoder("Up-real").encode(account,password)!!
        val loginUser : VUser? = queryOneUser(account, encryptedPassword)
        // A new session id for every login, never the one the client brought
        val sessionId : String = UUID.randomUUID().toString()

        if (loginUser!=null) {
            sessions!!.put(sessionId, loginUser)
            // The client cookie carries the stored password hash, never the password
            saveCookies(resp, account, encryptedPassword, expiry)
            // With no max age this cookie lasts only for the browser session, while the client
            // cookie lives for expiry seconds and can restore it.
            val session = Cookie(SESSION_NAME, sessionId)
            session.path = "/"
            session.isHttpOnly = true
            resp.addCookie(session)
            return true
        }else {
            return false
        }
    }

    fun logout(req : HttpRequest, resp : HttpResponse) : Boolean {
        val sessionId : String? = getSessionId(req)

        sessions!!.remove(sessionId)
        removeCookies(resp)
        // Reports whether the id is gone from the map; a null id also gives true, because the
        // shown code never stores null as a key.
        return !sessions!!.containsKey(sessionId)
    }

    fun register(deviceCode : String, activationCode : String) : Boolean {
        // The device code serves as account and as display name, and the activation code becomes
        // the password.
        val existingUserList : List<User> = DBConnector.query(User::class,"select * from User where account=?", deviceCode)
        val existingUser : User? = if(existingUserList.isEmpty()) {null} else {existingUserList[0]}
        val encryptedPassword : String = Encoder("Up-real").encode(deviceCode,activationCode)!!
        // New accounts get role 1, while an existing account keeps its row and has only its
        // password replaced; either branch counts a result of zero or more as success.
        return if (existingUser == null) {
            DBConnector.execute(ExecutorMode.INSERT,
                "insert into User(Role_ID, Account, Password, Name) values(1, ?, ?, ?)",
                deviceCode, encryptedPassword, deviceCode)>=0
        } else {
            DBConnector.execute(ExecutorMode.INSERT,
                "update User set password=? where account=?",
                encryptedPassword, deviceCode)>=0
        }
    }

    fun inspectSession(request: HttpRequest) : Boolean {
        val sessionId : String? = getSessionId(request)
        if (sessions!!.containsKey(sessionId)) { return true }
        else {
            // Fallback when the id is unknown, for example after a restart has emptied the
            // in-memory map: the client cookie is decoded and checked against the database.
            val cookie : HashMap<String, String>? = extractOneCookie(request, COOKIE_NAME)
            if (cookie!=null && sessionId!=null && cookie.containsKey(ACCOUNT) && cookie.containsKey(PASSWORD)
                && cookie[ACCOUNT] != null && cookie[PASSWORD] != null) {
                // extract strips the padding that saveCookies added, giving back the stored hash
                // that queryOneUser compares against.
                val loginUser : VUser? = queryOneUser(cookie[ACCOUNT] as String, extract(cookie[PASSWORD] as String))
                if (loginUser != null) {
                    // The restored user is filed under the id the client already holds, so the
                    // next request finds it directly.
                    sessions!!.put(sessionId, loginUser)
                    return true
                }
            }
            return false
        }
    }
    private fun getOneCookieValue(request : HttpRequest, cookiesName : String) : String? {
        val allCookies : HashMap<String, String> = getCookies(request)
        return if(allCookies.containsKey(cookiesName)){allCookies[cookiesName]} else {null}
    }

    private fun extractOneCookie(request: HttpRequest, cookiesName: String) : HashMap<String, String>? {
        val cookies : String? = getOneCookieValue(request, cookiesName)
        return if(cookies!=null) {extractFields(cookies)} else {null}
    }

    fun inspectHeader(request : HttpRequest) : Boolean {
        val header : HashMap<String, String> = getHeaders(request)
        val host : String = if (header.containsKey("Host")) {header["Host"]!!} else {""}
        // The whole host name must be one of these, on a port that starts with 808
        val name : String = host.substringBeforeLast(":")
        // Example: "localhost:8080" passes and "localhost:9090" fails on the port; a host with no
        // colon fails because the port part defaults to an empty string.
        return host.substringAfterLast(":", "").startsWith("808") && (name == "localhost" || name == "127.0.0.1" || name == localIPAddress)
    }

    fun getCurrentUser(request: HttpRequest) : VUser? {
        val sessionId : String? = getSessionId(request)
        // Only reads the map and never restores from the client cookie, so inspectSession must run
        // first to get a user back after a restart.
        return if(sessionId==null) { null } else { if (sessions!!.containsKey(sessionId)) { sessions!![sessionId] } else { null } }
    }

    // Reverses confuse(): drops the padding characters at positions 0 and 2
    private fun extract(password: String) : String {
        // For "5a4bc" this joins "a" and "bc" into "abc"; input shorter than three characters
        // throws.
        val a = password.substring(1,2)
        val b = password.substring(3)
        return "$a$b"
    }

    // Wraps the first password character between the last two digits of the current timestamp
    private fun confuse(password : String) : String {
        // Example: a timestamp ending in 45 and the hash "abc" give "5a4bc". The padding varies
        // between calls, but extract ignores it, and an empty password throws.
        val timestamp = Date().time.toString()
        val len = timestamp.length
        val a = timestamp[len-1]
        val b  = password[0]
        val c = timestamp[len-2]
        val d = password.substring(1)
        return "$a$b$c$d"
    }

    // Takes the stored password hash, as login computes it and the client cookie carries it
    private fun queryOneUser(account : String, encryptedPassword : String) : VUser? {
        val recordsList : List<VUser> = DBConnector.query(VUser::class,
            "select * from User where account=? and password=?", account, encryptedPassword)
        return if(recordsList.isEmpty()) { null } else { recordsList[0] }
    }

    private fun saveCookies(response: HttpResponse, account: String, password : String, expiry : Int) {
        // Both parts are URL-encoded, so an '&' or '=' inside them cannot break the split in
        // extractFields.
        val value = "account=${URLEncoder.encode(account, "UTF-8")}&password=${URLEncoder.encode(confuse(password), "UTF-8")}"
        val cookie = Cookie(COOKIE_NAME, value)
        cookie.path = "/"
        cookie.maxAge = expiry
        response.addCookie(cookie)
    }

    private fun removeCookies(response: HttpResponse) {
        val cookie = Cookie(COOKIE_NAME, "")
        cookie.path = "/"
        // An empty value with a one-second max age makes the browser drop both cookies almost at
        // once; the path must match the one used when they were set.
        cookie.maxAge = 1
        response.addCookie(cookie)
        val session = Cookie(SESSION_NAME, "")
        session.path = "/"
        session.maxAge = 1
        response.addCookie(session)
    }

    private fun getSessionId(request: HttpRequest) : String? {
        val cookies = getCookies(request)
        // The application's own cookie wins; only without it does the id come from the server's
        // valid session, then from request.session.
        return if (cookies.containsKey(SESSION_NAME)) { cookies[SESSION_NAME] }
        else {
            val name = (request.validSession)?.id
            if (name==null) {(request.session)?.id} else { name }
        }
    }

    private fun getHeaders(request : HttpRequest) : HashMap<String, String> {
        val headers = HashMap<String, String>()
        for(key in request.headerNames) {
            // Headers with no value are kept as empty strings.
            headers.put(key, request.getHeader(key) ?: "")
        }
        return headers
    }

    private fun getCookies(request: HttpRequest) : HashMap<String, String> {
        val cookies = HashMap<String, String>()
        for(cookie in request.getCookies()) {
            val name = cookie.name
            val value = cookie.value
            // A repeated cookie name keeps the last value, and null values become empty strings.
            cookies.put(name, value ?: "")
        }
        return cookies
    }

    private fun extractFields(str: String) : HashMap<String, String> {
        val fields = HashMap<String, String>()
        // Example: "account=a%40b&password=x" yields account "a@b" and password "x". A field
        // without '=' maps its whole text to an empty value, and a repeated key keeps its last
        // value.
        val fieldList : List<String> = str.split("&")

        for (onefield in fieldList) {
            val colon : Int = onefield.indexOf('=')
            val key : String = if (colon>=0){onefield.substring(0, colon)} else {onefield}
            val value : String = if (colon>=0){onefield.substring(colon+1)} else {""}
            try {
                fields.put(key, URLDecoder.decode(value, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                // The exception is printed and that one field is left out, while the rest still
                // parse.
                e.printStackTrace()
            }
        }
        return fields
    }

    companion object {
        private const val SESSION_NAME : String = "ASESSIONID"
        private const val COOKIE_NAME : String = "QuatabexClient"
        private const val ACCOUNT : String = "account"
        private const val PASSWORD : String = "password"
        var localIPAddress : String? = null
        /**
         * Lives only in memory, so every session vanishes when the process ends and must be
         * rebuilt by inspectSession from client cookies.
         */
        var sessions : MutableMap<String, VUser>? = null
    }
}
