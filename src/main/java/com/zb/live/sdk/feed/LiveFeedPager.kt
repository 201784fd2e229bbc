/*
 * Shows a vertical feed of live rooms, one room per page, using three recycled PagerSlot views for
 * the page above, the current page and the page below. Each slot either runs its video stream or
 * shows a blank or mask. Vertical touch drags change pageOffset, which moves all three slots
 * together. finishDrag then animates to the next page, the previous page or back to the same page.
 * When that animation ends the slots array is rotated, so only one slot has to be rebound.
 * updateSlots is the one place that recomputes slot visibility, masks and stream state from the
 * host's readiness callbacks, and it runs after every change to the index, the rooms, the loading
 * state or a setting.
 */
package com.zb.live.sdk.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import livecore.AnimationGate
import livecore.CoverStyle
import feed.FeedAnalytics
import model.LiveRoom
import livecore.MaskPolicy
import livecore.PagerSlot
import livecore.PreviewPolicy
import kotlin.math.abs

class LiveFeedPager(
  context: Context,
  attrs: AttributeSet?
) : FrameLayout(context, attrs) {
  /**
   * onProgress reports the page index, the pixel offset, the page height and a phase of "drag",
   * "settle" or "idle". It is sent only once pageHeight is positive.
   */
  interface Listener {
    fun onPageSelected(index: Int, room: LiveRoom)
    fun onPreload(room: LiveRoom, direction: Int)
    fun onTap(room: LiveRoom)
    fun onProgress(position: Int, offset: Float, height: Int, phase: String)
    fun onDraggingChanged(dragging: Boolean)
    fun onPullRefresh()
  }

  /**
   * Index 0 is always the page above, 1 the current page and 2 the page below. shiftToNext and
   * shiftToPrevious reorder this array instead of moving content, so any slot object can end up at
   * any index.
   */
  private val slots = arrayOf(
    PagerSlot(context),
    PagerSlot(context),
    PagerSlot(context)
  )
  // 每个 slot 独立记录渲染策略，drag_active 不清理 current TextureView。
  private val slotStates = intArrayOf(-1, -1, -1)
  /**
   * Replaced as a whole list on every change and never edited in place.
   */
  private var rooms: List<LiveRoom> = emptyList()
  /**
   * Kept within 0..rooms.lastIndex, and 0 when rooms is empty.
   */
  private var currentIndex: Int = 0
  private var pageHeight = 0
  /**
   * Pixel shift applied to all three slots. A negative value means the content was pulled up
   * toward the next room. clampOffset keeps it within -pageHeight..pageHeight.
   */
  private var pageOffset = 0f
  /**
   * Downward movement collected while on the first page. It is capped at 128, and finishDrag
   * triggers a refresh at 64 or more.
   */
  private var pullDistance = 0f
  private var touchDownX = 0f
  private var touchDownY = 0f
  /**
   * onTouchEvent uses the change since the previous event, taken from this value, but judges the
   * touch slop by the total movement from touchDownY.
   */
  private var lastTouchY = 0f
  private var dragging = false
  /**
   * 1 when the finger moves up (toward the next room), -1 when it moves down, 0 before any
   * movement.
   */
  private var dragDirection = 0
  /**
   * Limits onPreload to one call per gesture. It is reset on ACTION_DOWN, in finishDrag, in jumpTo
   * and in setRooms.
   */
  private var preloadPending = false
  private var animator: ValueAnimator? = null
  /**
   * Works with the animator identity check in animateTo so that only the latest animation that was
   * not canceled runs its end action.
   */
  private val animationGate = AnimationGate()
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

  var listener: Listener? = null
  var scrollEnabled = true
  var pullRefreshEnabled = true
  /**
   * Callbacks keyed by roomId. For neighborVideoReady and centerStreamReady only a true result
   * counts as ready. For ticketVideoMaskState and roomLiveAccessState true marks a pending request;
   * false and null do not.
   */
  var neighborVideoReady: ((String) -> Boolean)? = null
  var centerStreamReady: ((String) -> Boolean)? = null
  var ticketVideoMaskState: ((String) -> Boolean?)? = null
  var roomLiveAccessState: ((String) -> Boolean?)? = null
  /**
   * A null callback is treated as true, meaning the guard is required.
   */
  var appLiveAccessGuardRequired: (() -> Boolean)? = null
  /**
   * Passed to PagerSlot.bind. updateSlots does not rebind, so a new style reaches a slot the next
   * time that slot is bound.
   */
  var coverWaitStyle: CoverStyle = CoverStyle.BLANK_LOADING
    set(style) {
      if (field == style) {
        return
      }
      field = style
      updateSlots()
    }
  var keepCoversVisible = false
    set(value) {
      if (field == value) {
        return
      }
      field = value
      FeedAnalytics.setKeepCovers(value)
      updateSlots()
    }

  /**
   * Together with loadingRequestId, identifies the entitlement loading shown on the center slot.
   * updateSlots clears both once the center room changes.
   */
  private var loadingRoomId = ""
  private var loadingRequestId = ""

  init {
    // Slots translated above and below the pager are clipped to its bounds, so only the visible
    // page area is drawn.
    clipChildren = true
    slots.forEach { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
  }

  /**
   * Resets every piece of gesture, animation and loading state before rebinding. The index is
   * clamped, so asking for 5 with three rooms selects index 2.
   */
  fun setRooms(rooms: List<LiveRoom>, currentIndex: Int) {
    cancelAnimation()
    this.rooms = rooms
    loadingRoomId = ""
    loadingRequestId = ""
    this.currentIndex = if (rooms.isEmpty()) 0 else currentIndex.coerceIn(0, rooms.lastIndex)
    pageOffset = 0f
    pullDistance = 0f
    dragging = false
    dragDirection = 0
    preloadPending = false
    reloadSlots()
    updateSlots()
    notifyIdle()
    requestLayout()
  }

  /**
   * Appended rooms can only change which room belongs below the current page, so only slot 2 is
   * rebound.
   */
  fun appendRooms(added: List<LiveRoom>) {
    if (added.isEmpty()) {
      return
    }
    rooms = rooms + added
    bindSlot(2, currentIndex + 1)
    updateSlots()
  }

  /**
   * Animates only for a step of exactly one page. Any other step goes through jumpTo and fires
   * onPageSelected at once. The animated path fires it from the end action.
   */
  fun setCurrentIndex(index: Int, animated: Boolean) {
    if (rooms.isEmpty()) {
      return
    }
    val target = index.coerceIn(0, rooms.lastIndex)
    if (target == currentIndex) {
      return
    }
    cancelAnimation()
    val delta = target - currentIndex
    if (animated && abs(delta) == 1) {
      val forward = delta > 0
      // Moving to -pageHeight slides the slot below into the center before the slots are rotated.
      animateTo(if (forward) -pageHeight.toFloat() else pageHeight.toFloat(), "settle") {
        if (forward) shiftToNext() else shiftToPrevious()
        pageOffset = 0f
        layoutSlots()
        updateSlots()
        rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
        notifyIdle()
      }
      return
    }
    jumpTo(target)
    rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
  }

  /**
   * Accepted only for the current center room. A loading=false call clears the state only when
   * both ids match, so the late completion of request "a" cannot clear a newer request "b" for the
   * same room.
   */
  fun setRoomLoading(roomId: String, requestId: String, loading: Boolean) {
    if (roomId.isBlank() || requestId.isBlank() || getRoomAt(1)?.roomId != roomId) {
      return
    }
    if (loading) {
      loadingRoomId = roomId
      loadingRequestId = requestId
    } else {
      if (loadingRoomId != roomId || loadingRequestId != requestId) {
        return
      }
      loadingRoomId = ""
      loadingRequestId = ""
    }
    updateSlots()
  }

  /**
   * position is the slot array index (0 above, 1 center, 2 below). Any other value gives null.
   */
  fun getSlotTexture(position: Int): TextureView? {
    return slots.getOrNull(position)?.getTexture()
  }

  fun refresh() {
    updateSlots()
  }

  /**
   * Clears any drag or pull in progress and snaps the offset to zero without an animation.
   */
  fun jumpTo(index: Int) {
    if (rooms.isEmpty()) {
      return
    }
    cancelAnimation()
    val target = index.coerceIn(0, rooms.lastIndex)
    pageOffset = 0f
    pullDistance = 0f
    dragging = false
    dragDirection = 0
    preloadPending = false
    // 相差一格时轮换槽位，其余情况重绑全部槽位。
    when (target - currentIndex) {
      1 -> shiftToNext()
      -1 -> shiftToPrevious()
      else -> {
        currentIndex = target
        reloadSlots()
      }
    }
    updateSlots()
    layoutSlots()
    notifyIdle()
  }

  /**
   * Ignored unless the room already at index has the same roomId. All slots are rebound because
   * any of them may show that index.
   */
  fun updateRoom(index: Int, room: LiveRoom) {
    if (index !in rooms.indices || rooms[index].roomId != room.roomId) {
      return
    }
    val updated = rooms.toMutableList()
    updated[index] = room
    rooms = updated
    reloadSlots()
    updateSlots()
  }

  /**
   * Matches on the roomId the slot was bound with. Returns null when no slot holds that room.
   */
  fun getTextureForRoom(roomId: String): TextureView? {
    return slots.firstOrNull { it.roomId == roomId }?.getTexture()
  }

  /**
   * Takes over the gesture from child views only after vertical movement passes touchSlop and is
   * more than 1.1 times the horizontal movement. For example, dy 30 against dx 25 exceeds 27.5 and
   * is intercepted. Once this returns true, later events go to onTouchEvent.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    if (!scrollEnabled || (!hasMultipleRooms() && !canPullRefresh())) {
      return false
    }
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A touch during a settle finishes it at once, so its end action still runs.
        animator?.end()
        touchDownX = ev.x
        touchDownY = ev.y
        lastTouchY = ev.y
        dragging = false
        dragDirection = 0
        preloadPending = false
        pullDistance = 0f
      }
      MotionEvent.ACTION_MOVE -> {
        val dy = ev.y - touchDownY
        val dx = ev.x - touchDownX
        if (!dragging && abs(dy) > touchSlop && abs(dy) > abs(dx) * 1.1f) {
          dragging = true
          updateSlots()
          listener?.onDraggingChanged(true)
          return true
        }
      }
    }
    return dragging
  }

  /**
   * Handles gestures that no child consumed and gestures taken over by onInterceptTouchEvent. Both
   * paths share the same state fields.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!scrollEnabled || (!hasMultipleRooms() && !canPullRefresh())) {
      return false
    }
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        animator?.end()
        touchDownX = event.x
        touchDownY = event.y
        lastTouchY = event.y
        dragging = false
        dragDirection = 0
        preloadPending = false
        pullDistance = 0f
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        // A change since the last event, not since ACTION_DOWN, so pageOffset adds up step by
        // step.
        val dy = event.y - lastTouchY
        lastTouchY = event.y
        if (!dragging) {
          // Unlike the intercept path, there is no check against horizontal movement here.
          if (abs(event.y - touchDownY) > touchSlop) {
            dragging = true
            updateSlots()
            listener?.onDraggingChanged(true)
          } else {
            return true
          }
        }
        if (dy == 0f) {
          return true
        }
        // With a single room on the first page, upward movement is ignored, so the page cannot
        // move.
        if (!hasMultipleRooms() && canPullRefresh() && dy < 0f) {
          return true
        }
        // On the first page, once the page is back in place, downward movement feeds pullDistance
        // instead of pageOffset. Three moves of 50 give 128, not 150.
        if (canPullRefresh() && dy > 0f && pageOffset >= 0f) {
          pullDistance = (pullDistance + dy).coerceAtMost(128f)
          return true
        }
        // Any movement that reaches this point discards the pull gathered so far, for example an
        // upward move on the first page when there are several rooms.
        pullDistance = 0f
        if (dy < 0f) {
          dragDirection = 1
        } else if (dy > 0f) {
          dragDirection = -1
        }
        pageOffset = clampOffset(pageOffset + dy)
        layoutSlots()
        if (hasMultipleRooms()) {
          requestPreload()
        }
        return true
      }
      // A tap is reported only on ACTION_UP when both the horizontal and the vertical movement
      // stayed below touchSlop. ACTION_CANCEL never taps.
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        if (dragging) {
          finishDrag()
        } else {
          val totalY = abs(event.y - touchDownY)
          val totalX = abs(event.x - touchDownX)
          if (
            event.actionMasked == MotionEvent.ACTION_UP &&
              totalY < touchSlop &&
              totalX < touchSlop
          ) {
            rooms.getOrNull(currentIndex)?.let { listener?.onTap(it) }
          }
        }
        return true
      }
    }
    return false
  }

  /**
   * The first positive height binds and refreshes the slots. Later size changes only reposition
   * them.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    val initialHeight = pageHeight <= 0
    pageHeight = h
    if (initialHeight && h > 0) {
      reloadSlots()
      updateSlots()
    }
    layoutSlots()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Fallback for when a layout pass arrives before onSizeChanged has set a height.
    if (pageHeight <= 0) {
      pageHeight = height
    }
    layoutSlots()
  }

  /**
   * A pull of 64 or more on the first page wins over paging and ends the drag at once, without an
   * animation.
   */
  private fun finishDrag() {
    preloadPending = false
    if (canPullRefresh() && pullDistance >= 64f) {
      pullDistance = 0f
      listener?.onPullRefresh()
      dragging = false
      updateSlots()
      listener?.onDraggingChanged(false)
      notifyIdle()
      return
    }
    pullDistance = 0f
    // With a height of 2000 the threshold is 300. An offset of -350 when not on the last room
    // moves to the next room; -200 snaps back.
    val threshold = pageHeight * 0.15f
    when {
      pageOffset <= -threshold && currentIndex < rooms.lastIndex -> {
        animateTo(-pageHeight.toFloat(), "settle") {
          dragging = false
          listener?.onDraggingChanged(false)
          shiftToNext()
          pageOffset = 0f
          layoutSlots()
          updateSlots()
          rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
          notifyIdle()
        }
      }
      pageOffset >= threshold && currentIndex > 0 -> {
        animateTo(pageHeight.toFloat(), "settle") {
          dragging = false
          listener?.onDraggingChanged(false)
          shiftToPrevious()
          pageOffset = 0f
          layoutSlots()
          updateSlots()
          rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
          notifyIdle()
        }
      }
      else -> {
        animateTo(0f, "settle") {
          dragging = false
          listener?.onDraggingChanged(false)
          pageOffset = 0f
          layoutSlots()
          updateSlots()
          rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
          notifyIdle()
        }
      }
    }
  }

  /**
   * The target is the room one step in the drag direction. At either end there is none, and
   * preloadPending stays false.
   */
  private fun requestPreload() {
    if (preloadPending) {
      return
    }
    val dir = dragDirection
    if (dir != 0) {
      val target = rooms.getOrNull(currentIndex + dir)
      if (target != null) {
        preloadPending = true
        listener?.onPreload(target, dragDirection)
      }
    }
  }

  private fun layoutSlots() {
    val height = pageHeight
    // Before a height is known, slots cannot be placed off-screen, so only the center slot is
    // shown.
    if (height <= 0) {
      slots.forEachIndexed { index, slot ->
        slot.visibility = if (index == 1) View.VISIBLE else View.GONE
      }
      return
    }
    // For example, with height 2000 and offset -500 the slots sit at -2500, -500 and 1500.
    slots[0].translationY = -height.toFloat() + pageOffset
    slots[1].translationY = pageOffset
    slots[2].translationY = height.toFloat() + pageOffset
    // Progress is reported here only while dragging. A running animation reports its own phase
    // each frame, and idle positions go through notifyIdle.
    if (dragging && animator == null) {
      notifyProgress("drag")
    }
  }

  /**
   * With three rooms at index 0 the range is -pageHeight..0, so the page can move only toward the
   * next room. With one room the range is 0..0.
   */
  private fun clampOffset(raw: Float): Float {
    return raw.coerceIn(
      if (hasMultipleRooms() && currentIndex < rooms.lastIndex) -pageHeight.toFloat() else 0f,
      if (hasMultipleRooms() && currentIndex > 0) pageHeight.toFloat() else 0f
    )
  }

  /**
   * The old top slot is moved to the bottom and rebound to oldCurrent + 2, which is the new
   * currentIndex + 1. Both neighbors stop streaming and are marked blank until updateSlots runs
   * again.
   */
  private fun shiftToNext() {
    val oldCurrent = currentIndex
    currentIndex += 1
    val previous = slots[0]
    slots[0] = slots[1]
    slots[1] = slots[2]
    slots[2] = previous
    val previousState = slotStates[0]
    slotStates[0] = slotStates[1]
    slotStates[1] = slotStates[2]
    slotStates[2] = previousState
    bindSlot(2, oldCurrent + 2)
    slots[0].setStreamActive(false)
    slotStates[0] = PAGER_SLOT_STATE_BLANK
    slots[2].setStreamActive(false)
    slotStates[2] = PAGER_SLOT_STATE_BLANK
    updateCenterCover()
  }

  /**
   * Mirror of shiftToNext: the old bottom slot moves to the top and is rebound to oldCurrent - 2,
   * which is the new currentIndex - 1.
   */
  private fun shiftToPrevious() {
    val oldCurrent = currentIndex
    currentIndex -= 1
    val previous = slots[2]
    slots[2] = slots[1]
    slots[1] = slots[0]
    slots[0] = previous
    val previousState = slotStates[2]
    slotStates[2] = slotStates[1]
    slotStates[1] = slotStates[0]
    slotStates[0] = previousState
    bindSlot(0, oldCurrent - 2)
    slots[2].setStreamActive(false)
    slotStates[2] = PAGER_SLOT_STATE_BLANK
    slots[0].setStreamActive(false)
    slotStates[0] = PAGER_SLOT_STATE_BLANK
    updateCenterCover()
  }

  /**
   * Indices outside rooms bind null, so slots at either end of the list get no room.
   */
  private fun reloadSlots() {
    bindSlot(0, currentIndex - 1)
    bindSlot(1, currentIndex)
    bindSlot(2, currentIndex + 1)
  }

  private fun bindSlot(position: Int, roomIndex: Int) {
    slots[position].bind(rooms.getOrNull(roomIndex), coverWaitStyle)
  }

  /**
   * Keeps the center stream running only when centerStreamReady reports true. A missing callback
   * counts as not ready.
   */
  private fun updateCenterCover() {
    val currentRoomId = rooms.getOrNull(currentIndex)?.roomId ?: return
    // 中间流未就绪时先关闭中间槽位的视频。
    if (centerStreamReady?.invoke(currentRoomId) == true) {
      return
    }
    slots[1].setStreamActive(false)
    slotStates[1] = PAGER_SLOT_STATE_BLANK
  }

  /**
   * The checks run in a fixed order for each slot: no room, no video, access masks, the neighbor
   * rule during a drag, then the video-or-blank choice. The first check that applies ends the work
   * for that slot.
   */
  private fun updateSlots() {
    val centerRoom = getRoomAt(1)
    if (centerRoom?.roomId != loadingRoomId) {
      loadingRoomId = ""
      loadingRequestId = ""
    }
    val centerReady = centerRoom != null && centerStreamReady?.invoke(centerRoom.roomId) == true
    // Neighbors are held to their own readiness during a drag only when the center stream is
    // ready.
    val dragActive = centerReady && dragging
    slots.forEachIndexed { position, slot ->
      val room = getRoomAt(position)
      slot.entitlementLoading = position == 1 && room != null && room.roomId == loadingRoomId
      if (room == null) {
        // INVISIBLE rather than GONE, so the slot keeps its layout while empty.
        slot.visibility = View.INVISIBLE
      } else {
        slot.visibility = View.VISIBLE
        if (!room.hasVideo) {
          slotStates[position] = PAGER_SLOT_STATE_BLANK
          slot.release()
          slot.setStreamActive(false)
          return@forEachIndexed
        }
        val isCenter = position == 1
        // Both policies get isCenter and a pending flag that is set when a callback returns true.
        val ticketMaskPending = ticketVideoMaskState?.invoke(room.roomId) == true
        val ticketAllowsVideo = MaskPolicy.allow(
          room.accessType,
          isCenterSlot = isCenter,
          maskRequestPending = ticketMaskPending
        )
        val guardRequired = appLiveAccessGuardRequired?.invoke() ?: true
        val appAccessPending = roomLiveAccessState?.invoke(room.roomId) == true
        val appAllowsVideo = PreviewPolicy.allow(guardRequired, isCenter, appAccessPending)
        if (!ticketAllowsVideo || !appAllowsVideo) {
          // Logged only on the change into the blank state, so repeated refreshes do not log
          // again.
          if (slotStates[position] != PAGER_SLOT_STATE_BLANK) {
            slotStates[position] = PAGER_SLOT_STATE_BLANK
            FeedAnalytics.logSlotState(
              position,
              room.roomId,
              false,
              when {
                !appAllowsVideo && isCenter -> "app_access_pending"
                !appAllowsVideo -> "app_access_drag_guard"
                isCenter -> "ticket_mask_pending"
                else -> "ticket_drag_guard"
              }
            )
          }
          // The mask is active when the slot's own video is ready: centerReady for the center,
          // neighborVideoReady for a neighbor.
          slot.setMask(
            active = if (isCenter) centerReady else neighborVideoReady?.invoke(room.roomId) == true,
            appAccessDenied = !appAllowsVideo
          )
          return@forEachIndexed
        }
        // During a drag with the center ready, a neighbor whose video is not ready is kept blank
        // and does not stream.
        if (dragActive && !isCenter && neighborVideoReady?.invoke(room.roomId) != true) {
          if (slotStates[position] != PAGER_SLOT_STATE_BLANK) {
            slotStates[position] = PAGER_SLOT_STATE_BLANK
            FeedAnalytics.logSlotState(position, room.roomId, false, "drag_blank_neighbor")
          }
          slot.setStreamActive(false)
          return@forEachIndexed
        }
        if (dragActive && !isCenter) {
          FeedAnalytics.logSlotState(position, room.roomId, true, "drag_neighbor_ready")
        }
        // The center shows video only when its stream is ready. A neighbor shows video only when
        // neighborVideoReady returns true.
        val newState = when {
          isCenter && centerReady -> PAGER_SLOT_STATE_VIDEO
          isCenter -> PAGER_SLOT_STATE_BLANK
          neighborVideoReady?.invoke(room.roomId) == true -> PAGER_SLOT_STATE_VIDEO
          else -> PAGER_SLOT_STATE_BLANK
        }
        val active = newState == PAGER_SLOT_STATE_VIDEO
        // slotStates starts at -1, so the first pass logs every slot. After that, only changes are
        // logged.
        if (slotStates[position] != newState) {
          slotStates[position] = newState
          val reason = when {
            isCenter && !active -> "center_wait_blank_loading"
            isCenter -> "center"
            active -> "neighbor_ready"
            else -> "cover"
          }
          FeedAnalytics.logSlotState(position, room.roomId, active, reason)
        }
        slot.setStreamActive(active)
      }
    }
  }

  /**
   * Maps a slot position to a room relative to currentIndex. Returns null past either end of the
   * list.
   */
  private fun getRoomAt(position: Int): LiveRoom? {
    return when (position) {
      0 -> rooms.getOrNull(currentIndex - 1)
      1 -> rooms.getOrNull(currentIndex)
      2 -> rooms.getOrNull(currentIndex + 1)
      else -> null
    }
  }

  private fun hasMultipleRooms(): Boolean = rooms.size > 1

  /**
   * Allowed only on the first page, and only while scrolling is enabled.
   */
  private fun canPullRefresh(): Boolean {
    return pullRefreshEnabled && currentIndex == 0 && scrollEnabled
  }

  /**
   * Runs for 220 ms from the current offset to target. Any running animation is canceled first, so
   * only one animation is active at a time.
   */
  private fun animateTo(target: Float, phase: String, endAction: () -> Unit) {
    cancelAnimation()
    val token = animationGate.issue()
    val animator = ValueAnimator.ofFloat(pageOffset, target).setDuration(220)
    animator.addUpdateListener {
      pageOffset = it.animatedValue as Float
      layoutSlots()
      notifyProgress(phase)
    }
    animator.addListener(object : AnimatorListenerAdapter() {
      var canceled = false

      override fun onAnimationCancel(animation: Animator) {
        canceled = true
      }

      override fun onAnimationEnd(animation: Animator) {
        // onAnimationEnd is also called for canceled animations. The end action runs only when the
        // gate accepts the token and the canceled flag, and this animator is still the active one.
        if (animationGate.isCurrent(token, canceled) && this@LiveFeedPager.animator === animation) {
          this@LiveFeedPager.animator = null
          endAction()
        }
      }
    })
    this.animator = animator
    animator.start()
  }

  /**
   * The gate is invalidated before cancel() and the field is cleared after it, so a superseded
   * animation's end callback cannot run its end action.
   */
  private fun cancelAnimation() {
    animationGate.invalidate()
    animator?.cancel()
    animator = null
  }

  private fun notifyProgress(phase: String) {
    val height = pageHeight
    if (height > 0) {
      listener?.onProgress(currentIndex, pageOffset, height, phase)
    }
  }

  /**
   * Reports a settled offset of 0 for the current page, whatever pageOffset holds.
   */
  private fun notifyIdle() {
    val height = pageHeight
    if (height > 0) {
      listener?.onProgress(currentIndex, 0f, height, "idle")
    }
  }

  /**
   * Clears the loading state no matter which room or request set it.
   */
  fun resetLoading() {
    loadingRoomId = ""
    loadingRequestId = ""
    updateSlots()
  }

  fun currentPosition(): Int = currentIndex

  fun currentOffset(): Float = pageOffset

  companion object {
    /**
     * These values only mark whether a slot was last set to video, so that FeedAnalytics can log
     * transitions.
     */
    private const val PAGER_SLOT_STATE_BLANK = 0
    private const val PAGER_SLOT_STATE_VIDEO = 1
  }
}
