/*
 * Stands in for React Native, which no registry here serves: the host's root view, told when a
 * native view takes over a touch gesture and when that gesture ends, so that it stops its own JS
 * touch handling meanwhile.
 */
package com.facebook.react.uimanager

import android.view.MotionEvent
import android.view.View

interface RootView {
  fun onChildStartedNativeGesture(childView: View, ev: MotionEvent)

  fun onChildEndedNativeGesture(childView: View, ev: MotionEvent)
}
