/*
 * Holds a color as a three-value array named xyz plus a separate brightness factor, and derives
 * RGB, sRGB, packed Android color ints, chromaticity, HSV and a correlated color temperature from
 * them on demand. Each setter updates xyz, brightness or both and clears all cached results. Each
 * getter recomputes only when its valid flag is false, then caches the result. setXyY, setSrgb,
 * setArgb and setHsv route their input through setRgb, so the stored xyz comes from a
 * max-normalized RGB triple. The array getters other than getNormalizedRgb return the cached array
 * itself.
 */
package com.pelnevik.app.library.color;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Wrapper class for getting the XYZ, RGB and sRGB, RGB bytes, temperature
 * from color
 */
public class ColorModel implements Serializable {
	private static final long serialVersionUID = 7805668237853161904L;
	/**
	 * Extra gain applied only in getSrgb, before brightness. A channel of 0.8 becomes 1.2, and
	 * toArgb later normalizes such results.
	 */
	private static final float boost = 1.5f;
	/**
	 * Row-major 3×3 matrices for multiplyMatrix. setRgb applies xyzToLmsMatrix, getLinearRgb
	 * applies lmsToRgbMatrix, setSrgb applies rgbToXyzMatrix, and getSrgb and getNormalizedRgb
	 * apply xyzToRgbMatrix.
	 */
	private static final float[] xyzToLmsMatrix = { 0.221f, 0.09149f, 0.17924f, 0.09116f, 0.37641f, 0.02026f, 0.00003f, 0.05489f, 0.94508f };
	private static final float[] lmsToRgbMatrix = { 4.967716f, -1.0733877f, -0.9191539f, -1.2068806f, 2.9258018f, 0.16617513f, 0.06993499f, -0.16990352f, 1.0484943f };
	private static final float[] rgbToXyzMatrix = { 0.4124564f, 0.3575761f, 0.1804375f, 0.2126729f, 0.7151522f, 0.0721750f, 0.0193339f, 0.1191920f, 0.9503041f };
	private static final float[] xyzToRgbMatrix = { 3.2404542f, -1.5371385f, -0.4985314f, -0.9692660f, 1.8760108f, 0.0415560f, 0.0556434f, -0.2040259f, 1.0572252f };
	/**
	 * Sixth-degree polynomial coefficients for getColorTemperature, highest power first: index 0
	 * multiplies the sixth power and index 6 is the constant. The first five sets are evaluated in
	 * the angle theta, the last two in C1.
	 */
	private static final double[] uLocusCoeffs = { -0.0037146, 0.0560614, -0.3307009, 0.9750013, -1.5008606, 1.1155590, -0.1773480 };
	private static final double[] invLocusCoeffs = { -0.0000323255, 0.0003570016, -0.0015897470, 0.0036196568, -0.0043534788, 0.0021595434, 0.0005308409 };
	private static final double[] locusCoeffsHigh = { -0.0026653835, 0.0417781315, -0.2731720220, 0.9535708880, -1.8739075840, 1.9649802510, -0.8583089270 };
	private static final double[] lumaCoeffsLow = { -23.5249500000, 271.8336500000, -1178.5121000000, 2511.7013600000, -2796.6888000000, 1492.8413600000, -232.7502700000 };
	private static final double[] lumaCoeffsHigh = { -1731364.9090000000, 27482732.9350000000, -181749963.5070000000, 640976356.9450000000, -1271412909.5600000000, 1344881606.1400000000, -592685060.6000000000 };
	private static final double[] luminanceCoeffsPos = { -943.5308300000, 21046.8274000000, -195000.6100000000, 960532.9350000000, -2652991.3800000000, 3895617.4200000000, -2375815.8000000000 };
	private static final double[] luminanceCoeffsNeg = { 508.5795600000, -13210.0700000000, 141015.3800000000, -793406.0050000000, 2485269.5400000000, -4114369.5800000000, 2815177.1000000000 };
	/**
	 * The stored color; every derived output is computed from it and brightness.
	 */
	float xyz[] = { 0, 0, 0 }; // XYZ value
	/**
	 * Multiplies the RGB and sRGB outputs. setRgb keeps it at most 1, but setBrightness and setXyY
	 * accept any value.
	 */
	float brightness = 1.0f; // Separate luminance value
	float linearRgb[] = { 0, 0, 0 };
	/**
	 * Each valid flag guards the cached value declared just before it, and invalidateCaches clears
	 * all of them together.
	 */
	boolean linearRgbValid = false;
	float srgb[] = { 0, 0, 0 };
	boolean srgbValid = false;
	int argb = 0x00000000;
	boolean argbValid = false;
	int srgbInt = 0x00000000;
	boolean srgbIntValid = false;
	float chromaticity[] = { 0, 0, 0 };
	boolean chromaticityValid = false;
	float colorTemperature = 0; // CCT
	/**
	 * Measured in units of 0.03 uv distance: 1 means 0.03 away from the locus, in both
	 * setFromTemperature and getColorTemperature.
	 */
	float duv = 0; // D_uv in CIE 1960 coordinates
	boolean temperatureValid = false;
	float hsv[] = { 0, 0, 0 };
	boolean hsvValid = false;

