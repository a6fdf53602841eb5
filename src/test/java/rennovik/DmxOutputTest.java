package rennovik;

import static rennovik.ArtNetListenerTest.send;
import static rennovik.ArtNetListenerTest.waitFor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.usb4java.Device;

/** Art-Net in, through the running sketch, out to the stand-in uDMX (profile stubs). */
public class DmxOutputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void artNetReachesTheUdmxBlockByBlockAndAfterAReconnect() throws Exception {
		// This is the uDMX the stub bus starts with, which other tests also take by index 0.
		Device udmx = Device.attached.get(0);
		rennoVik sketch = SketchTest.start(tmp.newFolder());
		try {
			waitFor(() -> sketch.uDMX.Connected());
			// no periodic full refresh during the test, so each transfer is one of the changed blocks
			sketch.lLastTransfer = System.currentTimeMillis() + 600000;
			byte[] data = new byte[512];
			data[0] = 10;
			data[500] = (byte) 200;
			send(0, 0, data);
			waitFor(() -> udmx.channels[0] == 10 && udmx.channels[500] == (byte) 200);

			data[64] = 1;
			send(0, 0, data);
			// Only channel 64 changed, so only its 64-channel block 64..127 should go out.
			waitFor(() -> SketchTest.text(sketch.taConsole).contains("channels 64..127 = 1 0"));
			data[400] = 2;
			data[450] = 3;
			send(0, 0, data);
			// Channels 400 and 450 lie in blocks 384..447 and 448..511, expected as one transfer
			// 384..511.
			waitFor(() -> SketchTest.text(sketch.taConsole).contains("channels 384..511 ="));

			// after a reconnect the current values go out with the periodic full refresh
			sketch.lLastTransfer = System.currentTimeMillis();
			// Once detached, the stub answers every transfer with no device.
			Device.attached.remove(udmx);
			data[70] = 5;
			send(0, 0, data);
			waitFor(() -> !sketch.uDMX.Connected());
			Device.attached.add(udmx);
			waitFor(() -> sketch.uDMX.Connected() && udmx.channels[70] == 5);
		} finally {
			if (!Device.attached.contains(udmx)) Device.attached.add(0, udmx);
			SketchTest.close(sketch);
		}
	}
}
