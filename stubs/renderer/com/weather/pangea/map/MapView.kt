// Stand-in for the map renderer: a plain view that draws nothing and reports taps and size changes.
package com.weather.pangea.map

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.weather.pangea.core.Point
import kotlin.math.hypot

/** The view a viewport renders into, built with the options its viewport takes up. */
class MapView(context: Context, internal val options: MapViewportOptions) : View(context) {
    internal var onTap: ((Point) -> Unit)? = null
    internal var onResize: (() -> Unit)? = null
    private var down: Point? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = Point(event.x.toDouble(), event.y.toDouble())
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = point
            MotionEvent.ACTION_UP -> down?.let {
                down = null
                if (hypot(point.x - it.x, point.y - it.y) <= ViewConfiguration.get(context).scaledTouchSlop) onTap?.invoke(point)
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onResize?.invoke()
    }
}