	public ColorModel() {
	}

	public ColorModel(float[] rgb) {
		setRgb(rgb);
	}

	public ColorModel(int argbColor) {
		setArgb(argbColor);
	}

	/**
	 * Copies the xyz values into this object's own array, along with brightness; every cached
	 * result, temperature included, is recomputed on first access.
	 */
	public ColorModel(ColorModel srcColor) {
		xyz[0] = srcColor.xyz[0];
		xyz[1] = srcColor.xyz[1];
		xyz[2] = srcColor.xyz[2];
		brightness = srcColor.brightness;
		invalidateCaches();
	}

	/**
	 * Must run after any change to xyz or brightness, or getters would return results for the
	 * previous color.
	 */
	private void invalidateCaches() {
		linearRgbValid = false;
		srgbValid = false;
		argbValid = false;
		srgbIntValid = false;
		chromaticityValid = false;
		temperatureValid = false;
		hsvValid = false;
	}

	/**
	 * Set color using blackbody temperature, D_uv, and brightness.
	 * @param temp Color temperature in K (1667-25000)
	 * @param duvV Distance from the Planckian blackbody locus in uv coordinates
	 * @param brightness Brightness (0-1)
	 */
	public void setFromTemperature(float temp, float duvV, float brightness) {
		// Clamp to the range the piecewise curves below cover, so 1000 K behaves as 1667 K.
		temp = temp < 1667f ? 1667f : temp;
		temp = temp > 25000f ? 25000f : temp;
		// Locus x is a cubic in 1/temp with a break at 4000 K; y is then a cubic in x with breaks
		// at 2222 K and 4000 K.
		float xc = (temp < 4000) ? (float) ((-2.66123904E8 / Math.pow(temp, 3) - 234358d / Math.pow(temp, 2)) + 877.6956f / temp + 0.17991000413894653d)
								: (float) ((-3.025846784E9 / Math.pow(temp, 3) + 2107038.0 / Math.pow(temp, 2)) + 222.6347d / temp + 0.24039d);
		float yc = (temp < 2222.0f) ? (float) (-1.1063814d * Math.pow(xc, 3) - 1.34811020d * Math.pow(xc, 2) + 2.18555832d * xc - 0.20219683d)
							: ((temp < 4000.0f) ? (float) (-0.9549476d * Math.pow(xc, 3) - 1.37418593d * Math.pow(xc, 2) + 2.09137015d * xc - 0.16748867d)
																: (float) (3.0817580d * Math.pow(xc, 3) - 5.87338670d * Math.pow(xc, 2) + 3.75112997d * xc - 0.37001483d));
		// Evaluates the same curves at temp + 1 to get a nearby second locus point, which gives
		// the local direction of the locus. temp is restored afterwards so the clamped value is
		// the one stored.
		temp += 1.0f;
		float xc2 = (temp < 4000) ? (float) ((-2.66123904E8 / Math.pow(temp, 3) - 234358d / Math.pow(temp, 2)) + 877.6956f / temp + 0.17991000413894653d)
								: (float) ((-3.025846784E9 / Math.pow(temp, 3) + 2107038d / Math.pow(temp, 2)) + 222.6347d / temp + 0.24039d);
		float yc2 = (temp < 2222.0f) ? (float) (-1.1063814d * Math.pow(xc2, 3) - 1.34811020d * Math.pow(xc2, 2) + 2.18555832d * xc2 - 0.20219683d)
							: ((temp < 4000.0f) ? (float) (-0.9549476d * Math.pow(xc2, 3) - 1.37418593d * Math.pow(xc2, 2) + 2.09137015d * xc2 - 0.16748867d)
																: (float) (3.0817580d * Math.pow(xc2, 3) - 5.87338670d * Math.pow(xc2, 2) + 3.75112997d * xc2 - 0.37001483d));
		temp -= 1.0f;
		// Converts both points from xy to CIE 1960 uv, the space in which D_uv is measured.
		float u = (4.0f * xc) / (-2.0f * xc + (12.0f * yc) + 3.0f);
		float v = (6.0f * yc) / (-2.0f * xc + (12.0f * yc) + 3.0f);
		float u2 = (4.0f * xc2) / (-2.0f * xc2 + (12.0f * yc2) + 3.0f);
		float v2 = (6.0f * yc2) / (-2.0f * xc2 + (12.0f * yc2) + 3.0f);
		// (u2, v2) becomes the step along the locus between the two points; its unit normal sets
		// the direction of the D_uv offset.
		u2 -= u;
		v2 -= v;
		// Moves perpendicular to the locus by 0.03 * duvV. For duvV = 1 the point shifts 0.03 in
		// uv; for duvV = -0.5 it shifts 0.015 to the other side.
		u = u + (v2 / (float) Math.sqrt((u2 * u2) + (v2 * v2)))
						* (0.03f * duvV);
		v = v - ((u2 / (float) Math.sqrt((u2 * u2) + (v2 * v2))) * (0.03f * duvV));
		// Inverse of the uv conversion, back to xy chromaticity.
		float x = 9 * u / ((6 * u) - (24 * v) + 12);
		float y = 3 * v / ((3 * u) - (12 * v) + 6);
		// setXyY clears all caches, so temperature and D_uv are stored afterwards and marked
		// valid. getColorTemperature then returns the clamped input instead of re-estimating it.
		setXyY(x, y, brightness);
		colorTemperature = temp;
		duv = duvV;
		temperatureValid = true;
	}

