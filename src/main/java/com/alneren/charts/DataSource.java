/*
 * Collects tabular chart rows into category positions, series labels and per-cell values with
 * stacking offsets, then derives axis scales so positions can be queried relative to the tick
 * span. The first addRow call is taken as the header and every later call as a data row. Each data
 * row passes through the category Axis and the value Axis, which track min/max and labels.
 * setFormatters must run before the first addRow, because the header reads the formatters. build
 * must run after the last row and before any query of totals, ranges, labels or relative
 * positions.
 */
package com.alneren.charts;

import com.alneren.compiler.ValueCoercion;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

class DataSource {
    private final List<String> seriesLabels = new ArrayList<>();
    private final List<Double> seriesTotals = new ArrayList<>();
    /**
     * One entry per data row: the category's numeric value, or 0 when the category axis is
     * non-numeric.
     */
    private final List<Double> categories = new ArrayList<>();
    /**
     * One entry per data row; each inner pair is [value, stacking offset], and a row can be
     * shorter than nseries.
     */
    private final List<double[][]> values = new ArrayList<>();

    private final Axis categoryAxis;
    private final Axis valueAxis;

    /**
     * Index 0 formats the category column when there is one; index series + valueOffset formats
     * each series.
     */
    private List<Function<Object, Object>> formatters;
    private boolean headerRow = true;
    /**
     * 1 when the first column holds categories, 0 when every column is a series.
     */
    private int valueOffset = 0;

    public int ncategories = 0;
    public int nseries = 0;

    public DataSource(boolean numericCategories) {
        categoryAxis = new Axis(numericCategories, false);
        valueAxis = new Axis(true, true);
    }

    public void setFormatters(List<Function<Object, Object>> formatters) {
        this.formatters = formatters;
    }

    public void addRow(List<Object> row, SvgChart.Grouping grouping) {
        if (headerRow) {
            headerRow = false;
            // A single-column table has no category column, so its one column becomes the series
            // and categories are numbered instead.
            valueOffset = (row.size() < 2) ? 0 : 1;
            for (int i = valueOffset; i < row.size(); i++) {
                String label = (row.get(i) == null) ? "" : row.get(i).toString();
                if (label.isEmpty()) {
                    // Blank or null header cells are named by position, e.g. the third label
                    // becomes "Series 3".
                    label = String.format("Series %d", seriesLabels.size() + 1);
                }

                seriesLabels.add(label);
            }

            if (valueOffset > 0) {
                categoryAxis.setFormatter(formatters.get(0));
            }

            // The value axis takes the first series' formatter for its tick labels.
            valueAxis.setFormatter(formatters.get(valueOffset));

        } else {
            // Without a category column the category is the row's position: the axis count before
            // this add plus one, so rows number 1, 2, 3 and so on.
            categories.add(categoryAxis.add((valueOffset > 0) ? row.get(0) : categoryAxis.count + 1, 0, 0));
            values.add(valueAxis.add(row.subList(valueOffset, row.size()), grouping));
        }
    }

    public void build() {
        // The category scale falls back to 1..row count on unparseable categories and is padded;
        // the value scale ignores bad cells, which stay NaN, and is not padded.
        categoryAxis.build(false, true);
        valueAxis.build(true, false);

        ncategories = categoryAxis.count;
        // The series count is the widest data row, or 0 when there are no data rows.
        nseries = values.stream().mapToInt(v -> v.length).max().orElse(0);

        // Labels are padded with generated names or trimmed so there is exactly one per series.
        while (seriesLabels.size() < nseries) {
            seriesLabels.add(String.format("Series %d", seriesLabels.size() + 1));
        }

        while (seriesLabels.size() > nseries) {
            seriesLabels.remove(seriesLabels.size() - 1);
        }

        for (int series = 0; series < nseries; series++) {
            double total = 0;
            for (int category = 0; category < ncategories; category++) {
                // Totals add absolute values, with missing cells as 0, so negative values count
                // toward the share used by getPercentValue.
                total += Math.abs(getValue(category, series, 0));
            }
            seriesTotals.add(total);
        }
    }

    public List<String> getSeriesLabels() {
        return seriesLabels;
    }

    public List<String> getCategoryLabels() {
        return categoryAxis.labels;
    }

    public List<String> getValueLabels() {
        return valueAxis.labels;
    }

    public double getCategory(int category) {
        // Matches the 1..count fallback that build applies to the category axis on parse errors,
        // e.g. index 0 maps to 1.
        if (categoryAxis.parseErrors) {
            return category + 1;
        }

        return categories.get(category);
    }

    public double getRelativeCategory(int category) {
        // The result is in 0..1 across the padded tick span; a zero range gives 0 instead of
        // dividing by zero.
        if (categoryAxis.range == 0) {
            return 0;
        }

        return (getCategory(category) - categoryAxis.base) / categoryAxis.range;
    }

