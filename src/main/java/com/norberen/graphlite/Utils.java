package com.norberen.graphlite;

public class Utils {

    /**
     * Plot colours, one for each cell of the line settings dialog. All are dark enough to read on
     * the white chart and the light history rows.
     */
    public static final int[] COLORS = {
            0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00,
            0xFF00897B, 0xFF6D4C41, 0xFFD81B60, 0xFF3949AB, 0xFF546E7A
    };
}