	/**
	 * Expresses the stored chromaticity in uv as an angle theta and a distance around (0.292,
	 * 0.24). Polynomials in theta give the locus distance and a first estimate, then a correction
	 * in log10 of that estimate is subtracted. Also sets duv.
	 */
	public float getColorTemperature() {
		if (!temperatureValid) {
			chromaticity = getChromaticity(); // Ensure we have the chromaticity
			float u = (4.0f * chromaticity[0]) / ((-2.0f * chromaticity[0]) + (12.0f * chromaticity[1]) + 3.0f);
			float v = (6.0f * chromaticity[1]) / ((-2.0f * chromaticity[0]) + (12.0f * chromaticity[1]) + 3.0f);
			double distance = Math.sqrt(Math.pow(u - 0.292, 2) + Math.pow(v - 0.24, 2));
			// atan only covers (-π/2, π/2); adding π to negative angles puts theta in [0, π).
			double theta = Math.atan((v - 0.24) / (u - 0.292));
			if (theta < 0) {
				theta += Math.PI;
			}
			double c_uv = uLocusCoeffs[0] * Math.pow(theta, 6) + uLocusCoeffs[1] * Math.pow(theta, 5)
						+ uLocusCoeffs[2] * Math.pow(theta, 4) + uLocusCoeffs[3] * Math.pow(theta, 3)
						+ uLocusCoeffs[4] * Math.pow(theta, 2) + uLocusCoeffs[5] * theta + uLocusCoeffs[6];
			// Signed distance from the locus at this angle; multiplying by about 1/0.03 gives the
			// units setFromTemperature takes.
			double D_uv = distance - c_uv;
			this.duv = (float) D_uv * 33.333336f;
			double T1;
			double T2;
			// The angle 2.54 splits the first estimate between two coefficient sets; both branches
			// subtract a term proportional to D_uv.
			if (theta < 2.54) {
				T1 = 1
						/ (invLocusCoeffs[0] * Math.pow(theta, 6) + invLocusCoeffs[1] * Math.pow(theta, 5)
								+ invLocusCoeffs[2] * Math.pow(theta, 4) + invLocusCoeffs[3] * Math.pow(theta, 3)
								+ invLocusCoeffs[4] * Math.pow(theta, 2) + invLocusCoeffs[5] * theta + invLocusCoeffs[6]);
				T2 = (lumaCoeffsLow[0] * Math.pow(theta, 6) + lumaCoeffsLow[1] * Math.pow(theta, 5)
						+ lumaCoeffsLow[2] * Math.pow(theta, 4) + lumaCoeffsLow[3] * Math.pow(theta, 3)
						+ lumaCoeffsLow[4] * Math.pow(theta, 2) + lumaCoeffsLow[5] * theta + lumaCoeffsLow[6]) * (c_uv + 0.01)
							/ distance * D_uv / 0.01;
			} else {
				T1 = 1
						/ (locusCoeffsHigh[0] * Math.pow(theta, 6) + locusCoeffsHigh[1] * Math.pow(theta, 5)
							+ locusCoeffsHigh[2] * Math.pow(theta, 4) + locusCoeffsHigh[3] * Math.pow(theta, 3)
							+ locusCoeffsHigh[4] * Math.pow(theta, 2) + locusCoeffsHigh[5] * theta + locusCoeffsHigh[6]);
				T2 = 1
						/ (lumaCoeffsHigh[0] * Math.pow(theta, 6) + lumaCoeffsHigh[1] * Math.pow(theta, 5)
							+ lumaCoeffsHigh[2] * Math.pow(theta, 4) + lumaCoeffsHigh[3] * Math.pow(theta, 3)
							+ lumaCoeffsHigh[4] * Math.pow(theta, 2) + lumaCoeffsHigh[5] * theta + lumaCoeffsHigh[6]) * (c_uv + 0.01)
							/ distance * D_uv / 0.01;
			}

			double Lstar = T1 - T2;
			double C1 = Math.log10(Lstar);
			// The sign of D_uv selects which correction coefficients apply.
			double temp = D_uv >= 0 ? (luminanceCoeffsPos[0] * Math.pow(C1, 6) + luminanceCoeffsPos[1] * Math.pow(C1,
							5) + luminanceCoeffsPos[2] * Math.pow(C1, 4) + luminanceCoeffsPos[3] * Math.pow(C1, 3)
							+ luminanceCoeffsPos[4] * Math.pow(C1, 2) + luminanceCoeffsPos[5] * C1 + luminanceCoeffsPos[6])
								: (luminanceCoeffsNeg[0] * Math.pow(C1, 6) + luminanceCoeffsNeg[1] * Math.pow(C1,
												5) + luminanceCoeffsNeg[2] * Math.pow(C1, 4) + luminanceCoeffsNeg[3] * Math.pow(
															C1,
															3) + luminanceCoeffsNeg[4] * Math.pow(C1, 2) + luminanceCoeffsNeg[5] * C1 + luminanceCoeffsNeg[6])
												* Math.pow(D_uv / 0.03, 2);
			this.colorTemperature = (float) (Lstar - temp);
			temperatureValid = true;
		}

		return colorTemperature;
	}

