// Stand-in for the controlP5 GUI library: a number in a box, changed by dragging or with the mouse wheel.
package controlP5;

import processing.core.PApplet;

public class Numberbox extends Controller<Numberbox> {
	float multiplier = 1, scrollSensitivity = 1;
	int decimals = 2, direction;

	Numberbox(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public Numberbox setRange(float theMin, float theMax) {
		return range(theMin, theMax);
	}

	public Numberbox setMultiplier(float theMultiplier) {
		multiplier = theMultiplier;
		return this;
	}

	public Numberbox setScrollSensitivity(float theSensitivity) {
		scrollSensitivity = theSensitivity;
		return this;
	}

	public Numberbox setDecimalPrecision(int theDecimals) {
		decimals = theDecimals;
		return this;
	}

	public Numberbox setDirection(int theDirection) {
		direction = theDirection;
		return this;
	}

	void draw(PApplet p) {
		p.fill(colorBackground);
		p.rect(x, y, width, height);
		p.fill(0xffffffff);
		// truncated like the (int) casts of the callers, so that what is shown is what is stored
		double scale = Math.pow(10, decimals);
		p.text(String.format("%." + decimals + "f", Math.floor(value * scale) / scale), x + 4, y + height / 2);
		p.text(caption, x, y + height + 10);
	}

	void drag(float mx, float dy) {
		// direction 1 is up and down, and up counts up
		if (direction == 1) setValue(value - dy * multiplier);
	}

	void wheel(int count) {
		setValue(value - count * scrollSensitivity);
	}
}
