package com.evvinor.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view that the engine invalidates after each analysed block.
 */
public class EqualizerView extends View {
	public EqualizerView(Context context) {
		super(context);
	}

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