	/**
	 * Runs the full temperature estimate if needed, since duv is produced as a side effect of it.
	 */
	public float getDuv() {
		if (!temperatureValid) {
			getColorTemperature();
		}
		return duv;
	}

	/**
	 * Builds xyz from chromaticity with the middle value fixed at 1, so y must not be 0. The round
	 * trip through getLinearRgb and setRgb rescales xyz to the form setRgb stores. The brightness
	 * passed in then replaces the one setRgb derived.
	 */
	public void setXyY(float x, float y, float brightness) {
		xyz[0] = (x * 1) / y;
		xyz[1] = 1;
		xyz[2] = ((1 - x - y) * 1) / y;
		invalidateCaches();
		setRgb(getLinearRgb());
		this.brightness = brightness;
	}

	/**
	 * The first two entries are x and y, each component's share of the xyz sum. The third is 1
	 * over the largest getLinearRgb component, so it depends on brightness and is Infinity when
	 * that component is 0.
	 */
	public float[] getChromaticity() {
		if (!chromaticityValid) {
			chromaticity[0] = xyz[0] / (xyz[0] + xyz[1] + xyz[2]);
			chromaticity[1] = xyz[1] / (xyz[0] + xyz[1] + xyz[2]);
			float rgbClamped[] = getLinearRgb();
			float maxXyz = Math.max(Math.max(rgbClamped[0], rgbClamped[1]), rgbClamped[2]);
			chromaticity[2] = 1 / maxXyz;
			chromaticityValid = true;
		}

		return chromaticity;
	}

