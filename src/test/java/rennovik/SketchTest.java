/*
 * Drives the rennoVik sketch in a real Processing window. start runs it under a given sketch
 * folder and waits until it has drawn a few frames, click posts a left press at a window point,
 * text reads a textarea's stored text, and close disposes sketch and frame. The tests check the
 * title and shutdown output of main, that saved settings return on the next start while a broken
 * config gives defaults, and tab switching, console capture and a minimum window size.
 */
package rennovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rennovik.ArtNetListenerTest.waitFor;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import controlP5.Textarea;
import processing.core.PApplet;
import processing.data.JSONObject;
import processing.event.MouseEvent;

public class SketchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static rennoVik start(File dir) throws Exception {
		rennoVik sketch = new rennoVik();
		// --sketch-path makes the given folder the sketch's own, so rennoVik.cfg is read from and
		// written to that test's temporary folder.
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, rennoVik.class.getName() }, sketch);
		// A frame count above 2 means draw has run several times, so setup has finished; waitFor
		// fails the test after about ten seconds otherwise.
		waitFor(() -> sketch.frameCount > 2);
		return sketch;
	}

	static void close(rennoVik sketch) {
		sketch.dispose();
		sketch.frame.dispose();
	}

	static void click(rennoVik sketch, int x, int y) {
		// Only the press is posted; Processing handles the queued event on the sketch's own
		// thread, so callers wait for its effect.
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
	}

	/** The text of a textarea, which rennoVik only writes. */
	static String text(Textarea ta) {
		try {
			// The field is not public to this package, so it is read by reflection and made
			// accessible first.
			Field f = Textarea.class.getDeclaredField("text");
			f.setAccessible(true);
			return (String) f.get(ta);
		} catch (ReflectiveOperationException e) {
			// Rethrown unchecked so that a missing field fails the test without every caller
			// declaring the checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void mainTitlesTheWindowAndClosingStops() throws Exception {
		rennoVik.main(new String[] { "Stage" });
		// A one-element array lets the lambda store the sketch it finds.
		rennoVik[] sketch = new rennoVik[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				// The frame is found by the title ending in the argument given to main, and the
				// sketch is the first component of its content pane.
				if (f.isDisplayable() && f.getTitle().endsWith(" - Stage")) sketch[0] = (rennoVik) ((JFrame) f).getContentPane().getComponent(0);
			}
			return sketch[0] != null && sketch[0].frameCount > 2;
		});
		assertTrue(sketch[0].uDMX.Connected());
		// System.out is swapped for a buffer only around close and restored in finally, so the
		// shutdown messages can be checked.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			close(sketch[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Exiting ..."));
		assertTrue(buf.toString().contains("ArtNet Stopped"));
		assertFalse(sketch[0].uDMX.Connected());
	}

	@Test
	public void saveWritesTheConfigThatTheNextStartReads() throws Exception {
		File dir = tmp.newFolder();
		File cfg = new File(dir, "rennoVik.cfg");
		rennoVik sketch = start(dir);
		sketch.sldUni.setValue(3);
		sketch.sldSub.setValue(5);
		sketch.ddChan.setValue(6);
		sketch.nmTBreak.setValue(100);
		sketch.nmTMark.setValue(20);
		sketch.nmTGap.setValue(10);
		click(sketch, 100, 8);
		click(sketch, 50, 140);
		waitFor(() -> cfg.length() > 0);
		JSONObject o = PApplet.loadJSONArray(cfg).getJSONObject(0);
		// The config is a JSON array whose first object holds the six settings by name; dropdown
		// value 6 is expected to mean 64 channels in use.
		assertEquals("3 5 6 100 20 10", o.getInt("Universe") + " " + o.getInt("Subnet") + " " + o.getInt("Channels") + " "
			+ o.getInt("TimeBreak") + " " + o.getInt("TimeMark") + " " + o.getInt("TimeGap"));
		assertEquals(3, sketch.artNetListener.getUniverse());
		assertEquals(5, sketch.artNetListener.getSubnet());
		assertEquals(64, sketch.iChanUsed);
		close(sketch);

		sketch = start(dir);
		// Controller values are floats, so the restored ints print as 3.0 and so on.
		assertEquals("3.0 5.0 6.0 100.0 20.0 10.0", sketch.sldUni.getValue() + " " + sketch.sldSub.getValue() + " " + sketch.ddChan.getValue() + " "
			+ sketch.nmTBreak.getValue() + " " + sketch.nmTMark.getValue() + " " + sketch.nmTGap.getValue());
		assertEquals(64, sketch.iChanUsed);
		close(sketch);

		// A config that is not valid JSON must not stop the start; the expected values are the
		// defaults, with all 512 channels in use.
		Files.writeString(cfg.toPath(), "[{broken");
		sketch = start(dir);
		assertEquals("0.0 9.0 88.0 8.0", sketch.sldUni.getValue() + " " + sketch.ddChan.getValue() + " " + sketch.nmTBreak.getValue() + " " + sketch.nmTMark.getValue());
		assertEquals(512, sketch.iChanUsed);
		close(sketch);
	}

	@Test
	public void tabsConsoleAndMinimumSize() throws Exception {
		rennoVik sketch = start(tmp.newFolder());
		click(sketch, 100, 8);
		// iTabActive follows the tab ids, so the second tab from the left gives 2 and the first
		// gives 1.
		waitFor(() -> sketch.iTabActive == 2);
		click(sketch, 10, 8);
		waitFor(() -> sketch.iTabActive == 1);

		System.out.println("a line for the console");
		assertTrue(text(sketch.taConsole).contains("a line for the console"));

		// The frame is shrunk below 200 by 200 and the sketch is expected to grow it back.
		sketch.frame.setSize(100, 100);
		waitFor(() -> sketch.frame.getWidth() >= 200 && sketch.frame.getHeight() >= 200);
		close(sketch);
	}
}
