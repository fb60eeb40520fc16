/*
 * The lifecycle and saved-state owner of a pager's ComposeView. While attached it follows the parent
 * lifecycle that it observes (RESUMED with no parent), when detached it drops back to CREATED, and
 * once the parent is destroyed it is destroyed for good.
 */
package pager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class PagerLifecycleOwner : LifecycleOwner, SavedStateRegistryOwner {
  private val registry = LifecycleRegistry(this)
  private val savedStateController = SavedStateRegistryController.create(this)
  private val parentObserver = LifecycleEventObserver { _, _ -> updateState() }
  private var parentLifecycle: Lifecycle? = null
  var isAttached = false

  val isDestroyed: Boolean
    get() = registry.currentState == Lifecycle.State.DESTROYED

  override val lifecycle: Lifecycle
    get() = registry

  override val savedStateRegistry: SavedStateRegistry
    get() = savedStateController.savedStateRegistry

  init {
    savedStateController.performRestore(null)
    registry.currentState = Lifecycle.State.CREATED
  }

  fun setParentLifecycle(lifecycle: Lifecycle?) {
    parentLifecycle?.removeObserver(parentObserver)
    parentLifecycle = lifecycle
    lifecycle?.addObserver(parentObserver)
  }

  fun updateState() {
    if (isDestroyed) return
    val parentState = parentLifecycle?.currentState ?: Lifecycle.State.RESUMED
    registry.currentState = when {
      parentState == Lifecycle.State.DESTROYED -> Lifecycle.State.DESTROYED
      isAttached -> maxOf(parentState, Lifecycle.State.CREATED)
      else -> Lifecycle.State.CREATED
    }
    if (isDestroyed) setParentLifecycle(null)
  }
}