	public void setRgb(float[] rgb) {
		// Taken before normalizeRgb rescales rgb in place; taken afterwards it would always be 1.
		// For example, rgb (0.5, 0.25, 0) gives brightness 0.5 and stores (1, 0.5, 0) after
		// decoding and matrixing. All-zero rgb divides by zero in normalizeRgb and yields NaN.
		brightness = maxComponent(rgb);
		if (brightness > 1) {
			brightness = 1;
		}
		xyz = multiplyMatrix(decodeGamma(normalizeRgb(rgb)), xyzToLmsMatrix);
		invalidateCaches();
	}

	public void setArgb(int argb) {
		setRgb(argbToRgbFloats(argb));
	}

	/**
	 * Zeroes negatives before gamma encoding, since a negative base with a fractional exponent
	 * gives NaN. getArgb, getHsv and getChromaticity all build on this result.
	 */
	public float[] getLinearRgb() {
		if (!linearRgbValid) {
			linearRgb = multiplyMatrix(xyz, lmsToRgbMatrix);
			linearRgb = clampNonNegative(linearRgb);
			linearRgb = encodeGamma(linearRgb);
			linearRgb = scale(linearRgb, brightness);
			linearRgbValid = true;
		}

		return linearRgb;
	}

	/**
	 * Packs the linear path without the sRGB boost, unlike getColor.
	 */
	public int getArgb() {
		if (!argbValid) {
			argb = toArgb(getLinearRgb());
			argbValid = true;
		}

		return argb;
	}

	/**
	 * Setting brightness to 1 first makes getLinearRgb's scaling neutral during the round trip.
	 * setRgb then derives the stored xyz and a new brightness from the converted values.
	 */
	public void setSrgb(float[] rgb) {
		brightness = 1.0f;
		xyz = multiplyMatrix(decodeGamma(rgb), rgbToXyzMatrix);
		invalidateCaches();
		setRgb(getLinearRgb());
		invalidateCaches();
	}

	public void setSrgbArgb(int argb) {
		setSrgb(argbToRgbFloats(argb));
	}

	/**
	 * Like getLinearRgb but with xyzToRgbMatrix and the 1.5 boost, so components may exceed 1.
	 */
	public float[] getSrgb() {
		if (!srgbValid) {
			srgb = multiplyMatrix(xyz, xyzToRgbMatrix);
			srgb = clampNonNegative(srgb);
			srgb = encodeGamma(srgb);
			srgb = scale(srgb, boost);
			srgb = scale(srgb, brightness);
			srgbValid = true;
		}

		return srgb;
	}

	/**
	 * Returns the same int as getSrgbInt, including its cache.
	 */
	public int getColor() {
		return getSrgbInt();
	}

	public int getSrgbInt() {
		if (!srgbIntValid) {
			srgbInt = toArgb(getSrgb());
			srgbIntValid = true;
		}

		return srgbInt;
	}

	/** Get normalized RGB */
	public float[] getNormalizedRgb() {
		// Not cached: returns a new array whose largest component is 1, e.g. (0.6, 0.3, 0) becomes
		// (1, 0.5, 0). Black gives NaN components.
		float[] rgb = multiplyMatrix(xyz, xyzToRgbMatrix);
		rgb = clampNonNegative(rgb);
		rgb = encodeGamma(rgb);
		rgb = normalizeRgb(rgb);

		return rgb;
	}

	/** Get normalized RGB int */
	public int getRgbInt() {
		return toArgb(getNormalizedRgb());
	}

