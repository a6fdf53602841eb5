// Stand-in for usb4java (profile stubs): an open device, or none once closed.
package org.usb4java;

public final class DeviceHandle {
	Device device;
}
