/*
 * A test run as a start command. It runs the launcher, builds whatever activity the launcher
 * started using that same Intent, and prints the target's name and the text of every TextView in
 * its window. It asserts nothing, so it passes on any screen.
 */
package com.cocos.game

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: launches the app as the launcher would and prints where it lands. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The Intent is null if the launcher started nothing, and the next line would then throw.
        val intent = shadowOf(launcher).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(intent.component!!.className) as Class<Activity>
        // Passing the launcher's Intent gives the screen the same action and extras the app would
        // give it.
        val screen = Robolectric.buildActivity(screenClass, intent).setup().get()
        println("LauncherActivity -> ${screenClass.simpleName}")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // Buttons and other TextView subclasses print under their own class names.
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text}")
        // Depth-first, so texts print in view-tree order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
