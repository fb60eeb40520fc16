/*
 * Tells the host's root view above a view that the view took over a touch gesture, and when that
 * gesture ended. Without a root above the view nothing is told.
 */
package gestures

import android.view.MotionEvent
import android.view.View

import com.facebook.react.uimanager.RootView

object NativeGestures {
  fun onGestureStarted(view: View, ev: MotionEvent) {
    rootOf(view)?.onChildStartedNativeGesture(view, ev)
  }

  fun onGestureEnded(view: View, ev: MotionEvent) {
    rootOf(view)?.onChildEndedNativeGesture(view, ev)
  }

  private fun rootOf(view: View): RootView? =
      generateSequence(view.parent) { it.parent }.firstNotNullOfOrNull { it as? RootView }
}
