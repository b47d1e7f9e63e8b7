/*
 * Callback through which a color picker reports a newly chosen color as an int.
 */
package com.jallera.snappicsquarephoto.linecolorpicker;

public interface ColorChangeListener {
	public void onColorChanged(int color);
}
