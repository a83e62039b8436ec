/*
 * Fits a logical game screen, 320 units tall, centred inside a device surface, and maps surface
 * coordinates back into logical pixels. The constructor fixes the viewport once; contains tests a
 * point against it, and x and y scale and clamp a point into logical coordinates.
 */
package org.norvibex.manager;

final class DisplayTrial {
    final int left, top, width, height;
    final int logicalWidth;
    DisplayTrial(int surfaceWidth, int surfaceHeight) { this(surfaceWidth, surfaceHeight, 480); }
    DisplayTrial(int surfaceWidth, int surfaceHeight, int logicalWidth) {
        this.logicalWidth = logicalWidth;
        if (logicalWidth > 480) {
            // Wider screens fill the surface height if they can. Example: 2400x1080 with width 720
            // targets 2430, which is too wide, so width becomes 2400 and height 2400*320/720 =
            // 1066.
            int targetWidth = surfaceHeight * logicalWidth / 320;
            width = Math.min(surfaceWidth, targetWidth);
            height = targetWidth > surfaceWidth ? surfaceWidth * 320 / logicalWidth : surfaceHeight;
        } else {
            // At width 480 the viewport keeps an exact 3:2 ratio. Example: 1000x600 gives scale
            // 300, so 900x600 with left 50.
            int scale = Math.min(surfaceWidth / 3, surfaceHeight / 2);
            width = scale * 3; height = scale * 2;
        }
        left = (surfaceWidth - width) / 2; top = (surfaceHeight - height) / 2;
    }
    boolean contains(float x, float y) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
    int x(float surfaceX) {
        return Math.max(0, Math.min(logicalWidth - 1, (int) ((surfaceX - left) * logicalWidth / width)));
    }
    int y(float surfaceY) { return Math.max(0, Math.min(319, (int) ((surfaceY - top) * 320f / height))); }
    static int sensorAxis(int rawAxis, int axis, boolean invert) {
        // Negates only the x and y axes (0 and 1), and only when invert is set.
        return invert && axis < 2 ? -rawAxis : rawAxis;
    }
}
