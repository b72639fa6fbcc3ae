package com.dd.thawab

import android.widget.Button
import com.dd.thawab.ui.appConfig.AppConfigActivity
import com.dd.thawab.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun skipMovesOnToConfigurationOnAFreshDevice() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<Button>(R.id.btnSkip).performClick()
        assertEquals(AppConfigActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
