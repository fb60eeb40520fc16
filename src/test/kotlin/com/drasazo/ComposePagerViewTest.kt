/*
 * Drives ExampleActivity under Robolectric and checks what the pager shows, where it lays its
 * pages out, what it reports and how long its ComposeView lives. Each test builds the activity
 * through start and reads results only after runFrames has advanced the looper and drawn, so every
 * change is followed by frames before it is checked. shownPage finds the page under the screen
 * centre, and offsetInPager finds where a page sits in the pager. Events land in activity.events:
 * PageSelectedEvent and PageKeyEvent objects, and strings for gesture starts and ends.
 */
package com.drasazo

import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView

import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner

import com.drasazo.example.ExampleActivity
import com.drasazo.example.runFrames
import com.drasazo.example.swipe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

import pagekey.PageKeyEvent
import pager.PagerLifecycleOwner
import selection.PageSelectedEvent

@RunWith(RobolectricTestRunner::class)
class ComposePagerViewTest {
  /**
   * Kept as a field so that a test can later pause, stop and destroy the same activity.
   */
  private lateinit var controller: ActivityController<ExampleActivity>

  /** Starts the example, running configure on it before its view is attached. */
  private fun start(configure: ExampleActivity.() -> Unit = {}): ExampleActivity {
    controller = Robolectric.buildActivity(ExampleActivity::class.java).create()
    controller.get().configure()
    // By the time configure runs, onCreate has already added the three pages and set initial page
    // 1.
    controller.start().resume().visible()
    runFrames(controller.get())
    return controller.get()
  }

  /**
   * Subtracts window positions, so while page 1 shows, page 2 in a 1080-wide pager with margin 10
   * gives 1090, 0.
   */
  private fun offsetInPager(activity: ExampleActivity, view: View): List<Int> {
    val page = IntArray(2).also(view::getLocationInWindow)
    val pager = IntArray(2).also(activity.pager::getLocationInWindow)
    return listOf(page[0] - pager[0], page[1] - pager[1])
  }

  @Test
  fun addedViewsBecomePagesInOrderAndRemovePageAtFreesThem() {
    // Re-adding page 0 at index 7 moves it to the end, and the plain addView appends page 1:
    // pages 2, 0, 1.
    val activity = start {
      // pages[0] is already a child here, so this moves it rather than adding a fourth page.
      pager.addView(pages[0], 7)
      pager.addView(pages[1])
    }
    val pager = activity.pager
    assertEquals(3, pager.pageCount)
    // Initial page 1 now points at pages[0], because the order is 2, 0, 1.
    assertSame(activity.pages[0], activity.shownPage())
    assertEquals(listOf(pager.width, pager.height), activity.pages[0].let { listOf(it.width, it.height) })

    // Index 1 removes pages[0] and leaves 2, 1; index 5 lies out of range, and the count of 2 that
    // follows shows it is ignored.
    pager.removePageAt(1)
    pager.removePageAt(5)
    runFrames(activity)
    assertEquals(2, pager.pageCount)
    assertEquals(null, activity.pages[0].parent)
    // The selected index 1 now holds pages[1].
    assertSame(activity.pages[1], activity.shownPage())
  }

  @Test
  fun initialPageClampsIntoRangeAndIsIgnoredOnceThePagerRuns() {
    // -2 clamps to the first page and 5 clamps to the last of three.
    val first = start { pager.setInitialPage(-2) }
    assertSame(first.pages[0], first.shownPage())
    val activity = start { pager.setInitialPage(5) }
    assertSame(activity.pages[2], activity.shownPage())
    // A new page key after the pager runs still keeps page 2, so the late initial page has no
    // effect.
    activity.pager.setInitialPage(0)
    activity.pager.dispatchPageKeyChanged("again")
    runFrames(activity)
    assertSame(activity.pages[2], activity.shownPage())
  }

  @Test
  fun settingsReachTheRunningPager() {
    val activity = start()
    val pager = activity.pager
    pager.setPageMargin(10)
    runFrames(activity)
    // Page 2 lies one pager width plus the margin past the shown page 1.
    assertEquals(listOf(pager.width + 10, 0), offsetInPager(activity, activity.pages[2]))
    pager.setLayoutDirection("rtl")
    runFrames(activity)
    // RTL mirrors page 2 to the left.
    assertEquals(listOf(-pager.width - 10, 0), offsetInPager(activity, activity.pages[2]))
    pager.setOrientation("vertical")
    runFrames(activity)
    // Vertical moves it onto the y axis.
    assertEquals(listOf(0, pager.height + 10), offsetInPager(activity, activity.pages[2]))

    pager.setScrollEnabled(false)
    runFrames(activity)
    // With scrolling off, a swipe along the vertical axis leaves page 1 shown.
    swipe(activity, 0f, -pager.height / 2f)
    runFrames(activity)
    assertSame(activity.pages[1], activity.shownPage())

    pager.setOffscreenPageLimit(0)
    pager.setOverScrollMode("never")
    runFrames(activity)
    // A limit of 0 keeps only the shown page attached.
    assertFalse(activity.pages[0].isAttachedToWindow)
    assertTrue(activity.pages[1].isAttachedToWindow)
    // Child 0 is the ComposeView, the pager's only child.
    assertEquals(View.OVER_SCROLL_NEVER, pager.getChildAt(0).overScrollMode)
  }

