/*
 * Runs as a background Android service that polls a remote torrent server and posts a notification
 * when torrents newly reach an uploading state. EventBus events set the target server, start or
 * stop the polling loop, and can push a ready-made completed list; onStartCommand can also supply
 * the server and the refresh settings. Each poll builds the HTTP client and Retrofit API lazily,
 * fetches incremental main data keyed by rid, merges it into mainData, filters the uploading
 * torrents and hands them to onCompletedList. That method compares hashes against the previous
 * list under a shared mutex, notifies on the difference and saves the new list for the server.
 */
package me.fenroro.qb_remote.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.fenroro.qbRemote.R
import me.fenroro.qb_remote.codec.notifyFinished
import me.fenroro.qb_remote.event.CompletedTorrents
import me.fenroro.qb_remote.event.EventBus
import me.fenroro.qb_remote.event.RefreshState
import me.fenroro.qb_remote.event.ServerHolder
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.platform.Platform
import okhttp3.internal.tls.OkHostnameVerifier
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class NotificationService : Service() {

    /**
     * Poll period in seconds; startCheck multiplies it by 1000 for delay, so 30 gives a 30000 ms
     * pause between checks.
     */
    private var refreshInterval = 30

    /**
     * Set to null when the server changes so the next check rebuilds it; read from the polling
     * coroutine and written from the event collectors.
     */
    @Volatile
    private var api: ServerApi? = null

    private var server: Server? = null

    /**
     * Cookies keyed by the URL of the response that set them; the cookie jar below searches every
     * entry on each request.
     */
    private val cookieMap = HashMap<HttpUrl, List<okhttp3.Cookie>>()

    /**
     * Accumulated sync state; null makes the next poll request rid 0.
     */
    private var mainData: MainData? = null

    private var checkJob: Job? = null
    private val eventJobs = ArrayList<Job>()
    private var notificationTitle: String = ""

    /**
     * Baseline of torrents already seen as uploading; null means no baseline yet, so the next
     * completed list is stored without notifying.
     */
    private var torrents: List<MainData.Torrent>? = null

    /**
     * Serializes reads and writes of torrents and the server reset, so a comparison in
     * onCompletedList never interleaves with a reload or a server switch.
     */
    private val mutex: Mutex = Mutex()

    companion object {
        // Volatile修饰的成员在读、写操作时都去更新主内存，
        // volatile修饰的变量可见性和有序性
        @Volatile
        private var instance: NotificationService? = null
    }

    private var httpClient: OkHttpClient? = null

    private val completedListStore: CompletedListStore = CompletedListStore


    /**
     * Starts at 2 and grows by one per notification, so completion notifications never reuse the
     * id 1 given to the foreground notification.
     */
    private var notificationId = 2
    private suspend fun onCompletedList(_completedList: List<MainData.Torrent>) {
        mutex.withLock {
            try {
                val completedTorrents = torrents
                if (completedTorrents != null) {
                    // Example: baseline hashes {a, b} and new list [b, c] give newCompletedList
                    // [c], and the baseline becomes [b, c]; a torrent that drops out and later
                    // returns is notified again.
                    val newCompletedList = ArrayList<MainData.Torrent>()
                    //遍历新的CompletedList
                    for (torrent in _completedList) {
                        if (!completedTorrents.map { it.hash }.contains(torrent.hash)) {
                            newCompletedList.add(torrent)
                        }
                    }
                    if (newCompletedList.isNotEmpty()) {
                        // The notification is posted on the main dispatcher while the mutex is
                        // still held.
                        withContext(Dispatchers.Main) {
                            notifyFinished(
                                this@NotificationService,
                                newCompletedList,
                                notificationTitle,
                                notificationId++
                            )
                        }
                    }
                }
                // 更新torrents
                torrents = _completedList


                // Saved per server so a later reloadCompletedList for the same server starts from
                // this list.
                server?.let { completedListStore.save(it, _completedList) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 初次加载
     */
    private fun reloadCompletedList(server: Server) {
        // Runs in its own coroutine, so a caller that already holds the mutex does not deadlock;
        // the load waits until that lock is released.
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                torrents = completedListStore.loadCompleted(server)
            }
        }
    }

    private fun startCheck() {
        // Cancels any running loop first, so repeated resume events never leave two loops polling.
        checkJob?.cancel()
        checkJob = GlobalScope.launch(Dispatchers.IO) {
            check()
            // The first check runs at once, then one per refreshInterval until the job is
            // cancelled by stopCheck, a new startCheck or onDestroy.
            while (true) {
                //自动刷新频率
                delay(refreshInterval * 1000L)
                check()
            }
        }
    }

    private fun stopCheck() {
        checkJob?.cancel()
    }

    /**
     * Builds a TLS socket factory whose trust manager accepts any certificate chain; returns null
     * if the context cannot be created, and buildClient then keeps the default factory.
     */
    private fun createSslSocketFactory(): SSLSocketFactory? {
        return try {
            // 创建一个信任所有证书的信任管理器
            val trustAllCertificates = object : X509TrustManager {
                override fun checkClientTrusted(
                    chain: Array<java.security.cert.X509Certificate>?,
                    authType: String?
                ) {
                }

                override fun checkServerTrusted(
                    chain: Array<java.security.cert.X509Certificate>?,
                    authType: String?
                ) {
                }

                override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
                    return arrayOf()
                }
            }

            val trustManagers = arrayOf<TrustManager>(trustAllCertificates)
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is presented.
            sslContext.init(null, trustManagers, java.security.SecureRandom())

            // 返回 SSLSocketFactory
            sslContext.socketFactory
        } catch (e: Exception) {
            null
        }
    }

    private fun buildClient(): OkHttpClient {

        // loadForRequest returns the whole first stored list in which any cookie matches the URL,
        // not only the matching cookies; when nothing matches, the request goes out without
        // cookies.
        val cookieJar = object : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<okhttp3.Cookie> {
                for ((_, cookies) in cookieMap) {
                    if (cookies.any { it.matches(url) }) {
                        return cookies
                    }
                }
                return emptyList()
            }

            override fun saveFromResponse(
                url: HttpUrl,
                cookies: List<okhttp3.Cookie>
            ) {
                // Replaces any cookies saved earlier for the same URL.
                cookieMap[url] = cookies
            }
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)
            .hostnameVerifier { hostname, session ->
                verifyHostname(hostname, session)
            }

        // Only when the server sets trustCertificates are the custom factory and a pass-through
        // trust manager installed; otherwise the platform defaults apply.
        if (server?.trustCertificates == true) {
            createSslSocketFactory()?.let {
                builder.sslSocketFactory(it, object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<java.security.cert.X509Certificate>?,
                        authType: String?
                    ) {
                        // 信任所有客户端证书
                    }

                    override fun checkServerTrusted(
                        chain: Array<java.security.cert.X509Certificate>?,
                        authType: String?
                    ) {
                        // 信任所有服务器证书
                    }

                    override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
                        return arrayOf()
                    }
                })
            }
        }

        // On a 403 for a path without a "login" segment the interceptor logs in again and replays
        // the request; paths with that segment are excluded, so a request to such a path never
        // starts a further re-login.
        builder.addInterceptor { chain ->
            val request = chain.request()
            var response = chain.proceed(request)

            if (response.code == 403 && !request.url.pathSegments.contains("login")) {
                // runBlocking bridges the synchronous interceptor to the suspending reLogin; the
                // calling OkHttp thread waits for the login to finish.
                runBlocking {
                    response = reLogin(response, chain) ?: response
                }
            }

            response
        }

        return builder.build()
    }


    /**
     * Logs in through the same api; if the body contains "Ok", the rejected response is closed and
     * the original request is sent again, returning that new response, while any other outcome
     * returns null and the 403 is kept.
     */
    private suspend fun reLogin(response: Response, chain: Interceptor.Chain): Response? {
        try {
            api?.let {
                // Missing credentials are sent as empty strings.
                val stringResponse = it.login(server?.username ?: "", server?.password ?: "")
                stringResponse?.let {
                    if (it.contains("Ok")) {
                        // The first response must be closed before chain.proceed is called a
                        // second time.
                        response.close()
                        return chain.proceed(chain.request())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun verifyHostname(
        hostname: String,
        session: SSLSession
    ): Boolean {
        // With trustCertificates set, any hostname is accepted; otherwise OkHttp's standard
        // verifier checks the names in the certificate.
        return if (server?.trustCertificates == true) true else OkHostnameVerifier.verify(
            hostname,
            session
        )
    }


    /**
     * One poll; any exception is printed and swallowed, so the loop in startCheck keeps running.
     */
    private suspend fun check() {
        try {
            if (api == null) {
                initApi()
            }

            api?.let { api ->

                val rid = mainData?.rid ?: 0

                // Sends back the rid of the previous response so the server replies with changes
                // only; rid is 0 on the first poll or after a reset.
                val _mainData: MainData = api.syncMainData(rid)

                // 全量刷新，直接替换
                if (_mainData.fullUpdate == true) {
                    // Torrents arrive keyed by hash; the key is copied into each object so that
                    // filtering and the comparison in onCompletedList can use torrent.hash.
                    _mainData.torrents?.forEach { (key, value) ->
                        value?.hash = key
                    }
                    mainData = _mainData
                } else {
                    // 差异更新，先应用
                    mainData?.let { mainData ->
                        _mainData.torrents?.let { torrents ->
                            if (torrents.isNotEmpty()) {
                                // Incremental update: unknown hashes are inserted, known ones
                                // merged through merge.
                                torrents.forEach { (key, value) ->
                                    value?.hash = key
                                    val originalVal = mainData.torrents!![key]
                                    if (originalVal == null) {
                                        mainData.torrents!![key] = value
                                    } else {
                                        value?.let { originalVal.merge(it) }
                                    }
                                }
                            }
                        }

                        // Removed hashes are deleted from the map; when mainData is null the whole
                        // delta, rid included, is dropped, so the next poll again asks for rid 0.
                        _mainData.torrentsRemoved?.let { removeList ->
                            if (removeList.isNotEmpty()) {
                                removeList.forEach { torrent ->
                                    mainData.torrents!!.remove(torrent)
                                }
                            }
                        }
                        // Stored after applying, so the next request asks for changes since this
                        // response.
                        mainData.rid = _mainData.rid
                    }
                }

                mainData?.let {
                    // Null entries are skipped, and only torrents for which isUploading holds are
                    // passed on.
                    it.torrents!!.values.filterNotNull().filter { torrent ->
                        isUploading(torrent)
                    }.let { completedList ->
                        onCompletedList(completedList)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The first call builds a fresh client; later calls reuse that client's settings and cookie
     * jar but replace the TLS setup to follow the current server's trustCertificates flag.
     */
    private fun initApi() {
        if (httpClient == null) {
            httpClient = buildClient()
        } else {
            val builder = httpClient!!.newBuilder()
            if (server?.trustCertificates == false) {
                // Puts back the platform trust manager, so a client built earlier with the
                // pass-through manager returns to standard certificate checks.
                val trustManager = Platform.get().platformTrustManager()
                builder.sslSocketFactory(Platform.get().newSslSocketFactory(trustManager), trustManager)
            } else {
                // Takes the TLS factory and trust manager of a newly built client, which reflect
                // the current server; the hostname verifier needs no rebuild because it reads
                // server on each call.
                buildClient().let { builder.sslSocketFactory(it.sslSocketFactory, it.x509TrustManager!!) }
            }
            httpClient = builder.build()
        }

        // No API is created while server is null, so check does nothing until a server arrives.
        buildServerUrl()?.let { baseUrl ->
            api = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create()).client(
                    httpClient!!
                ).build().create(ServerApi::class.java)
        }
    }

    private fun buildServerUrl(): String? {
        return server?.let { server ->
            val urlBuilder = StringBuilder()
            urlBuilder.append(server.scheme)
                .append("://")
                .append(server.host)

            server.port?.let { port ->
                if (port.isNotEmpty()) {
                    urlBuilder.append(":")
                        .append(port)
                }
            }

            server.path?.let { path ->
                if (path.isNotEmpty()) {
                    urlBuilder.append("/").append(path)
                }
            }

            if (!urlBuilder.endsWith("/")) {
                urlBuilder.append("/")
            }

            urlBuilder.toString()
        }
    }




    fun setTorrents(torrents: List<MainData.Torrent>?) {
        this.torrents = torrents
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Each collector's job is kept in eventJobs so onDestroy can cancel it.
        eventJobs += GlobalScope.launch(Dispatchers.IO) {
            EventBus.eventFlow
                .filterIsInstance<ServerHolder>()
                .collect {
                    runBlocking {
                        mutex.withLock {
                            // Only a different server clears api and mainData, so the next check
                            // rebuilds the client and syncs from rid 0; the same server sent twice
                            // changes nothing.
                            if (server != it.server) {
                                server = it.server
                                api = null
                                mainData = null

                                reloadCompletedList(it.server)
                            }
                        }
                    }
                }
        }

        eventJobs += GlobalScope.launch(Dispatchers.IO) {
            EventBus.eventFlow
                .filterIsInstance<RefreshState>()
                .collect {
                    // A resumed event may carry a new interval; without one the previous value is
                    // kept.
                    if (it.resumed) {
                        if (it.refreshInterval != null) {
                            refreshInterval = it.refreshInterval
                        }
                        startCheck()
                    } else {
                        stopCheck()
                    }
                }
        }

        eventJobs += GlobalScope.launch(Dispatchers.IO) {
            EventBus.eventFlow
                .filterIsInstance<CompletedTorrents>()
                .collect {
                    // A list pushed from elsewhere goes through the same comparison as a polled
                    // list and replaces the baseline.
                    it.completedList?.let { torrents ->
                        runBlocking {
                            onCompletedList(torrents)
                        }
                    }
                }
        }

        //无需启动，由接受到的事件来驱动

    }

    override fun onDestroy() {
        checkJob?.cancel()
        eventJobs.forEach { it.cancel() }
        super.onDestroy()
    }

    /**
     * The server from the intent is swapped in its own coroutine under the mutex, while the other
     * extras apply at once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            (it.getParcelableExtra<Server>("server"))?.let { server ->
                GlobalScope.launch  {
                    mutex.withLock{
                        this@NotificationService.server = server
                        reloadCompletedList(server)
                    }
                }
            }
            // Falls back to 30 seconds when the extra is absent, overwriting any interval set by
            // an earlier event.
            refreshInterval = intent.getIntExtra("refreshInterval", 30)

            intent.getStringExtra("notificationTitle")?.let { notificationTitle = it }
            // From Android O the channel must exist before startForeground; on older versions the
            // service is not moved to the foreground here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "notification_channel",
                    intent.getStringExtra("notificationName")
                        ?: "Background notification service",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
                val notification = NotificationCompat.Builder(this, "notification_channel")
                    .setContentText(intent.getStringExtra("notificationTips"))
                    .setSmallIcon(R.mipmap.ic_small_icon)
                    .build()
                startForeground(1, notification)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * state must be non-null. Example: "uploading" matches exactly, and "stalledUP" matches
     * through the "UP" substring.
     */
    private fun isUploading(torrent: MainData.Torrent): Boolean {
        val state = torrent.state!!
        return state == "uploading" || state.contains("UP")
    }
}