    public boolean hasValue(int category, int series) {
        double[][] valueGroup = values.get(category);
        // False both for series past the end of a short row and for cells that failed to parse
        // (NaN).
        return (series < valueGroup.length) ? !Double.isNaN(valueGroup[series][0]) : false;
    }

    public double getValue(int category, int series, int part) {
        double value = getValueOrNaN(category, series, part);
        return Double.isNaN(value) ? 0.0 : value;
    }

    public double getValueOrNaN(int category, int series, int part) {
        double[][] valueGroup = values.get(category);
        // Part 0 is the value and part 1 its stacking offset; series past the row's end give NaN.
        return (series < valueGroup.length) ? valueGroup[series][part] : Double.NaN;
    }

    public double getRelativeValue(int category, int series) {
        return relativeValue(getValueOrNaN(category, series, 0));
    }

    public double[] getRelativeValueExtent(int category, int series) {
        // The bar spans from its stacking offset to offset plus value, e.g. offset 2 and value 3
        // span 2..5 before scaling; a negative value gives an end below the start.
        double startOffset = getValue(category, series, 1);
        double endOffset = startOffset + getValue(category, series, 0);
        return new double[] { relativeValue(startOffset), relativeValue(endOffset) };
    }

    public double getPercentValue(int category, int series) {
        double total = seriesTotals.get(series);
        return Math.abs(getValue(category, series, 0)) / total;
    }

    public String getValueDescription(int category, int series) {
        // The double is boxed and run through this series' formatter before being turned into
        // output text.
        Object value = getValue(category, series, 0);
        value = formatters.get(series + valueOffset).apply(value);
        return ValueCoercion.asOutputString(value);
    }

    public int getZeroIndex() {
        return valueAxis.zeroIndex;
    }

    public double getRelativeZero() {
        return relativeValue(0);
    }

    private double relativeValue(double value) {
        // NaN covers both a missing cell and an axis with zero range.
        if (Double.isNaN(value) || valueAxis.range == 0) {
            return Double.NaN;
        }

        return (value - valueAxis.base) / valueAxis.range;
    }

    private static class Axis {
        public final List<String> labels = new ArrayList<>();
        private final boolean numeric;

        public int zeroIndex;
        public double base;
        public double range;
        public boolean parseErrors = false;

        private double minValue;
        private double maxValue;
        private int count;

        private Function<Object, String> formatter;

        public Axis(boolean numeric, boolean zeroBase) {
            this.numeric = numeric;
            // A zero-based axis starts min at 0 so zero is always in range; maxValue starts at 0
            // on both kinds, so max never drops below 0.
            this.minValue = zeroBase ? 0 : Double.MAX_VALUE;
            this.maxValue = 0;
            this.count = 0;
            this.formatter = ValueCoercion::asOutputString;
        }

        public void setFormatter(Function<Object, Object> formatter) {
            // Wraps the given formatter so its result is converted to output text.
            this.formatter = (Object value) -> ValueCoercion.asOutputString(formatter.apply(value));
        }

        // Each entry holds the value and its stacking offset (separate offsets for positive and negative values)
        public double[][] add(List<Object> values, SvgChart.Grouping grouping) {
            double[][] valueGroup = new double[values.size()][2];

            // Running totals of the positive and the negative values across the row, so each
            // stacked value sits on the earlier ones with the same sign.
            double positiveBase = 0;
            double negativeBase = 0;
            for (int i = 0; i < values.size(); i++) {
                // Passing the bases makes min/max cover the stacked totals, e.g. row [3, -2, 4]
                // stacked gives offsets 0, 0, 3 and widens the axis to -2..7.
                double value = add(values.get(i), positiveBase, negativeBase);
                valueGroup[i][0] = value;

                if (Double.isNaN(value)) {
                    valueGroup[i][1] = Double.NaN;

                } else if (grouping == SvgChart.Grouping.CLUSTERED) {
                    valueGroup[i][1] = 0;

                } else if (value < 0) {
                    valueGroup[i][1] = negativeBase;
                    negativeBase += value;

                } else {
                    valueGroup[i][1] = positiveBase;
                    positiveBase += value;
                }
            }

            return valueGroup;
        }

        public double add(Object value, double positiveBase, double negativeBase) {
            // Counts every cell, including ones that fail to parse; build uses this count for the
            // category fallback range.
            count++;

            if (numeric) {
                try {
                    double numericValue = coerceToDouble(value);
                    maxValue = Math.max(maxValue, numericValue + positiveBase);
                    minValue = Math.min(minValue, numericValue + negativeBase);

                    return numericValue;

                } catch (Exception e) {
                    // A bad cell does not abort the row: it becomes NaN, and the flag decides in
                    // build whether the whole axis falls back.
                    parseErrors = true;
                    return Double.NaN;
                }

            } else {
                // Non-numeric axes keep one label per entry and contribute no range.
                labels.add(formatter.apply(value));
                return 0;
            }
        }