  @Test
  fun settledPagesAreReportedOnceAndFocusLeavesTheOldPage() {
    val activity = start()
    val pager = activity.pager
    // Makes page 1 able to take focus, so the test can see that focus leaves it.
    activity.pages[1].isFocusableInTouchMode = true
    assertTrue(activity.pages[1].requestFocus())
    swipe(activity, -pager.width / 2f, 0f)
    runFrames(activity)
    assertFalse(activity.pages[1].hasFocus())
    pager.removePageAt(2)
    runFrames(activity)
    // 1 from settling at start, 2 after the swipe, then 1 again once removing the shown page 2
    // moves the selection back.
    assertEquals(listOf(1, 2, 1).map { PageSelectedEvent(pager.id, it) },
        activity.events.filterIsInstance<PageSelectedEvent>())
  }

  @Test
  fun aNewPageKeyIsReportedOnceAndReappliesTheSettledPage() {
    val activity = start()
    val pager = activity.pager
    pager.dispatchPageKeyChanged("a")
    pager.dispatchPageKeyChanged("a")
    // The repeated key adds no second event.
    assertEquals(listOf(PageKeyEvent(pager.id, "a")), activity.events.filterIsInstance<PageKeyEvent>())

    // A new key while a swipe still flies past the middle toward page 2 brings the pager back to
    // the settled page 1; frames now run only when the clock moves.
    ShadowChoreographer.setPaused(true)
    swipe(activity, -pager.width * 0.45f, 0f)
    // Three paused frames leave the swipe still moving when the key changes.
    runFrames(activity, 3)
    pager.dispatchPageKeyChanged("b")
    runFrames(activity)
    ShadowChoreographer.setPaused(false)
    assertSame(activity.pages[1], activity.shownPage())
  }

  @Test
  fun dragsAlongThePagingAxisAreReportedUnlessANestedChildCanStillScroll() {
    val scroller = HorizontalScrollView(RuntimeEnvironment.getApplication()).apply {
      id = View.generateViewId()
      addView(View(context).apply { minimumWidth = 2000 })
    }
    // Order becomes pages[0], scroller, pages[1], pages[2], so initial page 1 shows the scroller.
    val activity = start { pager.addView(scroller, 1) }
    val pager = activity.pager
    fun gestures() = activity.events.filterIsInstance<String>()

    // A vertical drag on a horizontal pager reports no gesture.
    swipe(activity, 0f, -pager.height / 2f)
    runFrames(activity)
    swipe(activity, -pager.width / 2f, 0f)
    runFrames(activity)
    // The inner scroller took the horizontal drag, so the pager reported nothing.
    assertTrue(scroller.scrollX > 0)
    assertEquals(emptyList<String>(), gestures())

    // At its end the scroller can't scroll further, so the pager takes the drag and moves to index
    // 2, which holds pages[1].
    scroller.scrollTo(2000, 0)
    swipe(activity, -pager.width / 2f, 0f)
    runFrames(activity)
    assertSame(activity.pages[1], activity.shownPage())
    // A drag that a parent cancels ends too.
    swipe(activity, -pager.width / 2f, 0f, MotionEvent.ACTION_CANCEL)
    runFrames(activity)
    // One start and end for the lifted drag, another for the cancelled one.
    assertEquals(
        listOf("gesture started", "gesture ended", "gesture started", "gesture ended"), gestures())
  }

  @Test
  fun scrollCapabilityFollowsPageCountOrientationAndDirection() {
    // From page 0 the pager can only move forward.
    val pager = start { pager.setInitialPage(0) }.pager
    assertTrue(pager.canScrollHorizontally(1))
    assertFalse(pager.canScrollHorizontally(-1))
    assertFalse(pager.canScrollVertically(1))
    pager.setLayoutDirection("rtl")
    // RTL reverses which horizontal direction leads forward.
    assertFalse(pager.canScrollHorizontally(1))
    assertTrue(pager.canScrollHorizontally(-1))
    pager.setOrientation("vertical")
    assertTrue(pager.canScrollVertically(1))
    // Vertical orientation removes horizontal scrolling.
    assertFalse(pager.canScrollHorizontally(-1))
    pager.setScrollEnabled(false)
    assertFalse(pager.canScrollVertically(1))
  }

  @Test
  fun composeViewIsMadeOnceSizedToThePagerAndDisposedWithTheActivity() {
    val activity = start()
    val pager = activity.pager
    val composeView = pager.getChildAt(0) as ComposeView
    // Pages are not direct children; a single ComposeView fills the pager.
    assertEquals(1, pager.childCount)
    assertEquals(listOf(pager.width, pager.height), listOf(composeView.width, composeView.height))
    val owner = composeView.findViewTreeLifecycleOwner() as PagerLifecycleOwner

    activity.root.removeView(pager)
    // Detaching drops the owner to CREATED without destroying it.
    assertEquals(Lifecycle.State.CREATED, owner.lifecycle.currentState)
    activity.root.addView(pager)
    runFrames(activity)
    assertEquals(Lifecycle.State.RESUMED, owner.lifecycle.currentState)
    // Reattaching reuses the same ComposeView and keeps the page that was shown.
    assertSame(composeView, pager.getChildAt(0))
    assertSame(activity.pages[1], activity.shownPage())

    controller.pause().stop().destroy()
    // Drains what Compose's shared main dispatcher posted, so later tests in this sandbox run theirs.
    runFrames(activity, 1)
    // Destroying the activity destroys the owner and disposes the composition.
    assertTrue(owner.isDestroyed)
    assertFalse(composeView.hasComposition)
  }
}
