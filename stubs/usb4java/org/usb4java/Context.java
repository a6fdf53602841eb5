// Stand-in for usb4java (profile stubs): a libusb context.
package org.usb4java;

public final class Context {
}
