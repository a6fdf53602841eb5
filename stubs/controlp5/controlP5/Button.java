// Stand-in for the controlP5 GUI library: a button whose click sets its value again and so broadcasts it.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {
	Button(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	void draw(PApplet p) {
		p.fill(colorBackground);
		p.rect(x, y, width, height);
		p.fill(0xffffffff);
		p.text(caption, x + 4, y + height / 2);
	}

	void press(float mx, float my) {
		setValue(value);
	}
}
