package com.alneren.charts;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides custom colors for a chart.
 */
public abstract class ColorProvider {

    // Set while gradients are generated; colors are then shifted
    // in saturation and luminance for use in gradients.
    private boolean forGradient = false;

    /**
     * This flag changes the result of every later getDefaultColor and getOverrideColors call.
     */
    void setForGradient(boolean forGradient) {
        this.forGradient = forGradient;
    }

    ColorRange.Color getDefaultColor(int index) {
        return colorFromRgb(getDefaultRgbColor(index));
    }

    List<ColorRange.Color> getOverrideColors() {
        return getOverrideRgbColors().stream().map(this::colorFromRgb).collect(Collectors.toList());
    }

    /**
     * Returns the index of a custom override color for a given data point,
     * or null to use the default color.
     */
    @SuppressWarnings({ "SameReturnValue", "unused" })
    public Integer getOverrideColorIndex(int category, int series) {
        // By default nothing is overridden and every point uses its series gradient.
        return null;
    }

    /**
     * Returns the RGB values of the custom override colors.
     */
    public List<byte[]> getOverrideRgbColors() {
        return Collections.emptyList();
    }

    /**
     * Returns the RGB color for a given index.
     * If this method returns null, the renderer will use standard colors.
     */
    @SuppressWarnings("unused")
    public abstract byte[] getDefaultRgbColor(int index);

    private ColorRange.Color colorFromRgb(byte[] rgb) {
        // A null RGB stays null, so ColorRange falls back to the palette.
        if (rgb == null) {
            return null;
        }
        ColorRange.Color color = ColorRange.Color.fromRgb(rgb);
        if (forGradient) {
            // Saturation becomes lum × sat × 3.0, and luminance is reduced by 5%.
            color = color.shift(3.0, 0.95);
        }
        return color;
    }

}
