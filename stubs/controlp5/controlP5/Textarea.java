// Stand-in for the controlP5 GUI library: a box of text lines, broken at '\n' and at its width, the newest shown.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Textarea extends Controller<Textarea> {
	/**
	 * Unlike controlP5's Textarea, which has getText(), this stub has no getter, so tests read
	 * this field by reflection.
	 */
	volatile String text = "";
	int lineHeight = 14;

	Textarea(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public Textarea setLineHeight(int theHeight) {
		lineHeight = theHeight;
		return this;
	}

	public Textarea setText(String theText) {
		text = theText;
		return this;
	}

	void draw(PApplet p) {
		p.fill(colorBackground);
		p.rect(x, y, width, height);
		p.textSize(lineHeight - 2);
		List<String> lines = new ArrayList<>();
		for (String s : text.split("\n", -1)) {
			do {
				int n = s.length();
				while (n > 1 && p.textWidth(s.substring(0, n)) > width - 8) n--;
				lines.add(s.substring(0, n));
				s = s.substring(n);
			} while (s.length() > 0);
		}
		int from = Math.max(0, lines.size() - height / lineHeight);
		p.fill(colorForeground);
		for (int i = from; i < lines.size(); i++) {
			p.text(lines.get(i), x + 4, y + (i - from + 0.5f) * lineHeight);
		}
	}
}
