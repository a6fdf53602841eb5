/*
 * Holds one USB device's bus location, IDs, descriptor strings and usb4java handle.
 */
package rennovik;

import org.usb4java.Device;

public class UsbDevice 
{
	int Bus;
	int Device;

	int idVendor;
	int idProduct;
	
	int iManufacturer, iProduct, iSerialNumber;
	
	String sManufacturer, sProduct, sSerialNumber;

	Device dev;  
}
