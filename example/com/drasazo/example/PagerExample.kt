/*
 * Starts the example under Robolectric (Android's host here): the activity is shown, the frame
 * runs, then one swipe to the next page and one new page key. Not a test: it asserts nothing.
 */
package com.drasazo.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagerExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    runFrames(activity)
    println("shows: ${(activity.shownPage() as? TextView)?.text}")
    swipe(activity, -activity.root.width / 2f, 0f)
    runFrames(activity)
    println("shows: ${(activity.shownPage() as? TextView)?.text}")
    activity.pager.dispatchPageKeyChanged("second")
    runFrames(activity)
  }
}

/**
 * Runs frames, a second of them unless told: the main looper, and a draw of the window each frame
 * as a display would (Compose lays out what changed when it draws).
 */
fun runFrames(activity: ExampleActivity, frames: Int = 60) {
  val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
  repeat(frames) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    activity.window.decorView.draw(canvas)
  }
}

/**
 * Drags a finger by (dx, dy) from the middle of the screen in ten moves and lifts it, or ends the
 * drag with [end].
 */
fun swipe(activity: ExampleActivity, dx: Float, dy: Float, end: Int = MotionEvent.ACTION_UP) {
  val root = activity.window.decorView
  val x = root.width / 2f
  val y = root.height / 2f
  val downTime = SystemClock.uptimeMillis()
  fun send(action: Int, step: Int) {
    val event = MotionEvent.obtain(
        downTime, downTime + step * 10L, action, x + dx * step / 10, y + dy * step / 10, 0)
    root.dispatchTouchEvent(event)
    event.recycle()
  }
  send(MotionEvent.ACTION_DOWN, 0)
  for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
  send(end, 10)
}
