/*
 * Holds a brightness as a fraction where 1.0 is full, converting to and from percent, permille and
 * 0..255 pixel values with rounding, e.g. 0.5 gives 50, 500 and 128.
 */
package com.pelnevik.app.library.brightness;

public class BrightnessValue {
	double value;
	
	public BrightnessValue(double value) {
		this.value = value;
	}
	
	/**
	 * Caps at 1.0 but not at 0, and any unparsable text sets full brightness 1.0.
	 */
	public void setFromPercentString(String percentString) {
		final String valString = percentString.replace("%", "");
		try {
			value = Double.parseDouble(valString) / 100;
			if (value > 1.0)
				value = 1.0;		
		} catch (Exception e) {
			value = 1.0;
		}
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	public void setPercent(int percent) {
		this.value = percent / 100f;
	}
	
	public void setPermille(int permille) {
		this.value = permille / 1000f;
	}
	
	public double getValue() {
		return value;
	}
	
	public int getPercent() {
		return (int) Math.round(value * 100);
	}
	
	public int getPermille() {
		return (int) Math.round(value * 1000);
	}
	
	public int getPixelValue() {
		return (int) Math.round(value * 255);
	}
	
	public String toString() {
		return String.format("%,03.0f", value * 100) + "%";
	}

	/**
	 * Scaling does not clamp; call clamp() to bring the result back into 0..1.
	 */
	public void scale(double scaleFactor) {
		this.value = this.value * scaleFactor;
	}
	
	public void scaleByPercent(int percent) {
		this.value = this.value * (percent / 100d);
	}
	
	public void clamp() {
		if (value > 1.0)
			value = 1.0;
		if (value < 0.0)
			value = 0.0;		
	}
}
