/*
 * Turns an sRGB int into HUSL by linearising each channel, mapping it to XYZ with M_INV, then to
 * LUV and polar LCh, and scaling the chroma by the largest in-gamut chroma for that lightness and
 * hue. The reverse path undoes each step using M. Lightness at the extremes is pinned, so white
 * and black come out with zero saturation.
 */
package com.brivitra.patientengagement.core.utilities.color;

import android.graphics.Color;

/**
 * Converts between sRGB colour ints and HUSL (HSLuv) through CIE XYZ, LUV and LCh.
 */
public final class ColorConverter {
    /**
     * M takes XYZ to linear RGB in the reverse conversion and in maxChroma, and M_INV goes the
     * other way. REF_U and REF_V are subtracted in the LUV step, and EPSILON and KAPPA choose and
     * scale the linear part of the lightness curve.
     */
    private static final double[][] M = {
            {3.240969941904521, -1.537383177570093, -0.498610760293},
            {-0.96924363628087, 1.87596750150772, 0.041555057407175},
            {0.055630079696993, -0.20397695888897, 1.056971514242878}};
    private static final double[][] M_INV = {
            {0.41239079926595, 0.35758433938387, 0.18048078840183},
            {0.21263900587151, 0.71516867876775, 0.072192315360733},
            {0.019330818715591, 0.11919477979462, 0.95053215224966}};
    private static final double REF_U = 0.19783000664283;
    private static final double REF_V = 0.46831999493879;
    private static final double KAPPA = 903.2962962;
    private static final double EPSILON = 0.0088564516;

    private ColorConverter() {
    }

    public static HuslColor convertColorToHUSLColor(int color) {
        double[] rgb = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = M_INV[i][0] * toLinear(rgb[0]) + M_INV[i][1] * toLinear(rgb[1]) + M_INV[i][2] * toLinear(rgb[2]);
        }
        // Black gives a zero sum and zero lightness, so u and v stay 0 instead of being divided by
        // zero.
        double sum = xyz[0] + 15 * xyz[1] + 3 * xyz[2];
        double l = yToL(xyz[1]);
        double u = 0;
        double v = 0;
        if (l != 0 && sum != 0) {
            u = 13 * l * (4 * xyz[0] / sum - REF_U);
            v = 13 * l * (9 * xyz[1] / sum - REF_V);
        }
        double c = Math.sqrt(u * u + v * v);
        double h = 0;
        // Near-zero chroma makes the hue meaningless, so greys keep hue 0; otherwise atan2's range
        // is shifted from (-180, 180] into [0, 360).
        if (c >= 1e-8) {
            h = Math.toDegrees(Math.atan2(v, u));
            if (h < 0) {
                h += 360;
            }
        }
        // For white, Y sums to just under 1 and the lightness comes out near 99.9999999999997;
        // this threshold still catches it, so white becomes saturation 0 and lightness 100.
        if (l > 99.9999999) {
            return new HuslColor(h, 0, 100);
        }
        if (l < 1e-8) {
            return new HuslColor(h, 0, 0);
        }
        // Saturation 100 means the chroma lies on the sRGB gamut edge for that lightness and hue.
        return new HuslColor(h, c / maxChroma(l, h) * 100, l);
    }

    public static int convertHUSLColorToColor(HuslColor husl) {
        double h = husl.getHue();
        double l = husl.getLightness();
        double c;
        if (l > 99.9999999) {
            l = 100;
            c = 0;
        } else if (l < 1e-8) {
            l = 0;
            c = 0;
        } else {
            c = maxChroma(l, h) / 100 * husl.getSaturation();
        }
        double hrad = Math.toRadians(h);
        double u = Math.cos(hrad) * c;
        double v = Math.sin(hrad) * c;
        double x = 0;
        double y = 0;
        double z = 0;
        if (l != 0) {
            double varU = u / (13 * l) + REF_U;
            double varV = v / (13 * l) + REF_V;
            y = l <= 8 ? l / KAPPA : Math.pow((l + 16) / 116, 3);
            x = -(9 * y * varU) / ((varU - 4) * varV - varU * varV);
            z = (9 * y - 15 * varV * y - varV * x) / (3 * varV);
        }
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            double linear = M[i][0] * x + M[i][1] * y + M[i][2] * z;
            // Out-of-gamut channels are clamped to 0..1 before scaling, so each channel always
            // ends in 0-255.
            rgb[i] = (int) Math.round(Math.max(0, Math.min(1, fromLinear(linear))) * 255);
        }
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Finds the shortest non-negative distance along hue h to the six lines where one linear
     * channel reaches 0 or 1 (t); that distance is the largest chroma still inside sRGB.
     */
    private static double maxChroma(double l, double h) {
        double hrad = Math.toRadians(h);
        double sub1 = Math.pow(l + 16, 3) / 1560896;
        double sub2 = sub1 > EPSILON ? sub1 : l / KAPPA;
        double min = Double.MAX_VALUE;
        for (int c = 0; c < 3; c++) {
            double m1 = M[c][0];
            double m2 = M[c][1];
            double m3 = M[c][2];
            for (int t = 0; t < 2; t++) {
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * l * sub2 - 769860 * t * l;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;
                double length = (top2 / bottom) / (Math.sin(hrad) - (top1 / bottom) * Math.cos(hrad));
                if (length >= 0) {
                    min = Math.min(min, length);
                }
            }
        }
        return min;
    }

    private static double yToL(double y) {
        // Below EPSILON, lightness is linear in Y; above it, the cube-root curve applies, so Y of
        // 0.214 gives about 53.4.
        return y <= EPSILON ? y * KAPPA : 116 * Math.cbrt(y) - 16;
    }

    private static double toLinear(double c) {
        // A channel of 0.5 becomes about 0.214 when linear; values at or below 0.04045 use the
        // straight segment.
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    private static double fromLinear(double c) {
        return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    }
}
