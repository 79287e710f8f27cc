package com.zalrino.doc2mp3.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.zalrino.doc2mp3.R
import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random

/**
 * A subtle, calm audio-wave: a fixed row of vertical bars whose heights vary so
 * it reads as "sound", not a loading bar. The silhouette is seeded, so it is
 * deterministic, and pinned to a centre line. When [isAnimating] it
 * breathes; [played] in 0..1 acts as a progress fill (bars light up to there);
 * set [played] to -1 for the plain ambient look.
 */
class WaveView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var heights = FloatArray(0) // 0..1 per bar — a pleasing, varied silhouette
    private var phase = 0f

    var bars = 32
        set(v) { field = v; build(); invalidate() }

    var played = -1f
        set(v) { field = v; invalidate() }

    var isAnimating: Boolean = false
        set(v) {
            // Repeats are ignored so a second true doesn't start another animator.
            if (field == v) return
            field = v
            if (v) start() else { anim?.cancel(); anim = null; phase = 0f; invalidate() }
        }

    private var anim: ValueAnimator? = null

    private var seed = 7

    init {
        val a = ctx.obtainStyledAttributes(attrs, R.styleable.WaveView)
        paint.color = a.getColor(R.styleable.WaveView_waveColor, 0xFF3F3DBA.toInt())
        bars = a.getInt(R.styleable.WaveView_waveBars, 32)
        seed = a.getInt(R.styleable.WaveView_waveSeed, 7)
        a.recycle()
        // Rebuilds after seed is read, because assigning bars above built with the earlier seed.
        build()
    }

    fun setColor(c: Int) { paint.color = c; invalidate() }

    /** A natural "voice" silhouette: a sine envelope (so bars gently swell and
     *  fall) × seeded per-bar variation. Reads as sound, not a fader. */
    private fun build() {
        val rng = Random(seed)
        // With env in (0, 1] and jitter in [0.45, 1), each height lands above 0.18 and at most 1.
        heights = FloatArray(bars) { i ->
            val env = kotlin.math.sin((i + 0.5) * PI / bars).toFloat() // swell shape
            val jitter = 0.45f + rng.nextFloat() * 0.55f                // per-bar variety
            (0.18f + 0.82f * env * jitter).coerceIn(0.12f, 1f)
        }
    }

    private fun start() {
        val a = ValueAnimator.ofFloat(0f, (2 * PI).toFloat()).apply {
            duration = 1400
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
        }
        a.start()
        anim = a
    }

    /**
     * Cancelled on detach so the animator stops invalidating the view. onAttachedToWindow restarts
     * it while animating is still true.
     */
    override fun onDetachedFromWindow() { anim?.cancel(); anim = null; super.onDetachedFromWindow() }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (isAnimating && anim == null) start() }

    override fun onDraw(c: Canvas) {
        val n = heights.size
        if (n == 0 || width == 0) return
        val pl = paddingLeft; val pr = paddingRight; val pt = paddingTop; val pb = paddingBottom
        val w = (width - pl - pr).toFloat()
        val h = (height - pt - pb).toFloat()
        val step = w / n
        val barW = max(2f, step * 0.55f)
        paint.strokeWidth = barW
        val cy = pt + h / 2f
        val baseAlpha = paint.alpha
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (i in 0 until n) {
            var bh = heights[i]
            if (isAnimating) {
                // staggered "wave" motion: each bar pulses on its own offset
                val pulse = 0.55f + 0.45f * kotlin.math.abs(kotlin.math.sin(phase + i * 0.55f).toFloat())
                bh = (bh * pulse).coerceAtLeast(0.12f)
            }
            // Round caps add barW / 2 past each end, so h − barW keeps the caps inside the view. A
            // bar is never shorter than a dot.
            val half = max(barW / 2f, (h - barW) * bh / 2f)
            // Only the position mirrors. The lit test uses i, so under RTL progress fills from the
            // right.
            val slot = if (rtl) n - 1 - i else i // mirror leading edge under RTL
            val x = pl + slot * step + step / 2f
            if (played >= 0f) {
                // A bar is lit when its centre is at or before played, so 32 bars at 0.5 light
                // bars 0–15.
                val lit = (i + 0.5f) / n <= played
                paint.alpha = if (lit) baseAlpha else (baseAlpha * 0.35f).toInt()
            }
            c.drawLine(x, cy - half, x, cy + half, paint)
        }
        // Restores alpha, because baseAlpha is read from paint on the next draw.
        paint.alpha = baseAlpha
    }
}
