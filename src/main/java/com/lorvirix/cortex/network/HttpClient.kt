/*
 * Builds HTTP requests for OkHttp from the session config's base URL, sends them, turns error
 * bodies into Fault objects and judges whether a failed call means the session has ended. A shared
 * header map is guarded by locking on itself. configureHeaders refreshes the map, and an
 * application interceptor copies it onto each outgoing request, so addHeader changes apply from
 * the next call. execute either enqueues the call with an ObjectFaultCallback or runs it on the
 * calling thread. stillValidSession may make its own status request before it answers and posts
 * notifications.
 */
package com.lorvirix.cortex.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.CustomCookieManager
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.squareup.okhttp.Callback
import com.squareup.okhttp.HttpUrl
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The OkHttp client, the cookie manager and the notification center come lazily from Koin, so the
 * first touch of client in init resolves them. The injected client itself is changed by init.
 */
class HttpClient(private val sessionInfo: SessionInfo, private val gson: Gson, private val cortexParser: CortexParser, private val cortexUtils: CortexUtils,
                 val gsonParser: JsonParser) : KoinComponent {

    private val client: OkHttpClient by inject()

    private val cookieManager: CustomCookieManager by inject()

    private val notificationCenter: NotificationCenter by inject()

    private val apiVersion: String = "v2"
    /**
     * Keys are unique, so setting a name again replaces its value instead of sending a second
     * header with that name. Every access in this class locks the map.
     */
    private val headers: MutableMap<String, String> = linkedMapOf()

    companion object {
        const val HEADER_APP_KEY = "Lorvirix-Client-Key"
        const val HEADER_CSRF_KEY = "Lorvirix-Csrf-Token"
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"
        val CONTENT_TYPE_JSON: MediaType = MediaType.parse("application/json; charset=utf-8")
    }

    init {
        // keep cookies
        client.setCookieHandler(cookieManager)
        // add interceptors
        client.interceptors().add(Interceptor { chain ->
            val request: Request = chain.request().newBuilder().run {
                // Headers are recomputed before each request, so the Cookie header matches the
                // cookie manager's current contents. A client key from a config set after
                // construction is also picked up here.
                configureHeaders()
                synchronized(headers) {
                    for ((key, value) in headers) {
                        // Request.Builder.addHeader appends and never replaces a header already
                        // present on the request.
                        addHeader(key, value)
                    }
                }
                build()
            }
            chain.proceed(request)
        })
        // report progress of each network response
        val progressListener: (Long, Long, Boolean) -> Unit = { _, _, _ -> }
        client.networkInterceptors().add(Interceptor { chain ->
            val response: Response = chain.proceed(chain.request())
            val contentLength: Long = response.body()?.contentLength() ?: -1L
            progressListener(contentLength, contentLength, true)
            response
        })
        // observe loss of internet connection
        notificationCenter.registerObserver(this, "kMDNotificationNetworkReachabilityNoInternetConnection") { }
        // Fills the map once at construction, so getHeader and containsHeader can see
        // Accept-Language and the client key before any request has run.
        configureHeaders()
    }

    /**
     * Method names are checked case-sensitively, so "post" is rejected here even though the
     * branches below ignore case. Only trailing empty path pieces are dropped. A leading "/" still
     * yields an empty first segment. Example: ("POST", "accounts/logout", null, body) gives
     * base/orgName/v2/accounts/logout with a JSON POST body.
     */
    private fun buildRequest(httpMethod: String, path: String, queryParameters: APIParameters?, jsonBody: JsonElement?): Request {
        if (httpMethod != "GET" && httpMethod != "POST" && httpMethod != "PUT" && httpMethod != "PATCH" && httpMethod != "DELETE" && httpMethod != "HEAD") {
            throw IllegalArgumentException("Unknown http method $httpMethod")
        }
        // initial building
        val urlBuilder: HttpUrl.Builder = getEditableEndpoint()
        // split url path (ie. /accounts/logout/all) in segments and add each one to the url
        path.split("/").dropLastWhile { it.isEmpty() }.forEach { p -> urlBuilder.addPathSegment(p) }
        // add query parameters
        queryParameters?.let { it.parametersAsMultiMap.forEach { p -> p.value.forEach { urlBuilder.addQueryParameter(p.key, it) } } }
        // configure link
        val url: HttpUrl = urlBuilder.build()
        // new request instance
        val requestBuilder: Request = Request.Builder().run {
            // With a body, only POST, PUT, PATCH and DELETE attach it. Any other method, HEAD
            // included, keeps the builder's default GET, and the body is not sent.
            url(url).let { builder ->
                // add json body as string if specified
                jsonBody?.let {
                    // The injected Gson instance's configuration decides the exact JSON text sent.
                    val bodyJsonAsString: String = gson.toJson(jsonBody)
                    val body: RequestBody = RequestBody.create(CONTENT_TYPE_JSON, bodyJsonAsString)
                    // add body ensuring it is possible (only applies for POST, PUT, PATCH and DELETE)
                    when {
                        httpMethod.equals("POST", ignoreCase = true) -> builder.post(body)
                        httpMethod.equals("PUT", ignoreCase = true) -> builder.put(body)
                        httpMethod.equals("PATCH", ignoreCase = true) -> builder.patch(body)
                        httpMethod.equals("DELETE", ignoreCase = true) -> builder.delete(body)
                        else -> builder
                    }
                } ?: when {
                    // Without a body, POST, PUT and PATCH also fall through to the default GET.
                    httpMethod.equals("DELETE", ignoreCase = true) -> builder.delete()
                    httpMethod.equals("HEAD", ignoreCase = true) -> builder.head()
                    else -> builder
                }
            }
            val request: Request = build()
            request
        }
        return requestBuilder
    }
    /**
     * Accept-Language and the client key are filled only when absent, so values given through
     * addHeader take precedence. Cookie is always removed and rebuilt, so a Cookie header set by
     * hand is lost on the next request.
     */
    private fun configureHeaders() {
        synchronized(headers) {
            // firstly make sure that we have an Accept-Language header
            val containsAcceptLanguageHeader = headers.containsKey(HEADER_ACCEPT_LANGUAGE)
            if (!containsAcceptLanguageHeader) {
                val locale: Locale? = Locale.getDefault()
                locale?.let {
                    val lang: String = locale.language
                    val country: String? = locale.country
                    // Example: language "en" with country "US" gives "en_US", sent as "en-US".
                    // Language "" with country "US" gives "US". An empty country gives just the
                    // language.
                    val languageName = if (country?.length != null && country.isNotEmpty()) (if (lang.isNotEmpty()) "${lang}_" else "") + country else lang
                    headers.put(HEADER_ACCEPT_LANGUAGE, languageName.replace("_", "-"))
                }
            }
            // get client key from config and add it as header
            val config: CortexConfig? = sessionInfo.config
            // With no config yet, no client key is added. A later call fills it once a config
            // exists.
            config?.let {
                val clientKey: String? = config.clientKey
                clientKey?.let { if (!headers.containsKey(HEADER_APP_KEY)) headers.put(HEADER_APP_KEY, it) }
            }
            // add cookies
            headers.remove("Cookie")
            val cookies: CharSequence? = cookieManager.getCookies()
            if (cookies?.isNotEmpty() == true) headers.put("Cookie", cookies.toString())
        }
    }

    /**
     * A 504 from the network response returns a timeout fault without reading the body. Otherwise
     * the whole body is buffered and read from a clone, so the same Response stays readable for
     * the callback. A JSON object without an "object" field yields null. Text that is not a JSON
     * object gives a parse fault carrying the trimmed, quote-stripped body.
     */
    private fun getFaultFromResponse(response: Response): Fault? {
        // gateway timeout
        if (response.networkResponse().code() == 504) {
            return LocalFault.createLocalFault("kTimeout", "Server timeout.", null)
        }
        return try {
            val source = response.body().source()
            source.request(Long.MAX_VALUE)
            val responseBodyString: String = source.buffer().clone().readString(Charset.forName("UTF-8"))
            try {
                // try parse data as object
                getFaultFromResponse(gsonParser.parse(responseBodyString).asJsonObject)
            } catch (e: Exception) {
                LocalFault.cantParseErrorOrFaultWithMessage(responseBodyString.trim { it <= ' ' }.replace("\"", ""), null)
            }
        } catch (e: IOException) {
            LocalFault.createLocalFault("kInvalidJSON", "Can't parse data into NSError nor MDFault objects.", null)
        }
    }

    /**
     * Gives null for a null object, a missing "object" field or any value other than "fault". If
     * that field is not a primitive, asString throws, and the caller catches it.
     */
    private fun getFaultFromResponse(response: JsonObject?): Fault? {
        // object is a fault
        return response?.get("object")?.let { if (it.asString == "fault") gson.getAdapter(Fault::class.java).fromJsonTree(response) else null }
    }

    /**
     * Always answers with callback.call(null, fault) after printing the stack trace. An unknown
     * host or refused connection keeps the exception's message. Anything else, including a null
     * exception, gets a generic unhandled-error fault.
     */
    internal fun handleFailure(exception: IOException?, callback: ObjectFaultCallback<Response>) {
        exception?.printStackTrace()
        when(exception) {
            is UnknownHostException, is ConnectException -> LocalFault.createLocalFault("kUnknownHost", exception?.message, null)
            else -> LocalFault.createLocalFault("kLocalFaultCodeUnhandledError", "Failure flow path callback with no MDFault object from server.", null)
        }.let { callback.call(null, it) }
    }

    /**
     * Any answer without a readable data.loggedin flag counts as logged in. That includes a
     * transport failure or a fault, since the error argument is ignored. So only an explicit false
     * reports a lost session.
     */
    private fun validateActiveSessionInServer(callback: BooleanCallback) {
        // execute request
        execute("GET", cortexUtils.routeFromComponents("accounts", "status"), null, null, object : ObjectFaultCallback<Response> {
            override fun call(result: Response?, error: Fault?) {
                // user is not logged in when server call returns loggedin as false
                val obj: JsonObject? = result?.let { cortexParser.parseOkHttpResponse(it) }
                val isLoggedIn: Boolean = obj?.get("data")?.asJsonObject?.get("loggedin")?.asBoolean ?: true
                callback.call(isLoggedIn)
            }
        })
    }


    /*
        PUBLIC INTERFACE
     */

    fun execute(
        httpMethod: String,
        path: String,
        parameters: APIParameters?,
        body: JsonElement?,
        callback: ObjectFaultCallback<Response>
    ) {
        // create new call and enqueue callback
        client.newCall(buildRequest(httpMethod, path, parameters, body)).enqueue(object : Callback {
            override fun onFailure(request: Request?, e: IOException?) {
                handleFailure(e, callback)
            }

            // isSuccessful means a status from 200 to 299. Other statuses still pass the Response,
            // paired with a fault that may be null, so callers must check more than a non-null
            // result.
            override fun onResponse(response: Response) {
                if (response.isSuccessful) callback.call(response, null) else callback.call(response, getFaultFromResponse(response))
            }
        })
    }
    /**
     * Blocks the calling thread and returns any status unchanged, with no fault parsing.
     * IOException from the call propagates, as do the exceptions buildRequest throws for a bad
     * method or a missing config.
     */
    @Throws(IOException::class)
    fun execute(httpMethod: String, path: String, parameters: APIParameters?, body: JsonElement? = null): Response {
        // create new call and execute
        return client.newCall(buildRequest(httpMethod, path, parameters, body)).execute()
    }


    /**
     * Setting Accept-Language or the client key here stops configureHeaders from overwriting them.
     * A Cookie set here is discarded on the next request.
     */
    fun addHeader(name: String, value: String) {
        synchronized(headers) { headers.put(name, value) }
    }
    fun containsHeader(name: String): Boolean = synchronized(headers) { headers.containsKey(name) }
    /**
     * True only when a value was present under that name.
     */
    fun removeHeader(name: String): Boolean {
        return synchronized(headers) { headers.remove(name) }?.let { true } ?: false
    }
    /**
     * The base URL is parsed again for each component, and its own path is replaced by orgName and
     * then the API version. Each call returns a new builder, so callers can append segments
     * freely.
     */
    fun getEditableEndpoint(): HttpUrl.Builder {
        sessionInfo.config?.let {
            return HttpUrl.Builder()
                .scheme(HttpUrl.parse(it.baseUrl).scheme())
                .host(HttpUrl.parse(it.baseUrl).host())
                .username(HttpUrl.parse(it.baseUrl).username())
                .password(HttpUrl.parse(it.baseUrl).password())
                .port(HttpUrl.parse(it.baseUrl).port())
                .addPathSegment(it.orgName)
                .addPathSegment(apiVersion)
        } ?: run {
            throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
        }
    }
    val currentSessionId: String get() = cookieManager.currentSessionId

    /* HEADERS */

    fun getHeader(key: String): String? = synchronized(headers) { headers[key] }

    /* VALIDATION */
    fun stillValidSession(statusCode: Int, fault: Fault?, callback: ObjectFaultCallback<Boolean>) {
        // Wraps the caller's callback. When a fault is present it first posts a server-error
        // notification, and when the session is judged inactive it posts a not-logged-in
        // notification.
        val objCallback: ObjectFaultCallback<Boolean> = object : ObjectFaultCallback<Boolean> {
            override fun call(result: Boolean, error: Fault?) {
                // in case error is not null we need to send the notification of an error from server
                if (error != null) notificationCenter.postNotification("kMDNotificationAPIServerErrorDidOccur", error)
                // if result is false the current user is not logged in anymore
                if (!result) notificationCenter.postNotification("kMDNotificationAPIIsNotLoggedIn", null)
                // notify original callback of the response
                callback.call(result, error)
            }
        }
        // The session counts as active unless a 403 or a kInvalidFingerprint fault changes that;
        // the fingerprint code is matched case-sensitively and only outside 403. Under 403,
        // kAccessDenied with a current user defers to the server check. kAccessDenied without a
        // user, and kInvalidCredentials, keep the session. Every other code ends it, as does a
        // null fault. Example: 403 with kTokenExpired gives false and posts both notifications.
        var hasActiveSession = true
        var errorCode: String? = fault?.let { it.code }
        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            when {
                (errorCode.equals("kAccessDenied", ignoreCase = true)) -> { // kAccessDenied
                    // there is a chance that access is denied because user is not logged in anymore
                    // in that case we should validate server session
                    if (sessionInfo.currentUser != null) {
                        // this is not a valid session from app point of view but
                        // we need to validate session in server before continue
                        validateActiveSessionInServer(object : BooleanCallback {
                            override fun call(result: Boolean) {
                                // The original fault is forwarded with the server's answer, so the
                                // server-error notification still posts even when the user turns
                                // out to be logged in.
                                objCallback.call(result, fault)
                            }
                        })
                        // return to avoid execute the response callback and
                        // now waiting for validateActiveSessionInServer response
                        return
                    } else {
                        hasActiveSession = true
                    }
                }
                (errorCode.equals("kInvalidCredentials", ignoreCase = true)) -> hasActiveSession = true // kInvalidCredentials
                (errorCode.equals("kNotLoggedIn", ignoreCase = true)) -> hasActiveSession = false // kNotLoggedIn
                (errorCode.equals("kSessionExpired", ignoreCase = true)) -> hasActiveSession = false // kSessionExpired
                (errorCode.equals("kLoggedInElsewhere", ignoreCase = true)) -> hasActiveSession = false // kLoggedInElsewhere
                (errorCode.equals("kTokenExpired", ignoreCase = true)) -> hasActiveSession = false // kTokenExpired
                else -> hasActiveSession = false
            }
        }
        else if (errorCode?.equals("kInvalidFingerprint") == true) {
            hasActiveSession = false
        }
        objCallback.call(hasActiveSession, fault);
    }


}
