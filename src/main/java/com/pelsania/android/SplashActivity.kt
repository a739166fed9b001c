/*
 * Shows a splash screen from branding saved in SharedPreferences (logo, background and footer
 * images, splash and footer text and their styles), then opens MainActivity after a stored delay.
 * While the delay runs, a hidden WebView loads the website and a coroutine fetches a JSON config
 * from the site's REST endpoint. New images from that config are downloaded into cacheDir, and all
 * changes go through one editor that is applied at the end; the screen is then redrawn from the
 * saved values. A launch carrying a click_action extra skips all of this and forwards the extra
 * straight to MainActivity. The coroutine can outlive the activity, so every UI update it makes is
 * guarded by isDestroyed.
 */
package com.pelsania.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var splashLogo: ImageView
    lateinit var splashText: TextView
    private lateinit var splashBackground: ImageView  // ImageView for splash background
    private lateinit var splashFooterImage: ImageView  // Footer image
    lateinit var splashFooterText: TextView     // Footer text
    /**
     * Created in onCreate, but only the normal path (through preloadUrl) configures it and
     * attaches it to the content root.
     */
    private lateinit var preloadWebView: WebView
    /**
     * Read from preferences before the navigation is posted. A later server value only changes
     * this field and the stored key, so it takes effect on the next launch.
     */
    private var splashDelay = 3000L // Default to 3000 ms (3 seconds)
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread; onDestroy clears
     * its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Find views
        splashLogo = findViewById(R.id.splash_logo)
        splashText = findViewById(R.id.splash_text)
        splashBackground = findViewById(R.id.splash_background)
        splashFooterImage = findViewById(R.id.splash_footer_image)
        splashFooterText = findViewById(R.id.splash_footer_text)

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences("SplashPreferences", Context.MODE_PRIVATE)

        // Initialize the hidden WebView to preload the WordPress site
        preloadWebView = WebView(this)

        // Notification-style launch: no stored data is shown, no fetch or preload starts, and
        // there is no delay.
        if (intent.hasExtra("click_action")) {
            navigateToMainActivity(intent.getStringExtra("click_action"))
        } else {
            // Falls back to 3000 when no fetch has succeeded yet. Once a fetch succeeds, the
            // stored value is at least 1000 because of the clamp in fetchSplashScreenData.
            splashDelay = sharedPreferences.getLong("splash_delay", 3000L)

            // Display stored splash data (logo, text, background, footer content)
            displayStoredSplashData()

            // Start preloading the website in the background
            preloadUrl()

            // Fetch the latest splash screen data from the server in a coroutine
            CoroutineScope(Dispatchers.IO).launch {
                fetchSplashScreenData()
            }

            // Delay before navigating to the main activity
            handler.postDelayed({
                navigateToMainActivity(null)
            }, splashDelay)
        }
    }

    // Leaving the splash (back, or a new instance on rotation) drops the pending navigation.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * A null or empty action is not forwarded. finish() removes the splash from the back stack.
     */
    private fun navigateToMainActivity(clickAction: String?) {
        val intent = Intent(this, MainActivity::class.java)
        if (!clickAction.isNullOrEmpty()) {
            intent.putExtra("click_action", clickAction)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Also called from the fetch coroutine after it switches to Main, so it checks whether the
     * activity is already gone.
     */
    fun displayStoredSplashData() {
        if (isDestroyed) return

        val storedLogoPath = sharedPreferences.getString("splash_logo_path", "")
        // If the key is missing, the string resource is used; every other key falls back to empty
        // or a fixed default.
        val storedSplashText = sharedPreferences.getString("splash_text", getString(R.string.splash_text))
        val storedBackgroundPath = sharedPreferences.getString("splash_background_path", "")
        val storedFooterImagePath = sharedPreferences.getString("splash_footer_image_path", "")
        val storedFooterText = sharedPreferences.getString("splash_footer_text", "")

        // Set stored splash text
        splashText.text = storedSplashText

        // Load logo if available
        storedLogoPath?.let {
            if (it.isNotEmpty()) {
                val logoFile = File(it)
                if (logoFile.exists()) {
                    Glide.with(this)
                        .load(logoFile)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(splashLogo)
                }
            }
        }

        // Load background image if available
        storedBackgroundPath?.let {
            if (it.isNotEmpty()) {
                val backgroundFile = File(it)
                if (backgroundFile.exists()) {
                    Glide.with(this)
                        .load(backgroundFile)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(splashBackground)
                }
            }
        }

        // Load footer image if available
        storedFooterImagePath?.let {
            if (it.isNotEmpty()) {
                val footerImageFile = File(it)
                if (footerImageFile.exists()) {
                    Glide.with(this)
                        .load(footerImageFile)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(splashFooterImage)
                }
            }
        }

        // Set footer text
        splashFooterText.text = storedFooterText

        // Set text size, color, and weight for splash and footer texts if available
        val storedTextColor = sharedPreferences.getString("splash_text_color", "#000000") ?: "#000000"
        // Sizes are stored as strings. A value that is not a number falls back, e.g. "20px" gives
        // null, then 18f; 18f is applied in sp by the textSize setter.
        val storedTextSize = sharedPreferences.getString("splash_text_size", "18")?.toFloatOrNull() ?: 18f
        val storedTextWeight = sharedPreferences.getString("splash_text_weight", "normal") ?: "normal"

        val storedFooterTextColor = sharedPreferences.getString("splash_footer_text_color", "#000000") ?: "#000000"
        val storedFooterTextSize = sharedPreferences.getString("splash_footer_text_size", "18")?.toFloatOrNull() ?: 18f
        val storedFooterTextWeight = sharedPreferences.getString("splash_footer_text_weight", "normal") ?: "normal"

        // Apply styles to splash and footer text. A colour that doesn't parse falls back to black.
        splashText.setTextColor(runCatching { Color.parseColor(storedTextColor) }.getOrDefault(Color.BLACK))
        splashText.textSize = storedTextSize
        // Only the exact string "bold" selects bold; "Bold" or "700" render normal.
        splashText.setTypeface(Typeface.create("sans-serif",
            if (storedTextWeight == "bold") Typeface.BOLD else Typeface.NORMAL))

        splashFooterText.setTextColor(runCatching { Color.parseColor(storedFooterTextColor) }.getOrDefault(Color.BLACK))
        splashFooterText.textSize = storedFooterTextSize
        splashFooterText.setTypeface(Typeface.create("sans-serif",
            if (storedFooterTextWeight == "bold") Typeface.BOLD else Typeface.NORMAL))
    }


    // Fetch splash screen data from the server and store it
    private suspend fun fetchSplashScreenData() {
        val urlString = getString(R.string.website_url) + "/wp-json/wooapp/v1/splash-screen"

        val responseJson = fetchDataFromServer(urlString)
        // fetchDataFromServer returns null on any network or parse failure; then nothing is
        // written and the stored splash stays as it was.
        responseJson?.let { jsonObject ->
            val newLogoUrl = jsonObject.optString("splash_logo_url")
            val newSplashText = jsonObject.optString("splash_text")
            val newBackgroundUrl = jsonObject.optString("splash_background_url")
            var newDelay = jsonObject.optLong("splash_delay", 3000L)
            val newFooterImageUrl = jsonObject.optString("splash_footer_image_url")
            val newFooterText = jsonObject.optString("splash_footer_text")

            Log.d("SplashActivity", "Fetched splash delay from server: $newDelay milliseconds")

            // Clamp to a one-second minimum, e.g. 500 becomes 1000 and 2500 stays; there is no
            // upper bound.
            if (newDelay < 1000L) {
                newDelay = 1000L
            }

            splashDelay = newDelay
            // One editor collects every change for a single apply() at the end. Reads of
            // sharedPreferences before that point still see the old values.
            val editor = sharedPreferences.edit()
            editor.putLong("splash_delay", newDelay)

            // Handle the logo image update
            handleUrlUpdate(
                currentUrl = sharedPreferences.getString("splash_logo_url", "") ?: "",
                newUrl = newLogoUrl,
                fileName = "splash_logo.png",
                pathKey = "splash_logo_path",
                urlKey = "splash_logo_url",
                imageView = splashLogo,
                editor = editor
            )

            // Handle text updates if they have changed
            val currentSplashText = sharedPreferences.getString("splash_text", getString(R.string.splash_text))
            // An absent key yields "", which differs from the stored or default text, so the
            // splash text is blanked and "" is saved.
            if (newSplashText != currentSplashText) {
                editor.putString("splash_text", newSplashText)
                // Views may only be touched on the UI thread, while this coroutine runs on IO.
                withContext(Dispatchers.Main) {
                    if (!isDestroyed) {
                        splashText.text = newSplashText
                    }
                }
            }

            handleUrlUpdate(
                currentUrl = sharedPreferences.getString("splash_background_url", "") ?: "",
                newUrl = newBackgroundUrl,
                fileName = "splash_background.png",
                pathKey = "splash_background_path",
                urlKey = "splash_background_url",
                imageView = splashBackground,
                editor = editor
            )

            handleUrlUpdate(
                currentUrl = sharedPreferences.getString("splash_footer_image_url", "") ?: "",
                newUrl = newFooterImageUrl,
                fileName = "splash_footer_image.png",
                pathKey = "splash_footer_image_path",
                urlKey = "splash_footer_image_url",
                imageView = splashFooterImage,
                editor = editor
            )

            // Handle footer text updates if they have changed
            val currentFooterText = sharedPreferences.getString("splash_footer_text", "")
            if (newFooterText != currentFooterText) {
                editor.putString("splash_footer_text", newFooterText)
                withContext(Dispatchers.Main) {
                    if (!isDestroyed) {
                        splashFooterText.text = newFooterText
                    }
                }
            }

            // Save the updated text color, size, and weight for splash and footer texts from the response
            val textColor = jsonObject.optString("splash_text_color", "#000000")
            val textSize = jsonObject.optString("splash_text_size", "18")
            val textWeight = jsonObject.optString("splash_text_weight", "normal")

            val footerTextColor = jsonObject.optString("splash_footer_text_color", "#000000")
            val footerTextSize = jsonObject.optString("splash_footer_text_size", "18")
            val footerTextWeight = jsonObject.optString("splash_footer_text_weight", "normal")

            editor.putString("splash_text_color", textColor)
            editor.putString("splash_text_size", textSize)
            editor.putString("splash_text_weight", textWeight)

            editor.putString("splash_footer_text_color", footerTextColor)
            editor.putString("splash_footer_text_size", footerTextSize)
            editor.putString("splash_footer_text_weight", footerTextWeight)

            // apply() updates the in-memory preferences right away, so the redraw below reads the
            // new values while the disk write finishes later.
            editor.apply()

            // Update the UI after fetching and saving data
            withContext(Dispatchers.Main) {
                if (!isDestroyed) {
                    displayStoredSplashData()
                }
            }
        }
    }

    // Fetch data from the server and return the JSON object
    private suspend fun fetchDataFromServer(urlString: String): JSONObject? {
        // Wrapping in IO lets this suspend function be called from any dispatcher without blocking
        // the caller's thread.
        return withContext(Dispatchers.IO) {
            var responseJson: JSONObject? = null
            var urlConnection: HttpURLConnection? = null

            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                // Separate 15-second limits for connecting and for each read, so a slow server can
                // hold the fetch longer than 15 seconds.
                urlConnection.connectTimeout = 15000
                urlConnection.readTimeout = 15000
                urlConnection.doInput = true

                urlConnection.connect()

                val inputStream = urlConnection.inputStream
                // HttpURLConnection throws on error status codes when the stream is read, and
                // JSONObject throws on a non-object body; both land in the catch and give null.
                val responseString = inputStream.bufferedReader().use { it.readText() }
                responseJson = JSONObject(responseString)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }
            responseJson
        }
    }

    // Download and save an image from a URL, returning the file path or empty string if it fails
    private suspend fun downloadAndSaveImage(urlString: String, fileName: String): String {
        // Returns the absolute path on success, or "" when the connection, read or write fails.
        return withContext(Dispatchers.IO) {
            var urlConnection: HttpURLConnection? = null
            var filePath = ""

            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = 15000
                urlConnection.readTimeout = 15000
                urlConnection.doInput = true

                urlConnection.connect()

                val inputStream = urlConnection.inputStream
                // A fixed name per image means each new download overwrites the previous file
                // instead of adding one.
                val outputFile = File(cacheDir, fileName)
                FileOutputStream(outputFile).use { outputStream ->
                    inputStream.use { it.copyTo(outputStream) }
                }

                filePath = outputFile.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }

            filePath
        }
    }

    // Handle the logic for updating URLs, with coroutine support to manage async download
    private suspend fun handleUrlUpdate(
        currentUrl: String,
        newUrl: String,
        fileName: String,
        pathKey: String,
        urlKey: String,
        imageView: ImageView,
        editor: SharedPreferences.Editor
    ) {
        // Compares against the stored URL, not the file, so an unchanged URL never triggers a
        // download even if the cached file is gone.
        if (newUrl != currentUrl) {
            if (newUrl.isNotEmpty()) {
                // A failed download returns "", which is stored without the new URL, so the next
                // launch downloads it again.
                val filePath = downloadAndSaveImage(newUrl, fileName)
                editor.putString(pathKey, filePath)
                if (filePath.isNotEmpty()) editor.putString(urlKey, newUrl)
                // Loads the path just returned, replacing whatever displayStoredSplashData put
                // into the view.
                withContext(Dispatchers.Main) {
                    if (!isDestroyed) {
                        Glide.with(this@SplashActivity)
                            .load(filePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageView)
                    }
                }
            } else {
                // The server sent no URL while one was stored: delete the cached file, forget both
                // keys and clear the view.
                val existingFilePath = sharedPreferences.getString(pathKey, "")
                if (!existingFilePath.isNullOrEmpty()) {
                    val file = File(existingFilePath)
                    if (file.exists()) file.delete()
                }
                editor.remove(pathKey)
                editor.remove(urlKey)
                withContext(Dispatchers.Main) {
                    if (!isDestroyed) {
                        imageView.setImageDrawable(null)
                    }
                }
            }
        }
    }

    private fun preloadUrl() {
        // Enable JavaScript and other settings in the hidden WebView
        val webSettings: WebSettings = preloadWebView.settings
        // JavaScript and DOM storage let the site run its scripts and fill its storage during
        // preloading, not just fetch HTML.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true

        // Prefer cached content, falling back to the network
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Load the website URL from the strings.xml file in the background
        preloadWebView.loadUrl(getString(R.string.website_url))

        // Set client to control WebView behavior
        preloadWebView.webViewClient = object : WebViewClient() {
            // Fires on the main thread after the page finishes loading.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hide the WebView again after it loads the content in the background
                preloadWebView.visibility = View.GONE
            }
        }

        // Add the preloadWebView to the activity layout, but keep it hidden
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        // Index 0 places it beneath the splash views so it does not cover them while loading.
        rootView.addView(preloadWebView, 0, ViewGroup.LayoutParams(1, 1))  // Add with minimal size (1x1)
    }
}
