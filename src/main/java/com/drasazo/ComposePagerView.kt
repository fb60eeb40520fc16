/*
 * Shows React child views as pages of a Compose HorizontalPager or VerticalPager inside a
 * FrameLayout. Views passed to addView go into a snapshot state list instead of being attached
 * directly. PagerContent reads that list and wraps each view in an AndroidView container through
 * attachPage, so adding or removing pages recomposes the pager. The setters write mutable states
 * that the composition reads, and settled-page changes come back through dispatchPageSelected into
 * currentPage and a PageSelectedEvent. The ComposeView is created on first attach, is driven by a
 * PagerLifecycleOwner that follows window attachment, and is sized by hand to this view, while
 * touch dispatch reports drags to NativeGestures.
 */
package com.drasazo

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.facebook.react.uimanager.J_2
import com.facebook.react.uimanager.Q

import gestures.NativeGestures

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

import pagekey.PageKeyEvent

import pager.PagerLayoutDirection
import pager.PagerLifecycleOwner
import pager.PagerOrientation
import pager.PagerOverScrollMode

import selection.PageSelectedEvent

class ComposePagerView(context: J_2) : FrameLayout(context) {
  private val reactContext = context
  /**
   * Serves as the ComposeView's view-tree lifecycle and saved-state owner. Attach and detach
   * toggle isAttached and the parent lifecycle, and the composition is disposed once this owner is
   * destroyed.
   */
  private val recomposerLifecycle = PagerLifecycleOwner()
  /**
   * Holds the page views in pager order. Because this is snapshot state, any add or remove
   * recomposes PagerContent. These views are not direct children of this layout; each sits in its
   * own page FrameLayout.
   */
  private val childViews = mutableStateListOf<View>()
  private var composeView: ComposeView? = null
  private var initialPage = 0
  /**
   * Becomes true once PagerContent starts collecting settled pages, and from then on
   * setInitialPage calls are ignored.
   */
  private var initialPageSet = false
  /**
   * Holds the last settled page. PagerContent uses it to restore the position when the key or page
   * count changes, and canScrollPage reads it.
   */
  private var currentPage = 0
  internal var pendingPage = 0

  private val scrollEnabled = mutableStateOf(true)
  private val orientation = mutableStateOf(PagerOrientation.Horizontal)
  private val layoutDirectionState = mutableStateOf(PagerLayoutDirection.Ltr)
  private val pageMargin = mutableStateOf(0)
  private val offscreenPageLimit = mutableStateOf(-1)
  private val overScrollModeState = mutableStateOf(PagerOverScrollMode.Auto)
  private val pageKeyState = mutableStateOf<String?>(null)
  @JvmField
  internal var selectedPosition: Int? = null
  /**
   * Scaled platform touch slop in pixels; a pointer must move this far before movement counts as a
   * drag.
   */
  private val touchSlop: Int

  private var touchStartX = 0f
  private var touchStartY = 0f
  /**
   * Set once per touch sequence after the slop is passed, so the nested-scroll check in
   * dispatchTouchEvent runs only once per gesture.
   */
  private var gestureStarted = false
  /**
   * True between NativeGestures.onGestureStarted and the following up or cancel, so each drag
   * reports at most one start.
   */
  private var isDragging = false

  init {
    id = generateViewId()
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    isSaveEnabled = false
    val androidOverScrollMode = when (overScrollModeState.value) {
      PagerOverScrollMode.Auto -> OVER_SCROLL_IF_CONTENT_SCROLLS
      PagerOverScrollMode.Never -> OVER_SCROLL_NEVER
      PagerOverScrollMode.Always -> OVER_SCROLL_ALWAYS
    }
    overScrollMode = androidOverScrollMode
    composeView?.overScrollMode = androidOverScrollMode
    touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  }

  fun setInitialPage(page: Int) {
    if (initialPageSet) return
    // Negative pages clamp to 0. The upper bound is applied later in PagerContent, so page 5 with
    // 3 pages starts on page 2.
    initialPage = page.coerceAtLeast(0)
    currentPage = initialPage
  }

  @JvmField
  var pageKey: String? = null

