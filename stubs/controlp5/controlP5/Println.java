// Stand-in for the controlP5 GUI library: copies what is printed to System.out into a textarea.
package controlP5;

import java.io.OutputStream;
import java.io.PrintStream;

public class Println {
	Println(final Textarea theTextarea) {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				String s = theTextarea.text + new String(b, off, len);
				// the newest 20000 characters are kept
				theTextarea.setText(s.substring(Math.max(0, s.length() - 20000)));
			}
		}, true));
	}
}
