/*
 * Plays React Native's part: an activity whose host root holds a ComposePagerView made with a J_2,
 * with three pages, a start page and an orientation. It prints each event that reaches it through
 * Q and each gesture that its root is told of.
 */
package com.drasazo.example

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.drasazo.ComposePagerView
import com.facebook.react.uimanager.J_2
import com.facebook.react.uimanager.Q
import com.facebook.react.uimanager.RootView

class ExampleActivity : ComponentActivity() {
  val events = mutableListOf<Any>()
  lateinit var root: HostRoot
  lateinit var pager: ComposePagerView
  lateinit var pages: List<View>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Like the host app's manifest (android:supportsRtl), which Robolectric doesn't read here.
    applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
    val context = J_2(this)
    Q.g(context).listener = ::report
    pager = ComposePagerView(context)
    // Like the host, which tags every view it makes with an id; the pager keys its pages by id.
    pages = List(3) { TextView(this).apply { id = View.generateViewId(); text = "Page $it" } }
    pages.forEachIndexed { index, page -> pager.addView(page, index) }
    pager.setInitialPage(1)
    pager.setOrientation("horizontal")
    root = HostRoot(this)
    root.addView(pager)
    setContentView(root)
  }

  fun report(event: Any) {
    events += event
    println("event: $event")
  }

  /** The page view under the middle of the screen, if any. */
  fun shownPage(): View? =
      pages.firstOrNull {
        val rect = Rect()
        it.isShown && it.getGlobalVisibleRect(rect) && rect.contains(root.width / 2, root.height / 2)
      }

  inner class HostRoot(context: Context) : FrameLayout(context), RootView {
    override fun onChildStartedNativeGesture(childView: View, ev: MotionEvent) =
        report("gesture started")

    override fun onChildEndedNativeGesture(childView: View, ev: MotionEvent) =
        report("gesture ended")
  }
}