  fun setOrientation(orientationString: String) {
    // Any string other than "vertical", including unknown values, selects horizontal.
    orientation.value =
        if (orientationString == "vertical") PagerOrientation.Vertical else PagerOrientation.Horizontal
  }

  fun setScrollEnabled(enabled: Boolean) {
    scrollEnabled.value = enabled
  }

  fun setLayoutDirection(direction: String) {
    layoutDirectionState.value =
        if (direction == "rtl") PagerLayoutDirection.Rtl else PagerLayoutDirection.Ltr
    val viewLayoutDirection =
        if (layoutDirectionState.value == PagerLayoutDirection.Rtl) View.LAYOUT_DIRECTION_RTL
        else View.LAYOUT_DIRECTION_LTR
    // Applies the direction to this view and to the ComposeView if it exists; a ComposeView
    // created later reads layoutDirectionState in onAttachedToWindow.
    layoutDirection = viewLayoutDirection
    composeView?.layoutDirection = viewLayoutDirection
  }

  fun setPageMargin(margin: Int) {
    pageMargin.value = margin
  }

  fun setOffscreenPageLimit(limit: Int) {
    offscreenPageLimit.value = limit
  }

  val pageCount: Int
    get() = childViews.size

  // -1 stands for "not set" and keeps one page on each side.
  private val beyondViewportPageCount: Int
    get() = when {
      // Other negative values, for example -3, clamp to 0, so only pages in the viewport are
      // composed.
      offscreenPageLimit.value == -1 -> 1
      else -> offscreenPageLimit.value.coerceAtLeast(0)
    }

