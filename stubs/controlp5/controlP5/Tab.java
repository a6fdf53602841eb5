// Stand-in for the controlP5 GUI library: a tab, drawn as a label along the top edge.
package controlP5;

public class Tab {
	final String name;
	String label;
	int id;
	boolean activateEvent;

	Tab(String theName) {
		name = theName;
		label = theName;
	}

	public Tab setLabel(String theLabel) {
		label = theLabel;
		return this;
	}

	public Tab setId(int theId) {
		id = theId;
		return this;
	}

	public Tab activateEvent(boolean theFlag) {
		activateEvent = theFlag;
		return this;
	}

	public int getId() {
		return id;
	}
}
