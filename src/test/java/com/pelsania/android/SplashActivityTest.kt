package com.pelsania.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val endpoint = "/wp-json/wooapp/v1/splash-screen"
    /**
     * The relative path resolves against the working directory; the same bytes are both served as
     * the site's logo and written as a stored logo.
     */
    private val logo = File("stubs/images/logo.png").readBytes()
    // What the test's site answers, by path; anything else is a 404.
    private val site = Collections.synchronizedMap(mutableMapOf<String, Pair<Int, ByteArray>>())
    /**
     * The list is synchronized because the server's handler thread appends here while the test
     * thread reads and removes.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: HttpServer
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Tests seed and check the splash's stored values through this preference file.
     */
    private val prefs = context.getSharedPreferences("SplashPreferences", Context.MODE_PRIVATE)

    @Before
    fun startSite() {
        // The fixed port matches the URLs in the answers; a backlog of 0 lets the system choose
        // its default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val (status, body) = site[exchange.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer that no body follows, which empty bodies and 404s
            // need; otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the response stream ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopSite() = server.stop(0)

    private fun launch(intent: Intent = Intent(context, SplashActivity::class.java)): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().also { runUntilSettled() }

    /**
     * Stands in for a logo saved by an earlier refresh, paired with a URL the site doesn't serve.
     */
    private fun storeLogo(): File {
        val file = File(context.cacheDir, "splash_logo.png").apply { writeBytes(logo) }
        prefs.edit().putString("splash_logo_path", file.path).putString("splash_logo_url", "http://localhost:8080/old.png").commit()
        return file
    }

    private fun SplashActivity.image(id: Int) = findViewById<ImageView>(id).drawable
    /**
     * Only the bold bit is tested, so a bold-italic style also counts as bold.
     */
    private val TextView.isBold get() = typeface.style and Typeface.BOLD != 0

    @Test
    fun launchShowsStoredBranding() {
        storeLogo()
        prefs.edit().putString("splash_text", "Stored").putString("splash_footer_text", "Footer")
            .putString("splash_text_color", "#FF0000").putString("splash_text_size", "30")
            .putString("splash_text_weight", "bold").commit()

        // No answer is set, so the endpoint returns 404 and the shown branding must come from the
        // stored values.
        val splash = launch()

        assertEquals("Stored", splash.splashText.text.toString())
        assertEquals(Color.RED, splash.splashText.currentTextColor)
        assertEquals(30f, splash.splashText.textSize)
        assertTrue(splash.splashText.isBold)
        assertEquals("Footer", splash.splashFooterText.text.toString())
        // No footer colour is stored, so black is expected as the fallback.
        assertEquals(Color.BLACK, splash.splashFooterText.currentTextColor)
        assertNotNull(splash.image(R.id.splash_logo))
        // No background is stored, so the view has no drawable.
        assertNull(splash.image(R.id.splash_background))
    }

    @Test
    fun refreshStoresAndShowsTheSiteBranding() {
        site["/logo.png"] = 200 to logo
        site[endpoint] = 200 to """{"splash_logo_url": "http://localhost:8080/logo.png", "splash_text": "Site",
            "splash_footer_text": "Foot", "splash_delay": 5000, "splash_text_color": "#00FF00",
            "splash_footer_text_size": "12", "splash_footer_text_weight": "bold"}""".toByteArray()

        val splash = launch()

        val saved = File(context.cacheDir, "splash_logo.png")
        assertTrue(saved.readBytes().contentEquals(logo))
        assertEquals(saved.absolutePath, prefs.getString("splash_logo_path", null))
        assertEquals("http://localhost:8080/logo.png", prefs.getString("splash_logo_url", null))
        // The delay from the JSON number is stored as a long.
        assertEquals(5000L, prefs.getLong("splash_delay", 0))
        assertEquals("Site", splash.splashText.text.toString())
        assertEquals(Color.GREEN, splash.splashText.currentTextColor)
        assertEquals("Foot", splash.splashFooterText.text.toString())
        // The size arrives as the string "12" and is expected as 12f.
        assertEquals(12f, splash.splashFooterText.textSize)
        assertTrue(splash.splashFooterText.isBold)
        assertNotNull(splash.image(R.id.splash_logo))
    }

    @Test
    fun preloadsTheSiteInAHiddenWebViewBehindTheSplash() {
        val splash = launch()

        val webView = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(context.getString(R.string.website_url), shadowOf(webView).lastLoadedUrl)
        // A 1×1 size keeps the preload running behind the splash without it being seen.
        assertEquals(1, webView.layoutParams.width)
        assertEquals(1, webView.layoutParams.height)
    }

    @Test
    fun leavesForMainActivityAfterTheStoredDelay() {
        prefs.edit().putLong("splash_delay", 2000L).commit()
        val splash = launch()

        // Starting the activity moves the clock on a few ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // The 1900 ms plus the few ms of startup is still short of the 2000 ms delay; this extra
        // 100 ms passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A plain launch forwards no click_action.
        assertFalse(next.hasExtra("click_action"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun clickActionGoesStraightToMainActivityWithoutBrandingOrFetch() {
        prefs.edit().putString("splash_text", "Stored").commit()
        site[endpoint] = 200 to """{"splash_text": "Site"}""".toByteArray()

        val splash = launch(Intent(context, SplashActivity::class.java).putExtra("click_action", "http://localhost:8080/shop"))

        assertTrue(splash.isFinishing)
        assertEquals("http://localhost:8080/shop", shadowOf(splash).nextStartedActivity.getStringExtra("click_action"))
        // With a click_action, the stored branding is skipped and the layout's default text
        // remains.
        assertEquals(context.getString(R.string.splash_text), splash.splashText.text.toString())
        // No path was requested at all, so no fetch took place.
        assertTrue(requests.isEmpty())
        assertEquals("Stored", prefs.getString("splash_text", null))
    }

    @Test
    fun emptyClickActionIsNotForwarded() {
        // An empty click_action is treated as absent: the splash still leaves at once, but without
        // the extra.
        val splash = launch(Intent(context, SplashActivity::class.java).putExtra("click_action", ""))

        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertFalse(next.hasExtra("click_action"))
    }

    @Test
    fun serverDelayUnder1000IsStoredAs1000() {
        site[endpoint] = 200 to """{"splash_delay": 200}""".toByteArray()
        launch()
        // A delay of 200 is stored raised to the 1000 ms minimum.
        assertEquals(1000L, prefs.getLong("splash_delay", 0))
    }

    @Test
    fun emptyImageUrlDeletesTheSavedImage() {
        val file = storeLogo()
        site[endpoint] = 200 to """{"splash_logo_url": ""}""".toByteArray()

        launch()

        // An empty logo URL removes both the cached file and its two keys.
        assertFalse(file.exists())
        assertFalse(prefs.contains("splash_logo_path"))
        assertFalse(prefs.contains("splash_logo_url"))
    }

    @Test
    fun failedFetchLeavesEveryStoredValue() {
        storeLogo()
        prefs.edit().putString("splash_text", "Stored").putLong("splash_delay", 4000L).commit()
        // toMap takes a copy, so the later checks compare against the state before either launch.
        val before = prefs.all.toMap()

        // A server error and a 200 with a body that isn't JSON must both count as a failed fetch.
        for (answer in listOf(500 to """{"splash_text": "Site"}""", 200 to "<html>not JSON</html>")) {
            site[endpoint] = answer.first to answer.second.toByteArray()
            val splash = launch()
            // remove returns true only if the endpoint was requested, and clearing it lets the
            // next round check again.
            assertTrue(requests.remove(endpoint))
            assertEquals(before, prefs.all)
            assertEquals("Stored", splash.splashText.text.toString())
        }
    }

    @Test
    fun onlyBoldGivesBoldAndAnUnparseableSizeOrColourFallsBack() {
        prefs.edit().putString("splash_text_weight", "Bold").putString("splash_text_size", "abc")
            .putString("splash_footer_text_weight", "700").putString("splash_text_color", "")
            .putString("splash_footer_text_color", "#GG0000").commit()

        val splash = launch()

        // Only the exact lowercase "bold" gives bold, so "Bold" and "700" stay normal.
        assertFalse(splash.splashText.isBold)
        assertFalse(splash.splashFooterText.isBold)
        // A size that can't be parsed falls back to 18.
        assertEquals(18f, splash.splashText.textSize)
        // An empty colour and an invalid hex colour both fall back to black.
        assertEquals(Color.BLACK, splash.splashText.currentTextColor)
        assertEquals(Color.BLACK, splash.splashFooterText.currentTextColor)
    }
}
