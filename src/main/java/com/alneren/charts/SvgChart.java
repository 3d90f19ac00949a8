/*
 * Holds the shared configuration, data intake and layout for the chart types chosen through
 * create. A caller sets options, feeds rows through addRow or the Iterable form of generateSvg,
 * and then generateSvg builds the DataSource and passes it to the subclass's abstract generateSvg.
 * Each row is handed to the DataSource with the grouping in force at that moment, so setGrouping
 * belongs before any rows are added. Subclasses place their drawing with addLegend, the Dimensions
 * layout and the ratio helpers, and they supply the legend colors.
 */
package com.alneren.charts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.w3c.dom.Document;

public abstract class SvgChart {

	public enum Style {
		BAR, LINE, PIE, SCATTER, SURFACE
	}

	public enum Grouping {
		CLUSTERED, STACKED
	}

	/**
	 * Each constant lists its integers in groups of three, and each group becomes one
	 * ColorRange.Color: GREEN holds one color, SET1 six and SET2 three.
	 */
	public enum Palette {
		GREEN(124, 52, 25),
		ORANGE(24, 85, 28),
		BLUE(218, 64, 27),
		GRAY(0, 0, 33),
		SET1(218, 60, 45, 24, 82, 49, 0, 0, 57, 48, 100, 45, 208, 55, 53, 96, 51, 42),
		SET2(218, 60, 45, 0, 0, 57, 208, 55, 53),
		SET3(24, 82, 49, 48, 100, 45, 96, 51, 42),
		SET4(96, 51, 42, 208, 55, 53, 48, 100, 45);

		transient ColorRange.Color[] colors;

		Palette(int... components) {
			// Integer division drops any leftover values that do not complete a triple.
			colors = IntStream.range(0, components.length / 3)
				.mapToObj(i -> new ColorRange.Color(components[i * 3], components[i * 3 + 1], components[i * 3 + 2]))
				.toArray(ColorRange.Color[]::new);
		}

		/**
		 * Relies on declaration order: every constant declared before SET1 counts as monochrome,
		 * so inserting a constant ahead of SET1 changes this test.
		 */
		boolean isMonochrome() {
			return ordinal() < SET1.ordinal();
		}
	}

	/**
	 * Factory method, builds a new chart instance for the given enumerated style.
	 */
	public static SvgChart create(Style style) {
		switch (style) {
			case BAR:
				return new BarChart();
			case LINE:
				return new LineChart();
			case PIE:
				return new PieChart();
			case SCATTER:
				return new ScatterChart();
			case SURFACE:
				return new SurfaceChart();
			default:
				return null;
		}
	}

	protected static final String FONT_FAMILY = "Arial";
	protected static final int FONT_SIZE = 12;
	protected static final TextMetrics FONT_METRICS = new TextMetrics(FONT_FAMILY, FONT_SIZE);

	private final DataSource dataSource;

	protected String title = null;
	protected boolean hasTitle = false;
	protected int width = 800;
	protected int height = 600;
	protected Grouping grouping = Grouping.CLUSTERED;
	protected Palette palette = Palette.GREEN;
	protected ColorProvider colorProvider;

	protected SvgChart() {
		this(false);
	}

	protected SvgChart(boolean numericCategories) {
		dataSource = new DataSource(numericCategories);
	}

