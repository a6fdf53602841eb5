// Stand-in for usb4java (profile stubs): a libusb whose devices are Device.attached; a uDMX takes its three vendor requests
// and prints what each set.
package org.usb4java;

import java.nio.ByteBuffer;

public final class LibUsb {
	public static final byte REQUEST_TYPE_VENDOR = 0x40;
	public static final byte RECIPIENT_DEVICE = 0x00;
	public static final byte ENDPOINT_OUT = 0x00;

	public static final int ERROR_NO_DEVICE = -4;
	public static final int ERROR_NOT_FOUND = -5;

	public static int init(Context context) {
		return 0;
	}

	public static void exit(Context context) {
	}

	public static int getDeviceList(Context context, DeviceList list) {
		for (Device device : Device.attached) list.devices.add(refDevice(device));
		return list.devices.size();
	}

	public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
		if (unrefDevices) list.devices.forEach(LibUsb::unrefDevice);
		list.devices.clear();
	}

	public static Device refDevice(Device device) {
		device.refs++;
		return device;
	}

	public static void unrefDevice(Device device) {
		device.refs--;
	}

	public static int getBusNumber(Device device) {
		return device.bus;
	}

	public static int getDeviceAddress(Device device) {
		return device.address;
	}

	public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
		descriptor.device = device;
		return 0;
	}

	public static int open(Device device, DeviceHandle handle) {
		// libusb frees a device with its last reference; opening it then is a use after free
		if (device.refs < 1) throw new IllegalStateException("device used after its last reference was dropped");
		if (!Device.attached.contains(device)) return ERROR_NO_DEVICE;
		handle.device = device;
		return 0;
	}

	public static void close(DeviceHandle handle) {
		handle.device = null;
	}

	public static String getStringDescriptor(DeviceHandle handle, byte index) {
		return handle.device != null && index >= 1 && index <= handle.device.strings.length ? handle.device.strings[index - 1] : null;
	}

	public static int getStringDescriptorAscii(DeviceHandle handle, byte index, StringBuffer string) {
		String s = getStringDescriptor(handle, index);
		if (s == null) return ERROR_NOT_FOUND;
		string.append(s);
		return s.length();
	}

	public static String errorName(int errorCode) {
		// Every other code, 0 included, gives LIBUSB_ERROR_OTHER here; libusb names each, e.g.
		// LIBUSB_SUCCESS for 0.
		return errorCode == ERROR_NO_DEVICE ? "LIBUSB_ERROR_NO_DEVICE" : errorCode == ERROR_NOT_FOUND ? "LIBUSB_ERROR_NOT_FOUND" : "LIBUSB_ERROR_OTHER";
	}

	public static String strError(int errorCode) {
		return errorCode == ERROR_NO_DEVICE ? "No such device (it may have been disconnected)" : errorCode == ERROR_NOT_FOUND ? "Entity not found" : "Other error";
	}

	/**
	 * The timeout is ignored here; libusb gives up after that many milliseconds with
	 * LIBUSB_ERROR_TIMEOUT.
	 */
	public static int controlTransfer(DeviceHandle handle, byte bmRequestType, byte bRequest, short wValue, short wIndex, ByteBuffer data, long timeout) {
		Device d = handle.device;
		if (d == null || !Device.attached.contains(d)) return ERROR_NO_DEVICE;
		String set = "";
		switch (bRequest) {
		case 0x01: // one channel: wIndex the channel, wValue the value
			d.channels[wIndex] = (byte) wValue;
			set = "channel " + wIndex + " = " + wValue;
			break;
		case 0x02: // wValue channels from channel wIndex on, from the data
			set = "channels " + wIndex + ".." + (wIndex + wValue - 1) + " =";
			for (int i = 0; i < wValue; i++) {
				d.channels[wIndex + i] = data.get(i);
				if (i < 8) set += " " + (data.get(i) & 0xff);
			}
			break;
		case 0x04: // the timing: break in wValue, mark in wIndex, gap in the data byte
			d.timing[0] = wValue;
			d.timing[1] = wIndex;
			d.timing[2] = data.get(0) & 0xff;
			set = "timing " + wValue + " " + wIndex + " " + d.timing[2];
			break;
		}
		System.out.println(String.format("uDMX stand-in: request 0x%02x, %s", bRequest, set));
		return data.capacity();
	}
}
