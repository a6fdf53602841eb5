package rennovik;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

import processing.core.PApplet;

class uDMX_P5 {
    // uDMX interface class, based on libusb
    
    List <UsbDevice> lstUsbDev = null;
    
    DeviceHandle uDMXhandle = null;
    
    Context context = null;    
    
    boolean bConnected = false;
    
    String strCSM = "JDJhJDA1JHdxNkI1dUlHOURzdW11MUNxVWtkVXVRb3pUR2RVN0k4dGZpUjJTQUo4TUVBSVNRMEVDYVVD"; // Crypted Manufacturer String
    String strCSP = "JDJhJDA1JHdxNkI1dUlHOURzdW11MUNxVWtkVXVCT0hYbWZpc1UwWUFBUUhLNDhWOHp6aHJWMFVtcXU2"; // Crypted Product String
    String strManufacturer = "www.anyma.ch";
    String strProduct = "uDMX";
    String strVID = "16c0";
    String strPID = "05dc"; 
    String strTr = " / ";
    Crypt cr = null;
    
 
    
    /**
     * Class initialization.<br>
     */    

    uDMX_P5() {
        
        try {
            // The key text joins "VID:PID", product and manufacturer with " / " and ends with a
            // space. If Crypt fails here, cr stays null.
            String strCr = strVID + ":" + strPID + strTr + strProduct +strTr + strManufacturer + " ";
            cr = new Crypt(strCr);
        }
        catch (Exception ex) {
            PApplet.println("Exception: error initializing uDMX_P5 -> ");
        }
        lstUsbDev = new ArrayList<>();
        

        context = new Context();
     
        // libusb has to be initialised on this context before any list or open call. A failure
        // throws from the constructor.
        int result = LibUsb.init(context);
        if (result < 0) {
            throw new LibUsbException("Unable to initialize libusb", result);
        }

        ListDevices();
        
    }
       
    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the libusb context created in the constructor.
            LibUsb.exit(context);
        } finally {
            super.finalize();
        }
    } 
    /**
    * Lists USB devices and If the provided Device Description matches, adds this device to the Device List 
    * for further operations.<br><br>
    * @return success
    */        

    public boolean ListDevices(){
        
        DeviceList list = new DeviceList();
        int result = LibUsb.getDeviceList(context, list);
        if (result < 0) {
            throw new LibUsbException("Unable to get device list", result);
        }
     
        try {
 
        for (Device device: list) {
            int address = LibUsb.getDeviceAddress(device);    
            int busNumber = LibUsb.getBusNumber(device);
            DeviceDescriptor descriptor = new DeviceDescriptor();
            result = LibUsb.getDeviceDescriptor(device, descriptor);
            if (result < 0) {
                throw new LibUsbException("Unable to read device descriptor", result);
            }
            // Only devices with VID 0x16c0 and PID 0x05dc are opened for further checks. These
            // values match strVID and strPID.
            if (descriptor.idVendor() != 0x16c0 || descriptor.idProduct() != 0x05dc) {
                continue;
            }
            
                DeviceHandle handle = new DeviceHandle();
                result = LibUsb.open(device, handle);
                if (result < 0) {
                    // unable to open or no permissions
                    PApplet.println(String.format("LibUsb.open(%d-%d) failed: <%d %s %s>", descriptor.idVendor(), descriptor.idProduct(), result, LibUsb.errorName(result), LibUsb.strError(result)));                    
                    continue;
                } 

                StringBuffer strBuff = new StringBuffer();
                int iRes = LibUsb.getStringDescriptorAscii(handle, descriptor.iManufacturer(), strBuff);
                
                // Logged as a hint only. The string descriptors are still read below and may come
                // back null.
                if (iRes == LibUsb.ERROR_NOT_FOUND) {
                    PApplet.println(String.format("getStringDescriptorAscii <%d / %d %s %s> " + "On Windows try using libusbk", descriptor.iManufacturer(), iRes, LibUsb.errorName(iRes), LibUsb.strError(iRes)));
                }
                
                String sManufacturer = LibUsb.getStringDescriptor(handle, descriptor.iManufacturer());
                String sProduct = LibUsb.getStringDescriptor(handle, descriptor.iProduct()); 
                String sSerialNumber = LibUsb.getStringDescriptor(handle, descriptor.iSerialNumber());
                
                // The handle is needed only to read the string descriptors. The device is opened
                // again in Open().
                if (handle != null) LibUsb.close(handle);

                // The strings are null when a descriptor could not be read, and such a device is
                // skipped.
                if (sManufacturer != null && sProduct != null) {
                    if (sManufacturer.equals(strManufacturer) && sProduct.equals(strProduct)) {

                        // Both the vendor/product IDs and the plain string match must already
                        // hold. The device is kept only if both strings also pass the Crypt
                        // comparison.
                        if(!cr.crypt2Compare(sManufacturer,strCSM) || !cr.crypt2Compare(sProduct,strCSP)) {
                            continue;                                                                
                        }                        
                        
                        UsbDevice usbDev = new UsbDevice();
                        usbDev.Bus = busNumber;
                        usbDev.Device = address;
                        usbDev.idVendor = descriptor.idVendor();
                        usbDev.idProduct = descriptor.idProduct();
                        usbDev.iManufacturer = descriptor.iManufacturer();
                        usbDev.sManufacturer = sManufacturer;
                        usbDev.iProduct = descriptor.iProduct();
                        usbDev.sProduct = sProduct;
                        usbDev.iSerialNumber = descriptor.iSerialNumber();
                        usbDev.sSerialNumber = sSerialNumber;
                        usbDev.dev = LibUsb.refDevice(device);
                        
                        lstUsbDev.add(usbDev);
                        
                        PApplet.println(String.format("uDMX <%s> found on Bus %03d, Device %03d", sSerialNumber, busNumber, address));
                        
                    }
                }

            
            } 
        } 
        finally {

            // The second argument unreferences the devices while the list is freed. The Device
            // objects stored in lstUsbDev hold a reference of their own until Close().
            LibUsb.freeDeviceList(list, true);

        }

        // Always returns true. Failures either throw LibUsbException or only skip a device.
        return true; 
        
    } 
    
    /** 
    * Connection state of the active uDMX device.<br><br>
    * @return success
    */  
        
    public boolean Connected(){
        // Set only by a successful Open() and cleared by Close().
        return bConnected;
    }

    /** 
    * Opens uDMX device with given serial number. Leave empty to get the first available device. <br>
    * <br><br>
    * @param strSerial SerialNumber String of the uDMX device 
    * @return success
    */       

    public boolean Open(String strSerial){

        UsbDevice usbDev = null;
        DeviceList list = null;
        int result;
        
        // Open() only chooses among devices collected by ListDevices(). It does no scan of its own
        // beyond the retry after LIBUSB_ERROR_NO_DEVICE.
        if (lstUsbDev.size() < 1) return false;
        
        if (strSerial == null || strSerial.length() == 0) {
            usbDev = lstUsbDev.get(0);
        }
        else {
            for (UsbDevice dev : lstUsbDev) {
                // The loop does not stop at a match, so with duplicate serial numbers the last
                // matching device in the list is opened.
                if (strSerial.equals(dev.sSerialNumber)) {
                    usbDev = dev;
                } 
            }            
        }
        
        if (usbDev == null) return false;
             
        if (usbDev != null) {
        
            if (bConnected) {
                LibUsb.close(uDMXhandle);
                bConnected = false;
            }
            uDMXhandle = new DeviceHandle();

            result = LibUsb.open(usbDev.dev, uDMXhandle);            
            
            // A stored Device can go stale after a re-enumeration. The device is looked up again
            // by bus number and address in a fresh list, and the open is retried once.
            if (result == LibUsb.ERROR_NO_DEVICE) {
                list = new DeviceList();
                result = LibUsb.getDeviceList(context, list);
                if (result < 0) {
                    PApplet.println(String.format(" LibUsb.getDeviceList() failed: <%d %s %s>", result, LibUsb.errorName(result), LibUsb.strError(result)));
                    return false;
                }
                else {
                    boolean bFound = false;
                    for (Device device: list) {
                        int address = LibUsb.getDeviceAddress(device);    
                        int busNumber = LibUsb.getBusNumber(device);
                        if (address == usbDev.Device && busNumber == usbDev.Bus) {
                            PApplet.println("Device found for opening after ERROR_NO_DEVICE");
                            LibUsb.unrefDevice(usbDev.dev);
                            usbDev.dev = LibUsb.refDevice(device);
                            bFound = true;
                            break;
                        }
                    }
                    // device still missing: keep reporting LIBUSB_ERROR_NO_DEVICE
                    result = bFound ? LibUsb.open(usbDev.dev, uDMXhandle) : LibUsb.ERROR_NO_DEVICE; 
                    LibUsb.freeDeviceList(list, true);
                }
            }    
            
            
            if (result < 0) {
                PApplet.println(String.format("LibUsb.open(%s-%s) failed: <%d %s %s>", usbDev.sManufacturer, usbDev.sProduct, result, LibUsb.errorName(result), LibUsb.strError(result)));
                return false;
            } 
        }

        PApplet.println("uDMX <" + usbDev.sSerialNumber+"> opened");    
        bConnected = true;
            
        return true;
       
    }    
    
    /** 
    * Closes a previously opened uDMX device. If successful, Connected() returns false.<br><br>
    * @return success
    */   

    public boolean Close(){
        
        if (uDMXhandle != null) {
                try {
                    // Closing also empties the found-device list and releases its devices, so
                    // Open() returns false until ListDevices() runs again.
                    for (UsbDevice dev : lstUsbDev) LibUsb.unrefDevice(dev.dev);
                    lstUsbDev.clear();
                    LibUsb.close(uDMXhandle);
                } catch (Exception ex) {
                    PApplet.println(String.format("Close() Exception %s", ex.getMessage()));
                } finally {
                    uDMXhandle = null;
                    bConnected = false;
                }
                return true;
            
        }
        return true;
    }    

    /**
     * Maps a time to the firmware byte as 255 minus 1.5 times the value, truncated: 100 gives 255
     * - 150 = 105, 0 gives 255, and 170 gives 0. Larger inputs fall below 0.
     */
    private short Time2FirmwareTime(int iTime) {
        return (short)(255-(int)(1.5*iTime));
    }
    
    /** 
    * Sets the timing of the uDMX interface. Mainly for DMX512 usage.<br><br>
    * @param iTimeBreak [0..] DMX Break time
    * @param iTimeMark  [0..] DMX Mark time
    * @param iTimeGap   [0..] DMX MAB time
    * @return bytes transferred
    */      

    public int SetTiming(short iTimeBreak, short iTimeMark, short iTimeGap){
               
        // Without an open handle nothing is sent, and 0 is returned as the transferred byte count.
        if(!bConnected) return 0;
        
        ByteBuffer data = ByteBuffer.allocateDirect(1);
        data.put((byte) Time2FirmwareTime(iTimeGap));
        
        // The break and mark times travel in the wValue and wIndex fields of the setup packet, and
        // only the gap time goes in the one-byte data stage. Request 0x04 selects timing, and the
        // timeout is 50 ms.
        int result = LibUsb.controlTransfer(uDMXhandle, (byte)(LibUsb.REQUEST_TYPE_VENDOR | LibUsb.RECIPIENT_DEVICE | LibUsb.ENDPOINT_OUT) ,(byte) 0x04, Time2FirmwareTime(iTimeBreak), Time2FirmwareTime(iTimeMark), data, 50);
        
    return result;
    }
        
    /** 
    * Sets a single DMX512 channel value of the uDMX interface.<br><br>
    * @param iChan Channel to set the value
    * @param iDmxVal DMX value to set
    * @return bytes transferred
    */    

    public int SetSingleDmxValue(short iChan, short iDmxVal){

        if(!bConnected) return 0;
        
        ByteBuffer data = ByteBuffer.allocateDirect(1);

        // Request 0x01 sends the value in wValue and the channel in wIndex. The one-byte buffer is
        // allocated but never filled.
        int result = LibUsb.controlTransfer(uDMXhandle, (byte)(LibUsb.REQUEST_TYPE_VENDOR | LibUsb.RECIPIENT_DEVICE | LibUsb.ENDPOINT_OUT),(byte)(0x01), iDmxVal, iChan, data, 50);

    return result;
    }
    
    /** 
    * Sets the DMX512 values of the uDMX interface.<br><br>
    * @param iChanStart Channel to set the value
    * @param bufVal ByteBuffer of the input Data.
    * @param sBytes2Transfer   Bytes to transfer.
    * @return bytes transferred
    */       

    public int SetDmxValues(short iChanStart, ByteBuffer bufVal, short sBytes2Transfer){
        
        if(!bConnected) return 0;
        
        // Request 0x02 sends the byte count in wValue and the start channel in wIndex. The data
        // stage is taken from bufVal, with a 500 ms timeout.
        int result = LibUsb.controlTransfer(uDMXhandle, (byte)(LibUsb.REQUEST_TYPE_VENDOR | LibUsb.RECIPIENT_DEVICE | LibUsb.ENDPOINT_OUT),(byte)0x02, sBytes2Transfer, iChanStart, bufVal, 500);
      
    return result;
    }


}
