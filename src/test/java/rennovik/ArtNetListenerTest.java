/*
 * Sends hand-built ArtDmx packets over the loopback to UDP port 6454 and checks that an
 * ArtNetListener keeps them apart by subnet and universe; send and waitFor are reused by
 * DmxOutputTest and SketchTest. The listener is stopped in a finally block even when an assertion
 * fails.
 */
package rennovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ArtNetListenerTest {

	/** Sends an ArtDmx packet for subnet / universe to this machine's port 6454. */
	static void send(int subnet, int universe, byte[] data) throws Exception {
		// The header is 18 bytes: the 8-byte ID, the 2-byte opcode, six bytes of version,
		// sequence, physical, subnet/universe and net, then the 2-byte length.
		ByteBuffer bb = ByteBuffer.allocate(18 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The opcode goes out little-endian as 00 50, and subnet and universe share one byte, so
		// subnet 2 and universe 3 give 0x23.
		bb.put("Art-Net\0".getBytes()).putShort((short) 0x5000).put(new byte[] { 0, 14, 0, 0, (byte) (subnet << 4 | universe), 0 });
		// The data length, unlike the opcode, is big-endian.
		bb.order(ByteOrder.BIG_ENDIAN).putShort((short) data.length).put(data);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(bb.array(), bb.capacity(), InetAddress.getLoopbackAddress(), 6454));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 polls 50 ms apart, about ten seconds; the assert after the loop turns a
		// timeout into a test failure.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void dmxLandsInTheArrayOfItsSubnetAndUniverse() throws Exception {
		ArtNetListener listener = new ArtNetListener();
		listener.setSubnet(2);
		listener.setUniverse(3);
		listener.startArtNetEx();
		try {
			send(2, 3, new byte[] { 1, (byte) 200 });
			send(2, 4, new byte[] { 9, 9 });
			// The universe-4 packet is sent last and is the one awaited; the asserts then expect
			// getValueAt to read subnet 2, universe 3, which the 9s must not reach.
			waitFor(() -> listener.getInputDmxArray(2, 4)[0] == 9);
			assertEquals(200, (int) listener.getValueAt(1));
			assertEquals(1, (int) listener.getValueAt(0));
		} finally {
			listener.stopArtNet();
		}
	}
}
