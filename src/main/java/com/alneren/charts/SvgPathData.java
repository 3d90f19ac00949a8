/*
 * Accumulates SVG path data as one string. Each method appends one command letter followed by
 * space-separated parameters rounded to one decimal, and toString gives the text for a d
 * attribute. For example, move(10, 20) followed by line(30.25, 40) gives "M 10.0 20.0L 30.3 40.0".
 */
package com.alneren.charts;

public class SvgPathData {

	private final StringBuilder data = new StringBuilder();

	@Override
	public String toString() {
		return data.toString();
	}

	public void move(double x, double y) {
		appendCommand('M');
		appendParams(x, y);
	}

	public void line(double x, double y) {
		appendCommand('L');
		appendParams(x, y);
	}

	public void arc(double rx, double ry, double rotation, boolean largeArc, boolean sweep, double x, double y) {
		appendCommand('A');
		appendParams(rx, ry, rotation);
		appendParams(largeArc, sweep);
		appendParams(x, y);
	}

	public void close() {
		appendCommand('Z');
	}

	private void appendCommand(char command) {
		data.append(command);
	}

	// Numbers are rounded to one decimal place
	private void appendParams(double... params) {
		for (double param : params) {
			data.append(' ');
			data.append(Math.round(param * 10.0) / 10.0);
		}
	}

	/**
	 * Arc flags are written as 1 or 0.
	 */
	private void appendParams(boolean... params) {
		for (boolean param : params) {
			data.append(' ');
			data.append(param ? 1 : 0);
		}
	}
}
