/*
 * Maps a series index to an HSL color, kept as hue, saturation and luminance fractions between 0
 * and 1. A ColorProvider's default color wins when it is non-null. Otherwise the palette is
 * cycled, with a single-color palette shaded across all steps and later passes through a
 * multi-color palette altered in saturation and luminance. Color converts RGB bytes to HSL and
 * back to a CSS hex string.
 */
package com.alneren.charts;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Provides standard color ranges.
 */
class ColorRange {

    private final int nsteps;
    private final Color[] colors;
    private final boolean reversed;
    private final ColorProvider colorProvider;

    public ColorRange(int nsteps, Color[] colors, boolean reversed, ColorProvider colorProvider) {
        this.nsteps = nsteps;
        this.colors = colors;
        this.reversed = reversed;
        this.colorProvider = colorProvider;
    }

    /**
     * Provider colors are returned as they are, so neither reversal nor the variant shifts apply
     * to them.
     */
    public Color getColor(int step) {
        if (colorProvider != null) {
            Color color = colorProvider.getDefaultColor(step);
            if (color != null) {
                return color;
            }
        }
        if (reversed) {
            // Reversal mirrors the index; with 5 steps, step 0 becomes 4.
            step = nsteps - step - 1;
        }
        Color color = colors[step % colors.length];
        if (colors.length == 1) {
            color = color.shade(step, nsteps);
        } else {
            // During the first pass (step below the palette length) this is -1, because Java's
            // remainder keeps the dividend's sign, so no branch matches and the base color is
            // used. With 6 colors, step 8 gives variant 0, and the four variants repeat every four
            // passes.
            int variant = (step / colors.length - 1) % 4;
            if (variant == 0) {
                color = color.shift(2.4, 0.58);
            } else if (variant == 1) {
                color = color.shift(1.8, 1.15);
            } else if (variant == 2) {
                color = color.shift(2.4, 0.8);
            } else if (variant == 3) {
                color = color.shift(1.65, 1.25);
            }
        }
        return color;
    }

    static class Color implements Cloneable {

        double hue;
        double sat;
        double lum;

        @SuppressFBWarnings("FE_FLOATING_POINT_EQUALITY")
        public static Color fromRgb(byte[] rgb) {
            // Masking with 0xFF undoes Java's signed bytes. For pure red, max is 1, c is 1, l is
            // 0.5, h is 0 and s is (1 - 0.5) / 0.5 = 1.
            double r = (rgb[0] & 0xFF) / 255.0;
            double g = (rgb[1] & 0xFF) / 255.0;
            double b = (rgb[2] & 0xFF) / 255.0;
            double max = Math.max(Math.max(r, g), b);
            double min = Math.min(Math.min(r, g), b);
            double c = max - min;
            double l = (max + min) / 2.0;
            double h = 0.0;
            if (c == 0.0) {
                h = 0.0;
            } else if (max == r) {
                h = ((g - b) / c + 6.0) % 6.0 * 60.0;
            } else if (max == g) {
                h = ((b - r) / c + 2.0) * 60.0;
            } else if (max == b) {
                h = ((r - g) / c + 4.0) * 60.0;
            }
            double sdiv = Math.min(l, 1.0 - l);
            double s = sdiv > 0.0 ? (max - l) / sdiv : 0.0;
            return new Color(h / 360.0, s, l);
        }

        /**
         * Takes degrees and percentages; (210, 50, 40) becomes hue 0.583, sat 0.5, lum 0.4.
         */
        public Color(int hue, int sat, int lum) {
            this.hue = hue / 360.0;
            this.sat = sat / 100.0;
            this.lum = lum / 100.0;
        }

        /**
         * Clamps each component into 0..1, so results of shade, shift and brighten never leave
         * that range.
         */
        private Color(double hue, double sat, double lum) {
            this.hue = Math.min(Math.max(hue, 0.0), 1.0);
            this.sat = Math.min(Math.max(sat, 0.0), 1.0);
            this.lum = Math.min(Math.max(lum, 0.0), 1.0);
        }

        @Override
        @SuppressWarnings("MethodDoesntCallSuperMethod")
        public Color clone() {
            return new Color(hue, sat, lum);
        }

        public Color shade(int step, int nsteps) {
            // Step 0 of 4 gives fraction 0.125, so luminance moves an eighth of the way toward
            // 0.8, saturation drops by 0.0375 and hue moves by a small amount whose direction
            // depends on the hue.
            double fraction = (step + 0.5) / nsteps;
            double h = hue + (hue > 0.25 ? 0.025 : -0.03) * fraction;
            double s = sat - 0.30 * fraction;
            double l = lum + (0.8 - lum) * fraction;
            return new Color(h, s, l);
        }

        public Color shift(double satFactor, double lumFactor) {
            // Saturation is scaled by luminance as well as the factor, so darker colors lose more
            // saturation.
            double s = lum * sat * satFactor;
            double l = lum * lumFactor;
            return new Color(hue, s, l);
        }

        public Color brighten() {
            double h = hue * (hue > 0.25 ? 1.02 : 0.95);
            double s = sat > 0.0 ? sat + (lum - 0.5) : 0.0;
            double l = lum + 0.135;
            return new Color(h, s, l);
        }

        public String css() {
            // Converts HSL to RGB: the hue sector (h from 0 to 6) chooses which component gets
            // chroma, which gets x and which gets the base. Pure red yields chroma 1, x 0 and
            // lightness 0, giving "#FF0000".
            double chroma = (1.0 - Math.abs(2 * lum - 1)) * sat;
            double h = 6.0 * hue;
            double x = chroma * (1.0 - Math.abs(h % 2.0 - 1));
            double lightness = lum - chroma / 2.0;
            int comp1 = (int)((chroma + lightness) * 255);
            int comp2 = (int)((x + lightness) * 255);
            int comp3 = (int)((0.0 + lightness) * 255);
            String fmt = "#%02X%02X%02X";
            if (h < 1.0) return String.format(fmt, comp1, comp2, comp3);
            else if (h < 2.0) return String.format(fmt, comp2, comp1, comp3);
            else if (h < 3.0) return String.format(fmt, comp3, comp1, comp2);
            else if (h < 4.0) return String.format(fmt, comp3, comp2, comp1);
            else if (h < 5.0) return String.format(fmt, comp2, comp3, comp1);
            else return String.format(fmt, comp1, comp3, comp2);
        }

    }

}
