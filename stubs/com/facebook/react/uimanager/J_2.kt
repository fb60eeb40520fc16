/*
 * Stands in for React Native, which no registry here serves: the context that every host view is
 * made with, a ContextWrapper over the Activity.
 */
package com.facebook.react.uimanager

import android.app.Activity
import android.content.ContextWrapper

class J_2(activity: Activity) : ContextWrapper(activity)