        @SuppressFBWarnings("FE_FLOATING_POINT_EQUALITY")
        public void build(boolean ignoreParseErrors, boolean padRange) {
            // The fallback ranges over the row numbers 1..count, matching getCategory's index + 1.
            if (parseErrors && !ignoreParseErrors) {
                minValue = 1.0;
                maxValue = count;
            }

            if (padRange) {
                // Pads by 5% of the span on each side, but never past zero, e.g. 10..50 becomes
                // 8..52 while 0..50 becomes 0..52.5.
                double padding = (maxValue - minValue) / 20.0;
                minValue -= Math.min(padding, Math.abs(minValue));
                maxValue += Math.min(padding, Math.abs(maxValue));
            }

            if (minValue == maxValue) {
                // Avoids a zero span, which would leave no usable interval.
                maxValue = minValue + 1;
            }

            // Aims for about eight ticks, e.g. span 0..37 gives 4.625, which rounds to an interval
            // of 5.
            double valueInterval = calculateIdealInterval((maxValue - minValue) / 8.0, 1, 2, 5);
            // -ceil(-x) is floor(x), so ticks run from floor(min/interval) to ceil(max/interval);
            // for 0..37 that is 0..8, giving base 0, range 40 and labels 0, 5, ..., 40.
            int firstValueIndex = (int) -Math.ceil(-minValue / valueInterval);
            int lastValueIndex = (int) Math.ceil(maxValue / valueInterval);

            // Position of the zero tick within labels.
            zeroIndex = -firstValueIndex;
            base = firstValueIndex * valueInterval;
            range = lastValueIndex * valueInterval - base;

            if (numeric) {
                for (int i = firstValueIndex; i <= lastValueIndex; i++) {
                    labels.add(formatter.apply(valueInterval * i));
                }
            }
        }

        private static double coerceToDouble(Object value) {
            if (value == null) {
                // Null, unparseable strings and unsupported types all throw here, and add turns
                // that into a parse error.
                throw new NullPointerException();

            } else if (value instanceof Double) {
                return (double) value;

            } else if (value instanceof CharSequence) {
                // An empty string counts as 0 rather than as a missing value.
                return value.toString().isEmpty() ? 0.0 : Double.parseDouble(value.toString());

            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();

            } else if (value instanceof Boolean) {
                return ((boolean) value) ? 1.0 : 0.0;

            } else if (value instanceof Character) {
                return (char) value;
            }

            // Class.cast on a primitive class rejects every object, so any other type throws
            // ClassCastException.
            return double.class.cast(value);
        }

        // Rounds the interval to the nearest stop value (stops scaled by powers of ten)
        @SuppressFBWarnings("ICAST_IDIV_CAST_TO_DOUBLE")
        private static double calculateIdealInterval(double initial, int... stops) {
            int nstops = stops.length;
            // The search starts from the stop pair around 1: stops[0] above, and the largest stop
            // divided by ten below (0.5 for stops 1, 2, 5).
            double posStop = stops[0];
            double negStop = stops[nstops - 1] * 0.1;

            // The threshold between two stops is their harmonic mean rounded down to an eighth of
            // the larger one, e.g. 1 and 2 give 1.25, and 2 and 5 give 2.5.
            BiFunction<Double, Double, Double> midPoint = (stop1, nextStop1) -> Math.floor(16.0 * stop1 /
                (stop1 + nextStop1)) * nextStop1 / 8.0;

            if (initial <= 0) {
                // Non-positive targets are treated as 1.
                initial = 1;
            }

            double stop, nextStop;
            if (initial > midPoint.apply(negStop, posStop)) {
                int i = 0;
                stop = posStop;
                while (true) {
                    i++;
                    // Walks up the stops, multiplying by ten every full cycle (2, 5, 10, 20, 50,
                    // 100 ...), and returns the current stop once the target is at or below the
                    // next threshold.
                    nextStop = Math.pow(10, (double) (i / nstops)) * stops[i % nstops];
                    if (initial <= midPoint.apply(stop, nextStop)) {
                        return stop;
                    }

                    stop = nextStop;
                }

            } else {
                int i = 0;
                stop = negStop;
                while (true) {
                    i++;
                    // Walks down the stops in reverse from the starting 0.5 (0.2, 0.1, 0.05, 0.02
                    // ...) and returns once the target is above the threshold.
                    nextStop = Math.pow(10, -(i / nstops) - 1) * stops[nstops - 1 - (i % nstops)];
                    if (initial > midPoint.apply(stop, nextStop)) {
                        return stop;
                    }

                    stop = nextStop;
                }
            }
        }
    }
}