	/**
	 * No range check: values above 1 brighten outputs until toArgb normalizes them.
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
		invalidateCaches();
	}

	public float getBrightness() {
		return brightness;
	}

	/**
	 * Compares only stored xyz and brightness, with exact float equality; cached results are
	 * ignored.
	 */
	public boolean isSameAs(ColorModel otherColor) {
		if (otherColor == null) {
			return false;
		}
		return xyz[0] == otherColor.xyz[0] && xyz[1] == otherColor.xyz[1]
						&& xyz[2] == otherColor.xyz[2] && brightness == otherColor.brightness;
	}

	/**
	 * Derived from getArgb, the linear-path color, not from the sRGB output.
	 */
	public float[] getHsv() {
		if (!hsvValid) {
			Color.colorToHSV(getArgb(), hsv);
			hsvValid = true;
		}

		return hsv;
	}

	/**
	 * @param hsv Receives an array of 3 values, where hsv[0] is hue (0...359),
	 *            hsv[1] is saturation (0...1), and hsv[2] is value (0...1).
	 */
	public void setHsv(float[] hsv) {
		// Goes through an Android color int, so the HSV values are quantized to 8-bit RGB before
		// setArgb.
		setArgb(Color.HSVToColor(hsv));
	}

	/**
	 * A plain 1/2.2 power per channel, e.g. 0.5 becomes about 0.73; decodeGamma reverses it with
	 * 2.2, turning 0.5 into about 0.22.
	 */
	private float[] encodeGamma(float[] in) {
		float[] out = { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			out[i] = (float) Math.pow(in[i], 1 / 2.2);
		}
		return out;
	}

	private float[] decodeGamma(float[] in) {
		float[] out = { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			out[i] = (float) Math.pow(in[i], 2.2);
		}
		return out;
	}

	/**
	 * out[row] sums matrix[row*3 + col] * values[col], so row 1 uses elements 3 to 5.
	 */
	private float[] multiplyMatrix(float values[], float[] matrix) {
		float[] out = { 0, 0, 0 };
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				out[row] += matrix[row * 3 + col] * values[col];
			}
		}
		return out;
	}

	/**
	 * NaN fails the > 0 test and also becomes 0.
	 */
	private float[] clampNonNegative(float[] rgb) {
		float[] out = { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			if (rgb[i] > 0) {
				out[i] = rgb[i];
			} else {
				out[i] = 0;
			}
		}
		return out;
	}

	/**
	 * Writes into the given array and returns it, so a caller's own array is changed, as with the
	 * rgb passed to setRgb.
	 */
	private float[] scale(float[] in, float scale) {
		float[] out = in;
		for (int i = 0; i < 3; i++) {
			out[i] *= scale;
		}
		return out;
	}

	/**
	 * Divides by the largest component, e.g. (0.5, 0.25, 0) becomes (1, 0.5, 0), changing the
	 * input array through scale.
	 */
	private float[] normalizeRgb(float[] in) {
		float maxComponent = Math.max(in[0], Math.max(in[1], in[2]));
		return scale(in, 1 / maxComponent);
	}

	private float maxComponent(float[] in) {
		return Math.max(in[0], Math.max(in[1], in[2]));
	}

	/**
	 * Triples with a component above 1 are rescaled so the largest becomes 1, keeping the channel
	 * ratios. Others are rounded as they are, e.g. 0.5 gives 128. Color.rgb yields a fully opaque
	 * color.
	 */
	private int toArgb(float[] rgb) {
		float maxComponent = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
		if (maxComponent > 1) {
			rgb = normalizeRgb(rgb);
		}
		int r = Math.round(rgb[0] * 255);
		int g = Math.round(rgb[1] * 255);
		int b = Math.round(rgb[2] * 255);
		r = r > 0xff ? 0xff : r;
		g = g > 0xff ? 0xff : g;
		b = b > 0xff ? 0xff : b;
		return Color.rgb(r, g, b);
	}

	/**
	 * Alpha is dropped; each channel maps 0–255 onto 0–1.
	 */
	private float[] argbToRgbFloats(int argb) {
		return new float[] { Math.min(1.0f, Color.red(argb) / 255.0f),
				Math.min(1.0f, Color.green(argb) / 255.0f), Math.min(1.0f, Color.blue(argb) / 255.0f) };
	}
}
