// Stand-in for MPAndroidChart's ViewPortHandler (com.github.PhilJay:MPAndroidChart), which no registry here serves: handed to value formatters, holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
