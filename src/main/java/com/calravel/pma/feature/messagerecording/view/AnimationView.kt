package com.calravel.pma.feature.messagerecording.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.calravel.R

/**
 * Draws a filled circle centred in the view whose radius pulses while animate is true and the view
 * is shown.
 */
class AnimationView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), ValueAnimator.AnimatorUpdateListener {

  private val backgroundPaint: Paint
  internal var animator: ValueAnimator
  internal var radius: Int = 0

  var animate = false
    set(animate) {
      field = animate
      updateAnimation(isShown)
    }

  init {
    // The attributes are read from R.styleable.AudioRecordingAnimationView by their indices.
    val a = context.theme.obtainStyledAttributes(attrs, R.styleable.AudioRecordingAnimationView, 0, 0)
    try {
      backgroundPaint = createPaint(a.getColor(R.styleable.AudioRecordingAnimationView_recordingCircleColor, Color.parseColor("#77ff3300")))
      // Radii are half the dimensions, so a 40px start dimension and 100px end dimension pulse
      // between 20 and 50.
      animator = createAnimator(
        a.getDimensionPixelOffset(R.styleable.AudioRecordingAnimationView_recordingCircleMinSize, 0) / 2,
        a.getDimensionPixelOffset(R.styleable.AudioRecordingAnimationView_recordingCircleMaxSize, 0) / 2
      )
    } finally {
      a.recycle()
    }
    // A layout draws itself only when told to, with or without a background.
    setWillNotDraw(false)
  }

  override fun onAnimationUpdate(animation: ValueAnimator) {
    val newRadius = animation.animatedValue as Int
    // Skips invalidation when the integer radius has not changed between frames.
    if (radius == newRadius) {
      return
    }
    radius = newRadius
    invalidate()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    // The change may be an ancestor's, so whether this view is shown is asked of the whole tree.
    updateAnimation(isShown)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stopped while off the window; attaching again reports the visibility, which starts it anew.
    updateAnimation(false)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawCircle((width shr 1).toFloat(), (height shr 1).toFloat(), radius.toFloat(), backgroundPaint)
  }

  private fun updateAnimation(viewIsVisible: Boolean) {
    if (animate && viewIsVisible) {
      // A stop still waiting for the next repeat is called off.
      animator.removeAllListeners()
      if (!animator.isStarted) {
        animator.start()
        // Adding the update listener only when starting avoids registering it twice on one run.
        animator.addUpdateListener(this)
      }
    } else if (animator.isStarted) {
      // While visible, stopping waits for the next repeat so the circle does not vanish mid-pulse.
      if (viewIsVisible) {
        // Let the current pulse finish, then stop at the next repeat
        animator.addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animator: Animator) {}

          override fun onAnimationEnd(animator: Animator) {}

          override fun onAnimationCancel(animator: Animator) {
            radius = 0
            invalidate()
            // Clears both listener kinds so a later start begins with none attached, including
            // this one-shot listener.
            this@AnimationView.animator.removeAllUpdateListeners()
            this@AnimationView.animator.removeAllListeners()
          }

          override fun onAnimationRepeat(animator: Animator) {
            animator.cancel()
          }
        })
      } else {
        // When hidden the pulse stops at once and the radius resets to zero.
        animator.cancel()
        radius = 0
        invalidate()
      }
    }
  }

  private companion object {

    private const val PERIOD_MS = 1000L

    @SuppressLint("ObjectAnimatorBinding")
    fun createAnimator(startRadius: Int, endRadius: Int): ValueAnimator {
      // Start to end and back to start, so each one-second period is one full pulse.
      return ValueAnimator.ofInt(startRadius, endRadius, startRadius).setDuration(PERIOD_MS).apply {
        // Repeats until cancelled.
        repeatCount = -1
      }
    }

    fun createPaint(color: Int): Paint {
      return Paint().apply {
        this.color = color
      }
    }
  }
}
