/*
 * Lays out a grid of circular colour swatches and keeps one of them checked at a time. The colours
 * come from an integer array named by the first styled attribute, or else from a hue sweep sized
 * to the grid. Each swatch gets its own SelectionStateTracker, which unchecks the previous swatch,
 * stores the new id and passes the colour to the listener. The values array keeps the base colours
 * that later adjustments start from.
 */
package com.welvanex.palette

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.gridlayout.widget.GridLayout
import com.welvanex.fenvomex.R

class Palette : GridLayout {

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    /**
     * While the old swatch is being unchecked, it raises a nested callback. The guard flag stops
     * that callback from being handled as a new selection.
     */
    private inner class SelectionStateTracker : ColorSelectListener {

        override fun onSelectionChanged(paletteItem: PaletteItem, selectionState: Boolean) {
            if (mProtectFromInfinitRecursion)
                return

            mProtectFromInfinitRecursion = true
            // -1 means nothing has been checked yet, so the first selection has nothing to clear.
            if (mCheckedId != -1) {
                setSelectedStateForView(mCheckedId, false)
            }

            mProtectFromInfinitRecursion = false
            val id = paletteItem.id
            setCheckedId(id, paletteItem.getColor())
        }
    }

    private var mCheckedId = -1
    private var mProtectFromInfinitRecursion = false
    private var mColorSelectionListener: OnColorSelectedListener? = null

    private var values: IntArray = intArrayOf()

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
                    : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.Palette, 0, 0)
        // Reads index 0 of the Palette styleable, where 0 means no array was given and values
        // stays empty.
        val resId = arr.getResourceId(0, 0)
        if (resId != 0) {
            values = resources.getIntArray(resId)
        }
        arr.recycle()

        // Without a colour array, one item per grid cell, from the rowCount and columnCount in
        // effect at this point.
        val fromResource = values.isNotEmpty()
        val maxIndex = rowCount * columnCount
        if (!fromResource) {
            values = IntArray(maxIndex)
        }

        val hsv = FloatArray(3)
        // Starts at pure red, hue 0, and each swatch advances 18 degrees, so index 3 gets hue 54.
        Color.colorToHSV(Color.parseColor("#ff0000"), hsv)
        for (index in 0..(values.lastIndex)) {
            if (!fromResource) {
                values[index] = Color.HSVToColor(hsv)
            }
            // Children are added in order with id p + 1, so child position p has base colour
            // values[p].
            addPaletteColours(values[index], index + 1)
            hsv[0] += 18f
        }
    }

    private fun addPaletteColours(color: Int, index: Int) {
        val params = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
        )
        // Zero size with weight 1 in both specs lets the grid share space among the cells.
        params.height = 0
        params.width = 0
        val size = PaletteItem(context, color)
        size.setSelectionListener(SelectionStateTracker())
        size.id = index

        addView(size, params)
    }

    fun getSize(): Int {
        return childCount
    }

    fun setPaletteItemColor(position: Int, adjHue: Float, adjSat: Float, adjVal: Float) {
        // A position outside the children yields null, and the safe call then skips the values
        // lookup as well.
        val view = getChildAt(position) as PaletteItem?
        view?.setColor(adjustedColor(
                values[position], adjHue, adjSat, adjVal))
    }

    /**
     * Applies only the first matching adjustment, in the order hue, saturation, value. For
     * example, adjHue 0 and adjSat -0.2 lower saturation by 0.2 and ignore adjVal.
     */
    private fun adjustedColor(startColor: Int, adjHue: Float, adjSat: Float, adjVal: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(startColor, hsv)
        var adjColor = startColor
        if (adjHue > 0.0f) {
            hsv[0] += adjHue
            adjColor = Color.HSVToColor(hsv)
        } else if (adjSat < 0.0f) {
            hsv[1] += adjSat
            adjColor = Color.HSVToColor(hsv)
        } else if (adjVal >= -1.0f) {
            hsv[2] += adjVal
            adjColor = Color.HSVToColor(hsv)
        }
        return adjColor
    }

    private fun setCheckedId(id: Int, color: Int) {
        mCheckedId = id
        mColorSelectionListener?.onColorSelected(color)
    }

    private fun setSelectedStateForView(checkedId: Int, selected: Boolean) {
        val checkedView = findViewById<View>(checkedId)
        if (checkedView != null && checkedView is PaletteItem) {
            checkedView.isChecked = selected
        }
    }

    fun setColorSelectionListener(colorListener: OnColorSelectedListener) {
        mColorSelectionListener = colorListener
    }
}
