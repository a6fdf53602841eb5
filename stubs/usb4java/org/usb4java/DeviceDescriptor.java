// Stand-in for usb4java (profile stubs): the descriptor of a device; its strings have the indexes 1, 2 and 3.
package org.usb4java;

public final class DeviceDescriptor {
	Device device;

	public short idVendor() {
		return (short) device.vendor;
	}

	public short idProduct() {
		return (short) device.product;
	}

	/**
	 * The index is fixed here, unlike a real descriptor.
	 */
	public byte iManufacturer() {
		return 1;
	}

	public byte iProduct() {
		return 2;
	}

	public byte iSerialNumber() {
		return 3;
	}
}
