/*
 * Stands in for React Native, which no registry here serves: Q.g(context) is the event dispatcher
 * for a context, and a(event) hands each event to the listener that the host registered for it.
 */
package com.facebook.react.uimanager

import android.content.Context
import java.util.WeakHashMap

class Q private constructor() {
  var listener: ((Any) -> Unit)? = null

  fun a(event: Any) {
    listener?.invoke(event)
  }

  companion object {
    private val dispatchers = WeakHashMap<Context, Q>()

    @JvmStatic
    fun g(context: Context): Q = dispatchers.getOrPut(context) { Q() }
  }
}
