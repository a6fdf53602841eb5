package rennovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.usb4java.Device;

/** Runs against the stand-in uDMX (profile stubs). */
public class uDMX_P5Test {
	Device udmx = Device.attached.get(0);

	@Test
	public void setCallsReachTheDeviceUntilClosed() {
		uDMX_P5 u = new uDMX_P5();
		assertTrue(u.Open(null));
		assertTrue(u.Connected());
		ByteBuffer bb = ByteBuffer.allocateDirect(3);
		bb.put(new byte[] { 1, 2, 3 });
		// Three values from channel 10 fill channels 10 to 12, and the count sent is returned.
		assertEquals(3, u.SetDmxValues((short) 10, bb, (short) 3));
		assertEquals(3, udmx.channels[12]);
		assertEquals(1, u.SetSingleDmxValue((short) 5, (short) 77));
		assertEquals(77, udmx.channels[5]);
		assertEquals(1, u.SetTiming((short) 100, (short) 10, (short) 0));
		// Timing 100, 10, 0 reaches the device as 105, 240, 255, so uDMX_P5 converts the values
		// before sending them.
		assertEquals("105 240 255", udmx.timing[0] + " " + udmx.timing[1] + " " + udmx.timing[2]);

		u.Close();
		assertFalse(u.Connected());
		assertEquals(0, u.SetDmxValues((short) 0, bb, (short) 3));
		assertEquals(0, u.SetSingleDmxValue((short) 5, (short) 1));
		assertEquals(0, u.SetTiming((short) 100, (short) 10, (short) 0));
	}

	@Test
	public void onlyAUdmxIsListedAndOpenedBySerial() {
		Device other = new Device(2, 7, 0x16c0, 0x05dc, "www.example.org", "uDMX", "0002");
		Device noSerial = new Device(3, 2, 0x16c0, 0x05dc, "www.anyma.ch", "uDMX");
		Device.attached.add(other);
		Device.attached.add(noSerial);
		try {
			uDMX_P5 u = new uDMX_P5();
			// Of three devices with the same vendor and product ids, two are listed, and the one
			// with serial 0002 but another manufacturer string is not opened.
			assertEquals(2, u.lstUsbDev.size());
			assertFalse(u.Open("0002"));
			assertTrue(u.Open("0001"));
			u.Close();
		} finally {
			Device.attached.remove(other);
			Device.attached.remove(noSerial);
		}
	}
}
