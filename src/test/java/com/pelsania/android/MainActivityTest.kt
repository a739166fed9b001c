/*
 * Checks which URL MainActivity loads. loadedUrl builds and sets up the activity for a given
 * intent, then reads its WebView's last loaded URL through the Robolectric shadow. The test covers
 * the fallback to the website_url string and a forwarded click_action.
 */
package com.pelsania.android

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun loadedUrl(intent: Intent): String? {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shadowOf(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl
    }

    @Test
    fun showsTheForwardedPageElseTheSite() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(context, MainActivity::class.java)
        assertEquals(context.getString(R.string.website_url), loadedUrl(intent))
        // putExtra changes and returns the same intent, so this second activity receives the extra
        // while the first call above did not.
        assertEquals("http://localhost:8080/shop", loadedUrl(intent.putExtra("click_action", "http://localhost:8080/shop")))
    }
}
