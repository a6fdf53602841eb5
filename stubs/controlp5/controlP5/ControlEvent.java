// Stand-in for the controlP5 GUI library: the event that the sketch's controlEvent() gets when a tab is activated.
package controlP5;

public class ControlEvent {
	final Tab tab;

	ControlEvent(Tab theTab) {
		tab = theTab;
	}

	public boolean isTab() {
		return tab != null;
	}

	public Tab getTab() {
		return tab;
	}
}
