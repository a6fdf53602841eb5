// Stand-in for the controlP5 GUI library: a bar with the selected item; a click opens the item list below it.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class DropdownList extends Controller<DropdownList> {
	final List<String> labels = new ArrayList<>();
	final List<Integer> values = new ArrayList<>();
	int barHeight = 20;
	boolean open;

	DropdownList(ControlP5 theControlP5, String theName) {
		super(theControlP5, theName);
	}

	public DropdownList setBarHeight(int theHeight) {
		barHeight = theHeight;
		return this;
	}

	public DropdownList addItem(String theLabel, int theValue) {
		labels.add(theLabel);
		values.add(theValue);
		return this;
	}

	/** The items share the height below the bar, within the size and the window. */
	int itemHeight() {
		// Items that don't fit are made shorter here, down to one pixel each, whereas controlP5's
		// DropdownList keeps its item height and lets the list scroll.
		float h = Math.min(height, cp5.papplet.height - y) - barHeight;
		return (int) Math.max(1, Math.min(barHeight, h / Math.max(1, labels.size())));
	}

	boolean inside(float mx, float my) {
		return mx >= x && mx < x + width && my >= y && my < y + barHeight + (open ? labels.size() * itemHeight() : 0);
	}

	void draw(PApplet p) {
		p.fill(colorBackground);
		p.rect(x, y, width, barHeight);
		p.fill(0xffffffff);
		int i = values.indexOf((int) value);
		p.text((i < 0 ? "" : labels.get(i)) + (open ? " -" : " +"), x + 4, y + barHeight / 2);
		if (!open) return;
		int ih = itemHeight();
		p.textSize(Math.min(ih, barHeight - 4));
		for (i = 0; i < labels.size(); i++) {
			p.fill(values.get(i) == (int) value ? colorForeground : 0xff002030);
			p.rect(x, y + barHeight + i * ih, width, ih);
			p.fill(0xffffffff);
			p.text(labels.get(i), x + 4, y + barHeight + (i + 0.5f) * ih);
		}
	}

	void press(float mx, float my) {
		int i = (int) ((my - y - barHeight) / itemHeight());
		if (my >= y + barHeight && i < labels.size()) setValue(values.get(i));
		open = !open;
	}
}
