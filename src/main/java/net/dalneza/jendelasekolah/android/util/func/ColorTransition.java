/*
 * Maps an integer value to a colour by interpolating linearly in HSV space between a minimum
 * colour and a maximum colour. A separate "no value" sentinel gets its own fixed colour. Both
 * constructors convert the two endpoint colours to HSV once, and getColorCode reuses them on every
 * call.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.graphics.Color;

/**
 * The HSV arrays are cached copies of the two endpoint colours so that each lookup only
 * interpolates.
 */
public class ColorTransition {
    private int _minValue, _maxValue, _noValue;
    private float[] _baseMinColorHsv, _baseMaxColorHsv;
    private int _baseMinColor, _baseMaxColor, _baseNoColor;

    public ColorTransition(int minValue, int maxValue, int noValue, int minColor, int maxColor, int noColor) {
        _minValue = minValue;
        _maxValue = maxValue;
        _noValue = noValue;
        _baseMinColor = minColor;
        _baseMaxColor = maxColor;
        _baseNoColor = noColor;
        _baseMinColorHsv = RgbToHsv(minColor);
        _baseMaxColorHsv = RgbToHsv(_baseMaxColor);
    }

    /**
     * Uses built-in default colours for the minimum, maximum and no-value cases.
     */
    public ColorTransition(int minValue, int maxValue, int noValue) {
        _minValue = minValue;
        _maxValue = maxValue;
        _noValue = noValue;
        _baseMinColor = Color.argb(255, 183, 13, 13);
        _baseMaxColor = Color.argb(255, 35, 166, 46);
        _baseNoColor = Color.argb(255, 198, 198, 198);
        _baseMinColorHsv = RgbToHsv(_baseMinColor);
        _baseMaxColorHsv = RgbToHsv(_baseMaxColor);
    }

    private static float[] RgbToHsv(int color) {
        float[] hsv = new float[3];

        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);

        return hsv;
    }

    /**
     * Clamps the value into [min, max] and interpolates one channel. For example, with min 0, max
     * 100 and value 25, percent is 0.25, so the result is from + (to - from) * 0.25.
     */
    private float Transition(int value, float fromHsv, float toHsv) {
        float percent;

        if (value < _minValue)
            value = _minValue;
        else if (value > _maxValue)
            value = _maxValue;

        // Divides by (max - min), which getColorCode keeps non-zero because it only reaches here
        // when min < value < max.
        percent = ( (float) (value - _minValue) ) / ( (float) (_maxValue - _minValue) );

        return fromHsv + ( (toHsv - fromHsv) * percent );
    }

    /**
     * Hue is interpolated directly between the two hue numbers, not by the shorter way round the
     * colour circle, so the intermediate hues depend on which endpoint hue is larger.
     */
    private float[] Transition3(int value) {
        float[] hsv = new float[3];

        hsv[0] = Transition(value, _baseMinColorHsv[0], _baseMaxColorHsv[0]);
        hsv[1] = Transition(value, _baseMinColorHsv[1], _baseMaxColorHsv[1]);
        hsv[2] = Transition(value, _baseMinColorHsv[2], _baseMaxColorHsv[2]);

        return hsv;
    }

    /**
     * Checks the no-value sentinel first, so it wins even if it lies inside or at the edge of
     * [min, max].
     */
    public int getColorCode(int value) {
        if (value == _noValue)
            return _baseNoColor;
        else if (value <= _minValue)
            return _baseMinColor;
        else if (value >= _maxValue)
            return _baseMaxColor;

        // The single-argument HSVToColor produces an opaque colour, so any alpha in the endpoint
        // colours is not carried into interpolated results.
        return Color.HSVToColor(Transition3(value));
    }
}
