// Stand-in for the controlP5 GUI library: a box that a click switches on (active colour) and off (background colour).
package controlP5;

import processing.core.PApplet;

public class Toggle extends Controller<Toggle> {
	Toggle(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public Toggle setValue(boolean theFlag) {
		return setValue(theFlag ? 1 : 0);
	}

	void draw(PApplet p) {
		p.fill(value != 0 ? ControlP5.ACTIVE : colorBackground);
		p.rect(x, y, width, height);
		p.fill(0xffffffff);
		p.text(caption, x + width + 4, y + height / 2);
	}

	void press(float mx, float my) {
		setValue(value == 0);
	}
}
