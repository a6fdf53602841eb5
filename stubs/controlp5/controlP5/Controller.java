// Stand-in for the controlP5 GUI library: what every controller has, its setters chained as its own type.
package controlP5;

import processing.core.PApplet;

public abstract class Controller<T extends Controller<T>> {
	final ControlP5 cp5;
	final String name;
	String caption;
	Tab tab;
	float x, y, value;
	float min = -Float.MAX_VALUE, max = Float.MAX_VALUE;
	int width = 100, height = 20;
	int colorForeground = 0xff00698c, colorBackground = 0xff003652;
	boolean broadcast = true;

	Controller(ControlP5 theControlP5, String theName) {
		cp5 = theControlP5;
		name = theName;
		caption = theName;
		tab = cp5.getTab("default");
	}

	@SuppressWarnings("unchecked")
	T self() {
		return (T) this;
	}

	public T setPosition(float theX, float theY) {
		x = theX;
		y = theY;
		return self();
	}

	public T setSize(int theWidth, int theHeight) {
		width = theWidth;
		height = theHeight;
		return self();
	}

	public T setCaptionLabel(String theLabel) {
		caption = theLabel;
		return self();
	}

	public T setColorForeground(int theColor) {
		colorForeground = theColor;
		return self();
	}

	public T setColorBackground(int theColor) {
		colorBackground = theColor;
		return self();
	}

	public T setBroadcast(boolean theFlag) {
		broadcast = theFlag;
		return self();
	}

	public T setValue(float theValue) {
		value = Math.max(min, Math.min(max, theValue));
		if (broadcast) cp5.broadcast(this);
		return self();
	}

	public float getValue() {
		return value;
	}

	public T moveTo(Tab theTab) {
		tab = theTab;
		return self();
	}

	T range(float theMin, float theMax) {
		min = theMin;
		max = theMax;
		value = Math.max(min, Math.min(max, value));
		return self();
	}

	boolean inside(float mx, float my) {
		return mx >= x && mx < x + width && my >= y && my < y + height;
	}

	abstract void draw(PApplet p);

	void press(float mx, float my) {
	}

	void drag(float mx, float dy) {
	}

	void wheel(int count) {
	}
}
