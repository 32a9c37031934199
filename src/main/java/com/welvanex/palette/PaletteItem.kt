/*
 * Draws one selectable colour circle with a border that thickens while checked, and reports
 * check-state changes to a single listener. A click can only check the item. Unchecking has to
 * come through setChecked(false), which the grid calls when another item is chosen.
 */
package com.welvanex.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import com.welvanex.fenvomex.R

class PaletteItem : View, Checkable, View.OnClickListener {

  private val STATE_TOGGLE = intArrayOf(R.attr.toggle)

  private var mColor = Color.parseColor("#ff0000")
  private var mBorderColor = resources.getColor(R.color.palette_border)
  private var mIsSelected: Boolean = false
  private var colorSelectionListener: ColorSelectListener? = null

  private lateinit var paint: Paint
  private lateinit var mBorderPaint: Paint

  /**
   * mColor is set before init so the fill paint starts with the given colour.
   */
  constructor(context: Context, color: Int) : super(context) {
    mColor = color
    init(context, null)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr) {
    init(context, attrs)
  }

  private fun init(context: Context?, attrs: AttributeSet?) {
    paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = mColor
    paint.isAntiAlias = true

    mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    mBorderPaint.color = mBorderColor
    mBorderPaint.style = Paint.Style.STROKE
    mBorderPaint.strokeJoin = Paint.Join.ROUND
    mBorderPaint.strokeCap = Paint.Cap.ROUND
    mBorderPaint.isAntiAlias = true
    mBorderPaint.pathEffect = CornerPathEffect(10f)


    setOnClickListener(this)
  }

  override fun onDraw(canvas: Canvas) {
    // Radius is half the shorter side minus 10 pixels, so a 100 by 80 view gives 40 - 10 = 30.
    val radius = (((this.measuredWidth.coerceAtMost(measuredHeight)) / 2) - 10).toFloat()
    val cx = (measuredWidth / 2).toFloat()
    val cy = (measuredHeight / 2).toFloat()
    canvas.drawCircle(cx, cy, radius, paint)
    if (mIsSelected) {
      mBorderPaint.strokeWidth = 8f
      canvas.drawCircle(cx, cy, radius, mBorderPaint)
    } else {
      mBorderPaint.strokeWidth = 4f
      canvas.drawCircle(cx, cy, radius, mBorderPaint)
    }
  }

  fun setColor(color: Int) {
    mColor = color
    paint.color = color
    invalidate()
  }

  fun getColor(): Int { return mColor }

  fun setBorderColor(newBorder: Int) {
    mBorderColor = newBorder
    mBorderPaint.color = newBorder
    invalidate()
  }

  fun setSelectionListener(listener: ColorSelectListener) {
    colorSelectionListener = listener
  }

  override fun onClick(v: View?) {
    toggle()
  }

  override fun isChecked(): Boolean {
    return mIsSelected
  }

  /**
   * Only moves from unchecked to checked, so clicking an already checked item does nothing.
   */
  override fun toggle() {
    if (!isChecked) {
      isChecked = !isChecked
    }
  }

  override fun setChecked(isChecked: Boolean) {
    // Skipping unchanged states means repeated calls notify the listener only once.
    if (isChecked() != isChecked) {
      mIsSelected = isChecked
      colorSelectionListener?.onSelectionChanged(this, mIsSelected)
      invalidate()
    }
  }
}
