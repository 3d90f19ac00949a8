/*
 * Measures text in one fixed AWT font through an anti-aliased render context with fractional
 * metrics, so layout code can size labels before drawing.
 */
package com.alneren.charts;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.List;

class TextMetrics {

	private final Font font;
	private final FontRenderContext context;

	public TextMetrics(String fontFamily, int fontSize) {
		font = new Font(fontFamily, Font.PLAIN, fontSize);
		context = new FontRenderContext(font.getTransform(), true, true);
	}

	public double getWidth(String s) {
		return font.getStringBounds(s, context).getWidth();
	}

	public double getHeight(String s) {
		return font.getStringBounds(s, context).getHeight();
	}

	/**
	 * Returns 0 for an empty list.
	 */
	public double getMaximumWidth(List<String> strings) {
		double maxWidth = 0;
		for (String s : strings) {
			maxWidth = Math.max(maxWidth, getWidth(s));
		}
		return maxWidth;
	}
}
