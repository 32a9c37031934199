/*
 * Callback reporting that a palette item was switched on or off.
 */
package com.welvanex.palette;

public interface ColorSelectListener {
    void onSelectionChanged(PaletteItem pItem, boolean onOff);
}
