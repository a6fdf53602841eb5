// Stand-in for the controlP5 GUI library: the text shown beside the pointer while it rests on a controller.
package controlP5;

import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;

public class Tooltip {
	final ControlP5 cp5;
	final Map<Controller<?>, String> texts = new HashMap<>();
	int delay;

	Tooltip(ControlP5 theControlP5) {
		cp5 = theControlP5;
	}

	public void setDelay(int theMillis) {
		delay = theMillis;
	}

	public void register(Controller<?> theController, String theText) {
		texts.put(theController, theText);
	}

	public void register(String theName, String theText) {
		for (Controller<?> c : cp5.controllers) {
			if (c.name.equals(theName)) register(c, theText);
		}
	}

	void draw(PApplet p, Controller<?> c) {
		String s = texts.get(c);
		if (s == null || p.millis() - cp5.lastMove < delay) return;
		float w = p.textWidth(s) + 8;
		float tx = Math.max(0, Math.min(cp5.mouseX + 12, p.width - w));
		float ty = Math.min(cp5.mouseY + 12, p.height - 20);
		p.fill(0xffffffe0);
		p.rect(tx, ty, w, 20);
		p.fill(0xff000000);
		p.text(s, tx + 4, ty + 10);
	}
}
