// Stand-in for the controlP5 GUI library, which no registry serves: draws the controls with the sketch and takes its mouse input.
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {
	static final int ACTIVE = 0xff00b4ea;
	static final int TAB_W = 70;
	static final int TAB_H = 18;

	final PApplet papplet;
	final List<Tab> tabs = new ArrayList<>();
	final List<Controller<?>> controllers = new ArrayList<>();
	final Tooltip tooltip = new Tooltip(this);
	PFont font;
	Tab active;
	Controller<?> dragged;
	float mouseX, mouseY;
	int lastMove;

	public ControlP5(PApplet theApplet) {
		papplet = theApplet;
		active = addTab("default");
		papplet.registerMethod("draw", this);
		papplet.registerMethod("mouseEvent", this);
	}

	public void setFont(PFont theFont) {
		font = theFont;
	}

	public Tab addTab(String theName) {
		Tab t = new Tab(theName);
		tabs.add(t);
		return t;
	}

	public Tab getTab(String theName) {
		for (Tab t : tabs) {
			if (t.name.equals(theName)) return t;
		}
		return null;
	}

	public Tooltip getTooltip() {
		return tooltip;
	}

	<C extends Controller<C>> C add(C c) {
		controllers.add(c);
		return c;
	}

	public Toggle addToggle(String theName) {
		return add(new Toggle(this, theName));
	}

	public Slider addSlider(String theName) {
		return add(new Slider(this, theName));
	}

	public DropdownList addDropdownList(String theName) {
		return add(new DropdownList(this, theName));
	}

	public Numberbox addNumberbox(String theName) {
		return add(new Numberbox(this, theName));
	}

	public Button addButton(String theName) {
		return add(new Button(this, theName));
	}

	public Textlabel addTextlabel(String theName) {
		return add(new Textlabel(this, theName));
	}

	public Textarea addTextarea(String theName) {
		return add(new Textarea(this, theName));
	}

	public Println addConsole(Textarea theTextarea) {
		return new Println(theTextarea);
	}

	/** Calls the sketch's public method named as the controller, when it has one. */
	void broadcast(Controller<?> c) {
		// Only the method named as the controller is called here; controlP5 also hands each
		// controller change to the sketch's controlEvent() as a ControlEvent, which this stub
		// calls only when a tab is activated.
		for (Method m : papplet.getClass().getMethods()) {
			if (m.getName().equals(c.name) && m.getParameterCount() == 1) {
				try {
					m.invoke(papplet, m.getParameterTypes()[0] == int.class ? (Object) (int) c.value : (Object) c.value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void activate(Tab t) {
		active = t;
		if (t.activateEvent) {
			try {
				papplet.getClass().getMethod("controlEvent", ControlEvent.class).invoke(papplet, new ControlEvent(t));
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The topmost controller of the active tab under the point, or null. */
	Controller<?> at(float x, float y) {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Controller<?> c = controllers.get(i);
			if (c.tab == active && c.inside(x, y)) return c;
		}
		return null;
	}

	public void draw() {
		PApplet p = papplet;
		p.pushStyle();
		if (font != null) p.textFont(font);
		p.textAlign(PApplet.LEFT, PApplet.CENTER);
		p.noStroke();
		for (int i = 0; i < tabs.size(); i++) {
			p.fill(tabs.get(i) == active ? ACTIVE : 0xff003652);
			p.rect(i * TAB_W, 0, TAB_W - 2, TAB_H);
			p.fill(0xffffffff);
			p.text(tabs.get(i).label, i * TAB_W + 4, TAB_H / 2);
		}
		for (Controller<?> c : controllers) {
			if (c.tab == active) {
				if (font != null) p.textFont(font);
				c.draw(p);
			}
		}
		tooltip.draw(p, at(mouseX, mouseY));
		p.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		float dy = e.getY() - mouseY;
		mouseX = e.getX();
		mouseY = e.getY();
		lastMove = papplet.millis();
		switch (e.getAction()) {
		case MouseEvent.PRESS:
			int iTab = (int) (mouseX / TAB_W);
			if (mouseY < TAB_H && iTab < tabs.size()) {
				activate(tabs.get(iTab));
			} else {
				dragged = at(mouseX, mouseY);
				if (dragged != null) dragged.press(mouseX, mouseY);
			}
			break;
		case MouseEvent.DRAG:
			if (dragged != null) dragged.drag(mouseX, dy);
			break;
		case MouseEvent.RELEASE:
			dragged = null;
			break;
		case MouseEvent.WHEEL:
			Controller<?> c = at(mouseX, mouseY);
			if (c != null) c.wheel(e.getCount());
			break;
		}
	}
}