	/**
	 * hasTitle is false for a null or empty title, so an empty string behaves as no title;
	 * Dimensions uses it to pick a top margin of 65 or 60.
	 */
	public void setTitle(String title) {
		this.title = title;
		this.hasTitle = title != null && !title.isEmpty();
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setGrouping(Grouping grouping) {
		this.grouping = grouping;
	}

	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public void setFormatters(List<Function<Object, Object>> formatters) {
		dataSource.setFormatters(formatters);
	}

	public void setColorProvider(ColorProvider colorProvider) {
		this.colorProvider = colorProvider;
	}

	/**
	 * Adds all rows of the given source and generates the chart in one shot.
	 */
	public Document generateSvg(Iterable<List<Object>> source) throws Exception {
		// Rows go in through addRow, so each one takes the current grouping.
		for (List<Object> row : source) {
			addRow(row);
		}
		return generateSvg();
	}

	/**
	 * Adds a single row; call generateSvg() once all rows have been added.
	 */
	public void addRow(List<Object> row) {
		dataSource.addRow(row, grouping);
	}

	/**
	 * Builds the data source from the rows added so far and generates the chart.
	 */
	public Document generateSvg() throws Exception {
		// The build step runs only here, after all rows have been added and before the subclass
		// draws.
		dataSource.build();
		return generateSvg(dataSource);
	}

	protected abstract Document generateSvg(DataSource dataSource) throws Exception;

	/**
	 * Divisors below 1 are treated as 1, so a zero count never divides: ratio(5, 0) is 5.0,
	 * ratio(6, 0.5) is 6.0 and iratio(7, 2) is 3.
	 */
	protected static double ratio(double dividend, double divisor) {
		return dividend / Math.max(divisor, 1);
	}

	protected static int iratio(int dividend, int divisor) {
		return dividend / Math.max(divisor, 1);
	}

	/**
	 * Mutates and returns the same list, keeping only the indexes that are multiples of the
	 * interval. With an interval of 3, labels 0, 3 and 6 stay and the rest become null. The list
	 * must support set, and an interval of 1 or less changes nothing.
	 */
	protected static List<String> filterLabels(List<String> labels, int displayInterval) {
		if (displayInterval > 1) {
			for (int i = 0; i < labels.size(); i++) {
				if (i % displayInterval != 0) {
					labels.set(i, null);
				}
			}
		}
		return labels;
	}

	/**
	 * Lays the legend entries out in centred rows along the bottom and returns the vertical space
	 * they use; with fewer than two labels it draws nothing and returns 0.
	 */
	protected int addLegend(SvgBuilder svg, List<String> labels, int width, int height) {
		if (labels.size() < 2) return 0;

		TextMetrics tm = new TextMetrics(FONT_FAMILY, FONT_SIZE);
		int keySize = 7, keyGap = 3, labelHeight = 20, labelGap = 20;
		// Each entry's width already includes a trailing labelGap, so the row limit adds one gap
		// back. currentWidth starts at that limit, so the first label always opens a new row.
		int space = width - 40 + labelGap, currentWidth = space, currentIndex = 0;
		List<Deque<Integer>> groups = new ArrayList<>();
		List<Integer> groupWidths = new ArrayList<>();

		for (String label : labels) {
			int labelWidth = keySize + keyGap + (int) tm.getWidth(label) + labelGap;
			// A label that would push the row past the limit starts a new row; a single label
			// wider than the limit still gets a row of its own.
			if (currentWidth + labelWidth > space) {
				currentWidth = 0;
				currentIndex = groups.size();
				groups.add(new ArrayDeque<>());
				groupWidths.add(0);
			}
			currentWidth += labelWidth;
			groups.get(currentIndex).add(labelWidth);
			groupWidths.set(currentIndex, currentWidth);
		}

		// Balance line widths by moving trailing labels down to the following line
		for (int i = groups.size() - 1; i > 0;) {
			int diffWidth = groupWidths.get(i - 1) - groupWidths.get(i);
			int lastWidth = groups.get(i - 1).getLast();
			// Moving the last entry, of width w, down one row changes the width difference by 2w,
			// so it moves only when that shrinks the gap. Rows of 300 and 100 with a last entry of
			// 80 compare 200 against 40, so the entry moves and i stays put to try again;
			// otherwise i steps up.
			if (Math.abs(diffWidth) > Math.abs(diffWidth - 2 * lastWidth)) {
				groups.get(i - 1).removeLast();
				groups.get(i).addFirst(lastWidth);
				groupWidths.set(i - 1, groupWidths.get(i - 1) - lastWidth);
				groupWidths.set(i, groupWidths.get(i) + lastWidth);
			} else {
				i--;
			}
		}

		SvgBuilder labelGroup = svg.group().font(FONT_FAMILY, FONT_SIZE, false).fill("#D9D9D9").anchor("start");
		SvgBuilder keyGroup = svg.group();
		int index = 0;
		for (int i = 0; i < groups.size(); i++) {
			Deque<Integer> group = groups.get(i);
			// Subtracting labelGap drops the trailing gap of the row's last entry, so the row is
			// centred on its visible width.
			int groupWidth = groupWidths.get(i) - labelGap;
			int x = (width - groupWidth) / 2;
			// Rows stack upward from the bottom: the last row's baseline sits 30 above height and
			// each earlier row 20 higher.
			int y = height - (groups.size() - i) * labelHeight - 10;
			for (Integer labelWidth : group) {
				String label = labels.get(index);
				labelGroup.text(x + keySize + keyGap, y, label);
				String color = getLegendColor(index, labels.size());
				// The key square ends at the text baseline, beside its label. index runs across
				// all rows, so labels and getLegendColor stay matched in order.
				keyGroup.rect(x, y - keySize, keySize, keySize).fill(color);
				index++;
				x += labelWidth;
			}
		}

		// Returns the row height times the number of rows plus 20; two rows reserve 60.
		return groups.size() * labelHeight + 20;
	}

	protected abstract String getLegendColor(int index, int labelCount);

	/**
	 * Computes the plot rectangle from label sizes, title, legend and 3D options, along with how
	 * often category labels are shown and whether they are drawn angled.
	 */
	protected static class Dimensions {
		public final int chartLeft;
		public final int chartRight;
		public final int chartTop;
		public final int chartBottom;
		public final int categoryInterval;
		public final boolean angledCategories;

		public Dimensions(int width, int height, DataSource dataSource, boolean hasTitle, boolean hasAxes, boolean is3D, int legendHeight, int categoryIndent, Function<Integer, Integer> estimateAxisWidth) {
			double categoryLabelWidth = hasAxes ? FONT_METRICS.getMaximumWidth(dataSource.getCategoryLabels()) : 0;
			double valueLabelWidth = hasAxes ? FONT_METRICS.getMaximumWidth(dataSource.getValueLabels()) : 0;
			double seriesLabelWidth = is3D ? FONT_METRICS.getMaximumWidth(dataSource.getSeriesLabels()) : 0;
			int marginIndent = is3D ? 10 : 0;
			// Each side margin is at least 60, widened to the widest value label on the left or
			// the widest series label on the right (3D only) plus 20, and 3D adds 10 more on each
			// side.
			int marginLeft = Math.max(60, (int) Math.ceil(valueLabelWidth) + 20) + marginIndent;
			int marginRight = Math.max(60, (int) Math.ceil(seriesLabelWidth) + 20) + marginIndent;
			chartLeft = marginLeft;
			chartRight = width - marginRight;

			double labelHeight = hasAxes ? FONT_METRICS.getHeight("X") : 0;
			int categoryCount = dataSource.getCategoryLabels().size();
			double categoryInterval = 1;
			if (estimateAxisWidth != null) {
				int axisWidth = estimateAxisWidth.apply(chartRight - chartLeft);
				// At most one label fits per two label heights along the axis. An axis of 600 with
				// a label height of 14 fits 21, so 100 categories give an interval of 5 and 20
				// shown labels.
				double max = Math.floor(axisWidth / (labelHeight * 2.0));
				if (dataSource.ncategories > max && max != 0) {
					categoryInterval = Math.ceil(categoryCount / max);
					categoryCount = (int) Math.ceil(categoryCount / categoryInterval);
				}
			}

			// Width per shown category, after categoryIndent is taken off both ends.
			double categoryWidth = (chartRight - chartLeft - categoryIndent * 2.0) / categoryCount;
			this.categoryInterval = (int) categoryInterval;
			this.angledCategories = categoryLabelWidth + 10 > categoryWidth;
			if (this.angledCategories) {
				// An angled label's vertical extent is its width and height projected at 45
				// degrees, (w + h) / √2.
				labelHeight = categoryLabelWidth / Math.sqrt(2.0) + labelHeight / Math.sqrt(2.0);
			}

			int marginTop = hasTitle ? 65 : 60;
			int marginBottom = 80;
			// With a legend the default of 80 is dropped, since legendHeight is subtracted
			// separately; the label height plus 30 remains the floor.
			if (legendHeight > 0) marginBottom = 0;
			marginBottom = Math.max(marginBottom, (int) Math.ceil(labelHeight + 30));
			chartTop = marginTop;
			chartBottom = height - marginBottom - legendHeight;
		}
	}
}
