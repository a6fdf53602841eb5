// Stand-in for usb4java (profile stubs): a USB device. The bus holds one uDMX; a test may attach or detach devices.
package org.usb4java;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Device {
	public static final List<Device> attached = new CopyOnWriteArrayList<>(List.of(new Device(1, 4, 0x16c0, 0x05dc, "www.anyma.ch", "uDMX", "0001")));

	final int bus, address, vendor, product;
	/** manufacturer, product and serial number, the string descriptors 1 to 3 */
	final String[] strings;
	/** the references held on it, taken by getDeviceList and refDevice */
	int refs;
	/** what the device was last sent: its 512 channel values, and break, mark and gap as the firmware takes them */
	public final byte[] channels = new byte[512];
	public final int[] timing = new int[3];

	/**
	 * Real usb4java Devices have no public constructor.
	 */
	public Device(int bus, int address, int vendor, int product, String... strings) {
		this.bus = bus;
		this.address = address;
		this.vendor = vendor;
		this.product = product;
		this.strings = strings;
	}
}
