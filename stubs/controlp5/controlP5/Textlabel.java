// Stand-in for the controlP5 GUI library: a line of text.
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller<Textlabel> {
	String text = "";

	Textlabel(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public Textlabel setText(String theText) {
		text = theText;
		return this;
	}

	void draw(PApplet p) {
		p.fill(0xffffffff);
		p.text(text, x, y + height / 2);
	}
}
