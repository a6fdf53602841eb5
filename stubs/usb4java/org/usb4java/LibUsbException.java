// Stand-in for usb4java (profile stubs): a libusb error.
package org.usb4java;

public final class LibUsbException extends RuntimeException {
	public LibUsbException(String message, int errorCode) {
		// Unlike usb4java, this stub does not keep errorCode for getErrorCode().
		super(message + ": " + LibUsb.strError(errorCode));
	}
}
