// Stand-in for the controlP5 GUI library: a bar filled up to its value, set from the mouse x.
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller<Slider> {
	int ticks;

	Slider(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public Slider setRange(float theMin, float theMax) {
		return range(theMin, theMax);
	}

	public Slider setNumberOfTickMarks(int theCount) {
		ticks = theCount;
		return this;
	}

	public Slider setValue(float theValue) {
		if (ticks > 1) {
			float step = (max - min) / (ticks - 1);
			theValue = min + Math.round((theValue - min) / step) * step;
		}
		return super.setValue(theValue);
	}

	void draw(PApplet p) {
		p.fill(colorBackground);
		p.rect(x, y, width, height);
		p.fill(colorForeground);
		p.rect(x, y, width * (value - min) / (max - min), height);
		p.fill(0xffffffff);
		p.text(ticks > 1 ? "" + Math.round(value) : "" + value, x + 4, y + height / 2);
		p.text(caption, x + width + 4, y + height / 2);
	}

	void press(float mx, float my) {
		drag(mx, 0);
	}

	void drag(float mx, float dy) {
		setValue(min + (mx - x) / width * (max - min));
	}
}