  fun setOverScrollMode(mode: String) {
    // Unknown strings fall back to Auto. Never also removes the Compose overscroll effect, because
    // PagerContent then provides a null configuration.
    overScrollModeState.value = when (mode) {
      "never" -> PagerOverScrollMode.Never
      "always" -> PagerOverScrollMode.Always
      else -> PagerOverScrollMode.Auto
    }
    val androidOverScrollMode = when (overScrollModeState.value) {
      PagerOverScrollMode.Never -> OVER_SCROLL_NEVER
      PagerOverScrollMode.Always -> OVER_SCROLL_ALWAYS
      PagerOverScrollMode.Auto -> OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    overScrollMode = androidOverScrollMode
    composeView?.overScrollMode = androidOverScrollMode
  }

  /**
   * Only the ComposeView is attached as a real child; every other view is moved into childViews.
   * Removing it first means re-adding an existing view moves it instead of duplicating it. The
   * index is clamped after removal, so index 7 with 3 remaining pages inserts at 3, and a negative
   * index, such as the -1 of the plain addView(child), appends.
   */
  override fun addView(child: View?, index: Int) {
    if (child == composeView) {
      super.addView(child, index)
      return
    }
    child ?: return
    childViews.remove(child)
    val safeIndex = if (index < 0) childViews.size else index.coerceAtMost(childViews.size)
    childViews.add(safeIndex, child)
  }

  fun removePageAt(index: Int) {
    // Out-of-range indexes are ignored. The removed view is also detached from its page container
    // so it can be attached elsewhere.
    if (index !in 0 until childViews.size) return
    val child = childViews.removeAt(index)
    (child.parent as? ViewGroup)?.removeView(child)
  }

  /**
   * Skips pages already reported. If focus is outside the new page, focus is cleared and moved
   * into that page or else to the ComposeView. The soft keyboard is hidden when it was serving the
   * view that lost focus.
   */
  fun dispatchPageSelected(page: Int) {
    if (selectedPosition == page) return
    selectedPosition = page
    val focused = findFocus()
    if (focused != null) {
      val pageView = childViews.getOrNull(page)
      if (pageView == null || !pageView.hasFocus()) {
        val inputMethodManager: InputMethodManager? =
            context.getSystemService(InputMethodManager::class.java)
        // Read before clearFocus, because afterwards the old view no longer reports an active
        // input connection.
        val keyboardWasActive = inputMethodManager != null && inputMethodManager.isActive(focused)
        clearFocus()
        // Focus is redirected only if clearFocus left it somewhere inside this view and the new
        // page cannot take it forward.
        if (hasFocus() &&
            (pageView == null || !pageView.hasFocus()) &&
            (pageView == null || !pageView.requestFocus(View.FOCUS_FORWARD))
        ) {
          composeView?.requestFocus(View.FOCUS_FORWARD)
        }
        // Hide the keyboard when the focused input was left behind on another page.
        if (keyboardWasActive && !focused.hasFocus() && inputMethodManager != null) {
          inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
        }
      }
    }
    // The event carries this view's generated id and the selected page index.
    Q.g(reactContext).a(PageSelectedEvent(id, page))
  }

  fun dispatchPageKeyChanged(key: String) {
    // Stores the key and emits a PageKeyEvent only when the key differs from the last one.
    if (pageKey == key) return
    pageKey = key
    pageKeyState.value = key
    Q.g(reactContext).a(PageKeyEvent(id, key))
  }

  /**
   * Returns false without measuring when there is no ComposeView, when it is not attached here, or
   * when either size is zero or negative, so layoutChildToSize then skips layout.
   */
  private fun measureChild(width: Int, height: Int): Boolean {
    val child = composeView ?: return false
    if (child.parent !== this || width <= 0 || height <= 0) return false
    child.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    return true
  }

  private fun layoutChildToSize() {
    // Width and height are 0 before the first layout, so the measured size is used in that case.
    val targetWidth = width.takeIf { it > 0 } ?: measuredWidth
    val targetHeight = height.takeIf { it > 0 } ?: measuredHeight
    if (measureChild(targetWidth, targetHeight)) {
      composeView?.layout(0, 0, targetWidth, targetHeight)
    }
  }

  /**
   * Re-parents the lifecycle owner on every attach unless it has been destroyed. The ComposeView
   * is built only once and is reused across detach and reattach.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val lifecycleOwner = findViewTreeLifecycleOwner()
    if (!recomposerLifecycle.isDestroyed) {
      recomposerLifecycle.isAttached = true
      recomposerLifecycle.setParentLifecycle(lifecycleOwner?.lifecycle)
      recomposerLifecycle.updateState()
    }

    if (composeView == null) {
      val view = ComposeView(context)
      view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      view.isSaveEnabled = false
      view.layoutDirection =
          if (layoutDirectionState.value == PagerLayoutDirection.Rtl) View.LAYOUT_DIRECTION_RTL
          else View.LAYOUT_DIRECTION_LTR
      view.overScrollMode = when (overScrollModeState.value) {
        PagerOverScrollMode.Never -> OVER_SCROLL_NEVER
        PagerOverScrollMode.Always -> OVER_SCROLL_ALWAYS
        PagerOverScrollMode.Auto -> OVER_SCROLL_IF_CONTENT_SCROLLS
      }
      view.setViewTreeLifecycleOwner(recomposerLifecycle)
      view.setViewTreeSavedStateRegistryOwner(recomposerLifecycle)
      view.setViewCompositionStrategy(
          ViewCompositionStrategy.DisposeOnLifecycleDestroyed(recomposerLifecycle)
      )
      // Assigned before addView so that addView attaches it as a real child.
      composeView = view
      addView(view)
      view.setContent { PagerContent() }
    }
    // Posted so the ComposeView is sized after this attach, once this view has a width or a
    // measured size.
    post { layoutChildToSize() }
  }

  @Composable
  fun PageHost(view: View) {
    // attachPage runs both when the container is created and on every update, so a page view moved
    // elsewhere is pulled back into its container.
    AndroidView(
        factory = { context -> FrameLayout(context).also { attachPage(view, it) } },
        modifier = Modifier.fillMaxSize(),
        update = { container -> attachPage(view, container) },
    )
  }

  @OptIn(ExperimentalFoundationApi::class)
  @Composable
  fun PagerContent() {
    val pages = childViews.size
    // While there are no pages, nothing is composed and no pager state is created;
    // rememberPagerState starts with the first page.
    if (pages == 0) return
    val startPage = initialPage.coerceIn(0, pages - 1)
    // pageCount is a lambda over childViews, so the pager always sees the live count.
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { childViews.size })
    // When the page list shrinks below the current position, the pager jumps to the new last page:
    // current page 4 with 3 pages scrolls to 2.
    LaunchedEffect(pages) {
      val lastPage = childViews.size - 1
      if (lastPage >= 0 && pagerState.currentPage > lastPage) {
        pagerState.scrollToPage(lastPage)
      }
    }
    val requestedKey = pageKeyState.value
    // Re-applies currentPage, clamped into range, after a key or page-count change. On first
    // composition it matches startPage, so no scroll happens.
    LaunchedEffect(requestedKey, pages) {
      val targetPage = currentPage.coerceIn(0, pages - 1)
      if (pagerState.currentPage != targetPage) {
        pagerState.scrollToPage(targetPage)
      }
    }
    // Keyed on pagerState so collection starts once. settledPage changes only after scrolling
    // stops, so pages passed mid-swipe are never reported.
    LaunchedEffect(pagerState) {
      initialPageSet = true
      snapshotFlow { pagerState.settledPage }.collect { page ->
        currentPage = page
        dispatchPageSelected(page)
      }
    }
    val pageSpacing = pageMargin.value.toFloat()
    val offscreenPages = beyondViewportPageCount
    // Keys each page by its view's id, so a page keeps its composed state when views are inserted
    // or reordered; if the view is missing, the index is used.
    val pageKeyOf: (Int) -> Any = { page -> childViews.getOrNull(page)?.id ?: page }
    // For Never, providing null removes the Compose overscroll effect; other modes keep the
    // inherited configuration.
    val overscrollConfiguration =
        if (overScrollModeState.value == PagerOverScrollMode.Never) null
        else LocalOverscrollConfiguration.current
    CompositionLocalProvider(LocalOverscrollConfiguration provides overscrollConfiguration) {
      if (orientation.value == PagerOrientation.Horizontal) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = offscreenPages,
            pageSpacing = pageSpacing.dp,
            userScrollEnabled = scrollEnabled.value,
            key = pageKeyOf,
        ) { page ->
          childViews.getOrNull(page)?.let { PageHost(it) }
        }
      } else {
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = offscreenPages,
            pageSpacing = pageSpacing.dp,
            userScrollEnabled = scrollEnabled.value,
            key = pageKeyOf,
        ) { page ->
          childViews.getOrNull(page)?.let { PageHost(it) }
        }
      }
    }
  }

  /**
   * Reports a drag start once movement along the paging axis reaches touchSlop from the down point
   * recorded in dispatchTouchEvent. Mouse input and disabled scrolling never start one. The result
   * always comes from the superclass, so this override never intercepts by itself.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
      val isFromMouse = ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
      if (!isDragging && scrollEnabled.value && !isFromMouse) {
        val delta = if (orientation.value == PagerOrientation.Horizontal) {
          ev.rawX - touchStartX
        } else {
          ev.rawY - touchStartY
        }
        if (abs(delta) >= touchSlop) {
          isDragging = true
          NativeGestures.onGestureStarted(this, ev)
        }
      }
    }
    return super.onInterceptTouchEvent(ev)
  }

  /**
   * Every event passes here before interception, so the down coordinates and gesture flags are
   * reset here.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchStartX = ev.rawX
        touchStartY = ev.rawY
        gestureStarted = false
      }

      MotionEvent.ACTION_MOVE -> {
        if (!gestureStarted) {
          val deltaX = ev.rawX - touchStartX
          val deltaY = ev.rawY - touchStartY
          // A distance exactly equal to touchSlop counts as passed, like the >= check in
          // onInterceptTouchEvent.
          val passedSlop = !(max(abs(deltaX), abs(deltaY)) < touchSlop)
          if (passedSlop) {
            gestureStarted = true
            val isHorizontal = orientation.value == PagerOrientation.Horizontal
            // True when the drag runs mainly along the paging axis, for example dx 30 and dy 10 on
            // a horizontal pager.
            val expectsParentScroll = isHorizontal == (abs(deltaX) > abs(deltaY))
            if (expectsParentScroll) {
              // The sign is flipped into scroll-direction terms, because dragging right moves
              // content toward the start: dx 30 gives -1.
              val direction = -sign(if (isHorizontal) deltaX else deltaY).toInt()
              // A nested child that can still scroll in the drag direction keeps the gesture.
              val scrollableChild = childViews.firstNotNullOfOrNull {
                findScrollableChild(touchStartX.toInt(), touchStartY.toInt(), direction, it)
              }
              // Disallowing interception on the child's parent stops this pager and its ancestors
              // from taking the rest of the gesture.
              scrollableChild?.parent?.requestDisallowInterceptTouchEvent(true)
            }
          }
        }
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Both ACTION_UP and ACTION_CANCEL end the drag for NativeGestures.
        if (isDragging) {
          NativeGestures.onGestureEnded(this, ev)
        }
        isDragging = false
      }
    }
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Reports scrollability only along the pager's own axis, so parent scroll containers see no
   * scrolling on the other axis.
   */
  override fun canScrollVertically(direction: Int) =
      orientation.value == PagerOrientation.Vertical && canScrollPage(direction)

  override fun canScrollHorizontally(direction: Int) =
      orientation.value == PagerOrientation.Horizontal && canScrollPage(direction)

  /**
   * Answers from currentPage and the child count alone. A horizontal RTL pager inverts the
   * direction, so direction 1 on page 0 of 3 becomes -1 and returns false.
   */
  private fun canScrollPage(direction: Int): Boolean {
    if (!scrollEnabled.value || childViews.size <= 1 || direction == 0) return false

    val visualDirection = if (orientation.value == PagerOrientation.Horizontal &&
        layoutDirectionState.value == PagerLayoutDirection.Rtl
    ) {
      -direction
    } else {
      direction
    }
    return if (visualDirection < 0) {
      currentPage > 0
    } else {
      currentPage < childViews.size - 1
    }
  }

  /**
   * Depth-first search for the deepest shown view under the raw point that can scroll in the given
   * direction. A nested ComposePagerView is searched through its childViews, and other groups from
   * the last child back to the first. The axis tested follows this pager's orientation, not the
   * orientation of the nested view.
   */
  private fun findScrollableChild(x: Int, y: Int, direction: Int, view: View): View? {
    if (!view.isShown) return null
    val rect = Rect()
    if (!view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null

    val children: List<View> = when (view) {
      is ComposePagerView -> view.childViews
      is ViewGroup -> (view.childCount - 1 downTo 0).map { view.getChildAt(it) }
      else -> emptyList()
    }
    val nestedScrollableChild = children.firstNotNullOfOrNull {
      findScrollableChild(x, y, direction, it)
    }
    if (nestedScrollableChild != null) return nestedScrollableChild

    return when {
      orientation.value == PagerOrientation.Vertical -> {
        if (view.canScrollVertically(direction)) view else null
      }

      view.canScrollHorizontally(direction) -> {
        if (view is HorizontalScrollView) {
          // A HorizontalScrollView is checked against its own range, content width minus inner
          // width: 900 content in a 400 view with 20 padding on each side gives 540.
          val maxScroll = (view.getChildAt(0)?.width ?: 0) -
              (view.width - view.paddingLeft - view.paddingRight)
          val canContinue = if (direction < 0) {
            view.scrollX > 0
          } else {
            view.scrollX < maxScroll
          }
          if (canContinue) view else null
        } else {
          view
        }
      }

      else -> null
    }
  }

  /**
   * Layout, measure and size changes each re-size the ComposeView by hand to this view's exact
   * size.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    layoutChildToSize()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Uses EXACTLY specs, so the ComposeView fills this view whatever its own layout params say.
    measureChild(measuredWidth, measuredHeight)
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    layoutChildToSize()
  }

  /**
   * Only the lifecycle state changes here; the ComposeView stays in place so reattaching reuses
   * it.
   */
  override fun onDetachedFromWindow() {
    if (!recomposerLifecycle.isDestroyed) {
      recomposerLifecycle.isAttached = false
      recomposerLifecycle.setParentLifecycle(null)
      recomposerLifecycle.updateState()
    }
    super.onDetachedFromWindow()
  }

  private companion object {
    /**
     * Moves a page view into its container. The view is detached from any previous parent and the
     * container is cleared first, so the container holds only that view. Nothing happens if the
     * view is already there.
     */
    fun attachPage(view: View, container: FrameLayout) {
      if (view.parent === container) return
      (view.parent as? ViewGroup)?.removeView(view)
      container.removeAllViews()
      container.addView(
          view,
          FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
          ),
      )
    }
  }
}
