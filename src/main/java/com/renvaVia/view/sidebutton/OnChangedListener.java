package com.renvaVia.view.sidebutton;

/**
 * Told by SlipButton when a tap switches it on or off.
 */
public interface OnChangedListener {
	public void OnChanged(boolean CheckState);
}
