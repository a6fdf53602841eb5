// Stand-in for usb4java (profile stubs): the devices that getDeviceList found.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
	final List<Device> devices = new ArrayList<>();

	public Iterator<Device> iterator() {
		return devices.iterator();
	}
}
