package com.mirevia.mifitness

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import com.google.android.gms.fitness.FitnessDevice
import com.google.android.gms.fitness.data.DataType
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.EndSessionResponse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Plays the phone's part around the app under Robolectric: the looper and frames, the screen's
 * semantics, the connectivity service, the browser and the person at the sign-in page.
 */
object Phone {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Frames at 60 Hz so that the spinner's endless animation doesn't hold the looper. */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Compose keeps the main thread's dispatcher for the whole JVM; a frame it had asked for
        // when the last test's looper was cleared would otherwise never come.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(main.choreographer, false)
        listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    /** Exceptions that no thread caught: on a phone each of them would have ended the app. */
    val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    fun watchCrashes() {
        crashes.clear()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    fun idle(ms: Long = 100) {
        // State written outside a frame reaches the composition once the snapshot is applied.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The screen draws each window, which is when Compose measures and lays out what changed.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        windows().forEach { it.draw(frame) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper while background work (AsyncTask, coroutines, OkHttp) goes on. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(50)
            Thread.sleep(20)
        }
        idle(50)
    }

    private fun roots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i), out)
    }

    /** Every window's root view: the activity's and its dialogs'. */
    fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun SemanticsNode.walk(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

    fun nodes(): List<SemanticsNode> {
        val r = mutableListOf<ViewRootForTest>()
        windows().forEach { roots(it, r) }
        return r.flatMap { it.semanticsOwner.rootSemanticsNode.walk().toList() }
    }

    fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        ?: config.getOrNull(SemanticsProperties.EditableText)?.text

    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    fun descriptions(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList() }

    fun click(textOrDescription: String) {
        var n: SemanticsNode? = nodes().first {
            it.text() == textOrDescription || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(textOrDescription) == true
        }
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(text: String) {
        nodes().first { it.config.contains(SemanticsActions.SetText) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun screenshot(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        windows().forEach { it.draw(canvas) }
        return File("target/$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** The connectivity service tells the registered callbacks that the network went or came. */
    fun network(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val network = cm.activeNetwork ?: org.robolectric.shadows.ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.toList().forEach {
            if (online) it.onCapabilitiesChanged(network, caps) else it.onLost(network)
        }
        idle()
    }

    /** A browser installed on the phone, which AppAuth needs to open its requests in. */
    fun installBrowser() {
        val pkg = "com.android.chrome"
        val spm = shadowOf(context.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg; versionName = "100.0"
            @Suppress("DEPRECATION") signatures = arrayOf(Signature(ByteArray(16) { it.toByte() }))
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val ri = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
            filter = IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
            }
        }
        @Suppress("DEPRECATION")
        spm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), ri)
    }

    private fun request(url: String, form: Map<String, String>? = null): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        if (form != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { o ->
                o.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
            }
        }
        return c
    }

    /** The browser opens the page the app asked for; answers where the server sends it back. */
    private fun browse(appAuthIntent: Intent, password: String?): Uri {
        val page = appAuthIntent.getParcelableExtra<Intent>("authIntent")!!.data.toString()
        var c = request(page)
        if (password != null) {
            // The person signs in on the page: its hidden fields as given, the password typed in.
            val html = c.inputStream.bufferedReader().readText()
            val fields = Regex("<input[^>]*name=\"([^\"]+)\"[^>]*value=\"([^\"]*)\"").findAll(html)
                .associate { it.groupValues[1] to it.groupValues[2].replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") }
            val action = Regex("<form[^>]*action=\"([^\"]+)\"").find(html)!!.groupValues[1]
            c = request(URL(URL(page), action).toString(), fields + ("password" to password))
        }
        check(c.responseCode == 302) { "the page answered ${c.responseCode}" }
        return Uri.parse(c.getHeaderField("Location"))
    }

    /** The next request the app handed to AppAuth's activity (other started activities passed by). */
    fun appAuthRequest(activity: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started.intent.hasExtra("authRequest")) return started
        }
    }

    /** Signs in at the page the app opened and hands the redirect (its code forged if given) back, as AppAuth's activity does. */
    fun signIn(activity: Activity, password: String, forgedCode: String? = null) {
        val started = appAuthRequest(activity)
        val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
        var redirect = browse(started.intent, password)
        if (forgedCode != null) redirect = Uri.parse(redirect.toString().replace(Regex("code=[^&]*"), "code=$forgedCode"))
        val response = AuthorizationResponse.Builder(request).fromUri(redirect).build()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, response.toIntent())
    }

    /** Opens the end-session page and hands its redirect back. */
    fun endSession(activity: Activity) {
        val started = appAuthRequest(activity)
        val request = EndSessionRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
        val redirect = browse(started.intent, null)
        val response = EndSessionResponse.Builder(request).setState(redirect.getQueryParameter("state")).build()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, response.toIntent())
    }

    /** Pins the local time to about midday, so that a whole morning of today lies behind now. */
    fun midday() {
        val utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT%+d".format(12 - utcHour)))
    }

    /**
     * The device's sensors record a day: 4,321 steps, 2,750 m, 180 kcal, a walk of 30 min 18 s and a
     * 10-minute run this morning, weighing 70 kg at 1.75 m.
     */
    fun recordDay() {
        midday()
        FitnessDevice.clear()
        val now = System.currentTimeMillis()
        val min = 60_000L
        FitnessDevice.recordActivity("walking", now - 180 * min, now - 150 * min + 18_000)
        FitnessDevice.recordActivity("running", now - 120 * min, now - 110 * min)
        FitnessDevice.record(DataType.TYPE_STEP_COUNT_DELTA, now - 180 * min, now - 150 * min, 3000)
        FitnessDevice.record(DataType.TYPE_STEP_COUNT_DELTA, now - 120 * min, now - 110 * min, 1321)
        FitnessDevice.record(DataType.TYPE_DISTANCE_DELTA, now - 180 * min, now - 110 * min, 2750f)
        FitnessDevice.record(DataType.TYPE_CALORIES_EXPENDED, now - 180 * min, now - 110 * min, 180f)
        FitnessDevice.record(DataType.TYPE_WEIGHT, now - 200 * min, now - 200 * min, 70f)
        FitnessDevice.record(DataType.TYPE_HEIGHT, now - 200 * min, now - 200 * min, 1.75f)
    }
}
