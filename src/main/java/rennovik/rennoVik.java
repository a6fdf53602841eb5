/*
 * Forwards ArtNet DMX input to a USB DMX interface from a Processing sketch with a controlP5
 * interface. setup() builds four tabs, loads the first object of rennoVik.cfg into universe,
 * subnet, channel-count exponent and break/mark/gap timing, then starts the ArtNetListener and
 * opens the uDMX_P5 device. Each draw() frame retries whichever of the two is down, at most once
 * per 100 ms. While the ArtNet tab is active, draw() also snapshots the input, draws it as bars
 * and sends the changed 64-channel blocks, the whole range when six or more changed, with a forced
 * full resend every 3 s. Save() pushes the Setup tab values to the listener and device and writes
 * the config back.
 */
package rennovik;

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.DropdownList;
import controlP5.Numberbox;
import controlP5.Println;
import controlP5.Slider;
import controlP5.Tab;
import controlP5.Textarea;
import controlP5.Textlabel;
import controlP5.Toggle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class rennoVik extends PApplet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Command-line arguments copied by main(); only the first element is used, as a suffix in the
	 * window title.
	 */
	private static String[] arArgs = null;

	/**
	 * Time of the last transfer in which every block counted as changed; drives the 3000 ms forced
	 * refresh in draw().
	 */
	long lLastTransfer;
	/**
	 * Time of the last reconnect attempt, so draw() retries at most once per 100 ms.
	 */
	long lLastTry;
	
	ControlP5 cp5;
	Textarea taConsole;
	Println console;
	Textarea taInfo;
	
	Toggle tgAN;
	Toggle tgDM;
	Slider sldUni;
	Slider sldSub;
	DropdownList ddChan;
	Numberbox nmTBreak;
	Numberbox nmTMark;
	Numberbox nmTGap;
	
	/**
	 * Tab ids set in setup(): 1 ArtNet, 2 Setup, 3 Info, 4 Debug. draw() displays and transfers
	 * only while this is 1.
	 */
	int iTabActive = 1;
	
	boolean bMinimized = false;
	
	int iMinWidth = 200;
	int iMinHeight = 200;
	
	final static int CHANNELS_MAX = 512;
	/**
	 * Number of bars drawn, recomputed each frame from the window width.
	 */
	int iChanDisplay = CHANNELS_MAX;
	/**
	 * Two to the power of the DDChan exponent, e.g. exponent 9 gives 512; sets how many 64-channel
	 * blocks are compared.
	 */
	int iChanUsed = CHANNELS_MAX;
	
	ArtNetListener artNetListener;

	/**
	 * Snapshot of the ArtNet input taken in the current frame.
	 */
	byte[] arDmx;
	/**
	 * Copy of the data as last sent, compared block by block with arDmx to find changes.
	 */
	byte[] arDmx2Usb;
	
	uDMX_P5 uDMX = null;
	
	public void setup() {
		size(600, 200);
		
		if (this.frame != null) {
			this.frame.setResizable(true);
		}

		textSize(16);
		changeAppIcon(loadImage("uDMX.png"));

		colorMode(PApplet.RGB, 256);
		
		PFont p = createFont("Arial", 16, true);
		
		cp5 = new ControlP5(this);
		cp5.setFont(p);	
		
		Tab tbSetup = cp5.addTab("Setup");
		Tab tbInfo = cp5.addTab("Info");
		Tab tbDebug = cp5.addTab("Debug");
		
		cp5.getTab("default").setLabel("ArtNet").setId(1).activateEvent(true);
		tbSetup.setId(2).activateEvent(true);
		tbInfo.setId(3).activateEvent(true);
		tbDebug.setId(4).activateEvent(true);
		
		cp5.getTooltip().setDelay(500);
		
		tgAN = cp5.addToggle("tgAN").setCaptionLabel("").setPosition(5, 20).setColorForeground(0).setColorBackground(color(255,0,0)).setSize(10, 10);
		cp5.getTooltip().register(tgAN, "BLUE: Artnet OK, RED: Artnet not started");
		
		tgDM = cp5.addToggle("tgDM").setCaptionLabel("").setPosition(5, 35).setColorForeground(0).setColorBackground(color(255,0,0)).setSize(10, 10);
		cp5.getTooltip().register(tgDM, "BLUE: uDMX OK, RED: uDMX not connected");

		// Broadcasting is off while the value is set, so building the slider fires no event.
		sldUni = cp5.addSlider("Universe").setBroadcast(false).setRange(0, 15).setValue(0).setPosition(20,30).setSize(90, 20).setNumberOfTickMarks(16).setBroadcast(true);
		cp5.getTooltip().register("Universe", "sets the ArtNet universe");
		sldSub = cp5.addSlider("Subnet").setBroadcast(false).setRange(0, 15).setValue(0).setPosition(20,70).setSize(90, 20).setNumberOfTickMarks(16).setBroadcast(true);
		cp5.getTooltip().register("Subnet", "sets the ArtNet subnet");

		ddChan = cp5.addDropdownList("DDChan").setPosition(230, 50).setSize(60, 200).setBarHeight(20);
		
		// Item values are exponents 0 to 9 and labels are the powers printed as doubles, such as
		// "512.0"; setValue(9) selects 512 by default.
		for(int i = 0; i < 10; i++) {
			ddChan.addItem("" + Math.pow(2, i), i);
		}
		ddChan.setValue(9);
		
		Textlabel lblChan = cp5.addTextlabel("lblChan").setText("Channels").setPosition(290,30);
		
		nmTBreak = cp5.addNumberbox("nmTBreak").setPosition(440, 30).setSize(60,20).setScrollSensitivity(1.0f).setMultiplier(0.1f).setDecimalPrecision(0).setValue(0).setRange(88, 170).setCaptionLabel("Break");
		nmTBreak.setDirection(1);

		nmTMark = cp5.addNumberbox("nmTMark").setPosition(440, 70).setSize(60,20).setScrollSensitivity(1.0f).setMultiplier(0.1f).setDecimalPrecision(0).setValue(0).setRange(8, 170).setCaptionLabel("Mark");
		nmTMark.setDirection(1);

		nmTGap = cp5.addNumberbox("nmTGap").setPosition(440, 110).setSize(60,20).setScrollSensitivity(1.0f).setMultiplier(0.1f).setDecimalPrecision(0).setValue(0).setRange(0, 170).setCaptionLabel("Gap");
		nmTGap.setDirection(1);
		
		// controlP5 calls Save(int) for this button by name; broadcast is off during setValue so
		// Save() is not run before artNetListener exists.
		Button btnSave = cp5.addButton("Save").setBroadcast(false).setPosition(20,120).setSize(80,40).setValue(1).setBroadcast(true);
		cp5.getTooltip().register("Save", "saves the selected settings");
		
		sldUni.moveTo(tbSetup);
		sldSub.moveTo(tbSetup);
		lblChan.moveTo(tbSetup);
		ddChan.moveTo(tbSetup);
		nmTBreak.moveTo(tbSetup);
		nmTMark.moveTo(tbSetup);
		nmTGap.moveTo(tbSetup);
		btnSave.moveTo(tbSetup);

		taInfo = cp5.addTextarea("txtInfo").setPosition(10,25).setSize(580,140).setLineHeight(14).setColorBackground(color(30,30,30)).setColorForeground(color(255,255,255));
		taInfo.moveTo(tbInfo);
		
		taInfo.setText("___ rennoVik ___"
			+ "\n"
			+ "\nthe java version of uDMXArtnet also by makers.example"
			+ "\nVersion 1.0.0"
			+ "\n"
			+ "\nbased on and build with"
			+ "\n- artnet4j - https://github.com/Eliosoft/artnet4j-elios/"
			+ "\n- controlP5 - http://www.sojamo.de/libraries/controlP5/"
			+ "\n- processing - https://processing.org/"
			+ "\n- proclipsing - https://code.google.com/p/proclipsing/"
			+ "\n- eclipse - https://eclipse.org/"
			+ "\n"
		);
		
		taConsole = cp5.addTextarea("txtConsole").setPosition(10,25).setSize(580,140).setLineHeight(14).setColorBackground(color(30,30,30)).setColorForeground(color(255,255,255));
		console = cp5.addConsole(taConsole);
		taConsole.moveTo(tbDebug);
		
		colorMode(PApplet.RGB, 256);
		
		// Resizing the frame below iMinWidth by iMinHeight snaps it back through
		// setMinDimension().
		this.frame.addComponentListener(new ComponentListener() {
			public void componentResized(ComponentEvent e) {
				Component comp = e.getComponent();		
				
				if(comp.equals(frame)) {
					setMinDimension();
				}
			}

			// called when the component has become visible.
			public void componentShown(ComponentEvent e) {}
			// called when this component is moved.
			public void componentMoved(ComponentEvent e) {}
			// called when the component has been hidden.
			public void componentHidden(ComponentEvent e) {}
		});
		
		Runtime.getRuntime().addShutdownHook(new Thread(this::dispose));
		
		this.println("Starting rennoVik ...");
		
		artNetListener = new ArtNetListener();
		
		JSONObject cfg = readConfig();
		
		if(cfg == null) {
			artNetListener.setUniverse(0);
			artNetListener.setSubnet(0);
			iChanUsed = CHANNELS_MAX;
		}
		else {
			int iUni = cfg.getInt("Universe", 0);
			int iSub = cfg.getInt("Subnet", 0);
			
			// "Channels" holds the exponent, not the channel count; the default 9 means 512
			// channels.
			int iChanExp = cfg.getInt("Channels", 9);
			
			artNetListener.setUniverse(iUni);
			artNetListener.setSubnet(iSub);

			sldUni.setValue(iUni);
			sldSub.setValue(iSub);

			ddChan.setValue(iChanExp);
			
			nmTBreak.setValue(cfg.getInt("TimeBreak", 88));
			nmTMark.setValue(cfg.getInt("TimeMark", 8));
			nmTGap.setValue(cfg.getInt("TimeGap", 0));
			
			iChanUsed = (int) Math.pow(2, iChanExp);
		}
		
		artNetListener.startArtNetEx();

		uDMX = new uDMX_P5();
		
		uDMX.Open(null);
		
		if(uDMX.Connected()) {
			// clear the last used channel and apply the DMX timing
			uDMX.SetSingleDmxValue((short) (iChanUsed-1), (short) 0);
			uDMX.SetTiming((short) nmTBreak.getValue(), (short) nmTMark.getValue(), (short) nmTGap.getValue());
		}
		
		// Both timers start now, so the first retry waits 100 ms and the first forced refresh 3 s.
		lLastTry = (new Date()).getTime();
		lLastTransfer = lLastTry;
	}

	// exit(), a dispose() and closing the window (its System.exit runs the shutdown hook set in
	// setup()) end the sketch here; stop() pauses the sketch, so it runs once.
	@Override
	public void dispose() {
		if(! paused) {
			stop();
		}
		super.dispose();
	}

	@Override
	public void stop() {
		this.println("Exiting ...");

		uDMX.Close();
		
		artNetListener.stopArtNet();

		super.stop();
		System.runFinalization();
	}
	
	/**
	 * Scales the image into a 16x16 offscreen graphic for the frame icon, then sets the title; any
	 * exception is swallowed, and a failure before the title line leaves the title unchanged.
	 */
	void changeAppIcon(PImage img) {
		try {
			PGraphics pg = createGraphics(16, 16, "processing.core.PGraphicsJava2D");
			pg.beginDraw();
			pg.image(img, 0, 0, 16, 16);
			pg.endDraw();
			frame.setIconImage(pg.image);
			frame.setTitle("uDMXArtnetP5" + (arArgs != null && arArgs.length > 0 ? " - " + arArgs[0] : ""));
		} catch (Exception e) {
		}
	}

	/**
	 * Grows the frame back to at least iMinWidth by iMinHeight, calling setSize only if a side was
	 * too small.
	 */
	private void setMinDimension() {
		Dimension dm = frame.getSize();
		boolean bResize = false;
		
		if(dm.width < iMinWidth) {
			dm.width = iMinWidth;
			bResize = true;
		}
		
		if(dm.height < iMinHeight) {
			dm.height = iMinHeight;
			bResize = true;
		}
		
		if(bResize) {
			frame.setSize(dm);
		}
	}
	
	public void draw() {
		background(0, 0, 0);
		
		// When the window is iconified, displayDMXInput() skips drawing bars.
		bMinimized = (frame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED;

		long lNow = (new Date()).getTime();
		
		// A stopped listener is restarted and a disconnected device is closed, listed and
		// reopened, both within one 100 ms throttle.
		if(! artNetListener.Started() || ! uDMX.Connected()) {
			long lDiff = lNow - lLastTry;
			
			if(lDiff >= 100) {
				if(! artNetListener.Started()) {
					artNetListener.stopArtNet();
					artNetListener.startArtNetEx();
				}
				if(! uDMX.Connected()) {
					uDMX.Close();
					uDMX.ListDevices();
					uDMX.Open(null);
					
					if(uDMX.Connected()) {
						// clear the last used channel and apply the DMX timing
						uDMX.SetSingleDmxValue((short) (iChanUsed-1), (short) 0);
						uDMX.SetTiming((short) nmTBreak.getValue(), (short) nmTMark.getValue(), (short) nmTGap.getValue());
					}
				}
				
				lLastTry = lNow;
			}
		}
		
		if(iTabActive == 1) {
			// Cloned so the block comparisons and the final copy into arDmx2Usb all use one fixed
			// snapshot.
			arDmx = artNetListener.getCurrentInputDmxArray().clone();

			// The new buffer is zero-filled, so on the first frame every block holding a nonzero
			// value counts as changed.
			if(arDmx2Usb == null || arDmx2Usb.length < arDmx.length) {
				arDmx2Usb = new byte[arDmx.length];
			}
			
			displayDMXInput();
			
			displayStatus();

			// Nothing changed and less than 3 s since the last full transfer: nothing is sent.
			if(Arrays.equals(arDmx, arDmx2Usb) && lNow - lLastTransfer < 3000) {
				return;
			}
			
			// 512 channels give 8 blocks; fewer than 64 channels still give one block.
			int iMaxBlocks = Math.max(iChanUsed / 64, 1);
			int bChanged = 0;
			byte bTrans = 0;
			int iOffset = 0;
			int iChans;
			int iChanged = 0;
			
			// Bit i of bChanged marks block i as differing, or as due because 3 s have passed.
			for(int i = 0; i < iMaxBlocks; i++) {
				byte[] ar64 = Arrays.copyOfRange(arDmx, i * 64, (i+1) * 64);
				byte[] ar64Usb = Arrays.copyOfRange(arDmx2Usb, i * 64, (i+1) * 64);
				
				if(! Arrays.equals(ar64, ar64Usb) || lNow - lLastTransfer >= 3000) {
					bChanged |= 1 << i;
					
					iChanged++;
				}
			}
			
			// Full range from offset 0, kept only by the branch for six or more changed blocks.
			iChans = Math.min(iChanUsed, CHANNELS_MAX);
			
			while(bChanged != 0) {
				// With fewer than six changed blocks, one contiguous run is sent per loop pass.
				// Example: blocks 1 and 2 changed give bChanged 6, which matches the two-block
				// patterns; shifting once reaches 3, so iPos 1 sends 128 channels from offset 64
				// and bTrans 6 clears both bits.
				if(iChanged < 6) {
					// Only masks that are exactly five adjacent bits match; any other mask falls
					// through to shorter runs.
					if(bChanged == 31 || bChanged == 62 || bChanged == 124 || bChanged == 248) {
						int iPos = 0;
						int bChg = bChanged;
						while((bChg & 31) != 31) {
							bChg = bChg >> 1;
							iPos++;
						}
						iOffset = iPos * 64;
						iChans = 64 * 5;
						bTrans = (byte) (31 << iPos);
					}
					else if(bChanged == 15 || bChanged == 30 || bChanged == 60 || bChanged == 120 || bChanged == 240) {
						int iPos = 0;
						int bChg = bChanged;
						while((bChg & 15) != 15) {
							bChg = bChg >> 1;
							iPos++;
						}
						iOffset = iPos * 64;
						iChans = 64 * 4;
						bTrans = (byte) (15 << iPos);
					}
					else if(bChanged == 7 || bChanged == 14 || bChanged == 28 || bChanged == 56 || bChanged == 112 || bChanged == 224) {
						int iPos = 0;
						int bChg = bChanged;
						while((bChg & 7) != 7) {
							bChg = bChg >> 1;
							iPos++;
						}
						iOffset = iPos * 64;
						iChans = 64 * 3;
						bTrans = (byte) (7 << iPos);
					}
					else if(bChanged == 3 || bChanged == 6 || bChanged == 12 || bChanged == 24 || bChanged == 48 || bChanged == 96 || bChanged == 192) {
						int iPos = 0;
						int bChg = bChanged;
						while((bChg & 3) != 3) {
							bChg = bChg >> 1;
							iPos++;
						}
						iOffset = iPos * 64;
						iChans = 64 * 2;
						bTrans = (byte) (3 << iPos);
					}
					else {
						// Any other mask sends its lowest set block alone. Example: bChanged 5
						// sends block 0 first, leaving 4, which then sends 64 channels from offset
						// 128.
						int iPos = 0;
						int bChg = bChanged;
						while((bChg & 1) != 1) {
							bChg = bChg >> 1;
							iPos++;
						}
						iOffset = iPos * 64;
						iChans = 64;
						bTrans = (byte) (1 << iPos);
					}
				}
				else {
					// The byte 255 widens to -1, whose complement is 0, so one transfer of the
					// full range clears every bit.
					bTrans = (byte)255;
				}
				
				ByteBuffer bbDmxData = ByteBuffer.allocateDirect(iChans);
				byte[] arDmxOut = Arrays.copyOfRange(arDmx, iOffset, iOffset + iChans);
				
				bbDmxData.clear();
				bbDmxData.put(arDmxOut);
				
				if(artNetListener.Started() && uDMX.Connected()) {
					int result = uDMX.SetDmxValues((short) iOffset, bbDmxData, (short) iChans);
				
					// A short write closes the device and returns before arDmx2Usb is updated, so
					// the unsent blocks still differ next frame.
					if(result != iChans) {
						uDMX.Close();
						return;
					}
				}
				
				// bTrans is sign-extended when widened; e.g. 248 becomes -8 as a byte, and ~(-8)
				// is 7, which still clears bits 3 to 7.
				bChanged &= ~bTrans;
			}
			
			// Only a transfer where every block counted as changed, as after the 3 s timeout,
			// restarts the refresh timer.
			if(iChanged >= iMaxBlocks) {
				lLastTransfer = lNow;
			}
			
			arDmx2Usb = arDmx.clone();
		}
	}
	
	void displayDMXInput() {
		if(bMinimized) {
			return;
		}

		// Height is taken as at least 41 so the bar area iHeightMin-40 stays positive.
		int iHeightMin = Math.max(41, height);
		
		stroke(32, 192f);
		fill(128, 192f);

		// Uses the previous frame's iChanDisplay with integer division; at width 600 with 279
		// bars, 559/279 gives 2 px.
		float barW = Math.max((width-41) / iChanDisplay, 2);
		
		// Bars are at least 2 px wide, so at width 600 no more than 279 channels are shown, and
		// never more than iChanUsed.
		iChanDisplay = Math.max(Math.min((width-41) / 2, iChanUsed), 1);
		
		for(int i = 0; i < iChanDisplay; i++) {
			// Values 0 to 255 map to 0 to iHeightMin-40 pixels, a 160 px maximum at height 200,
			// drawn up from iHeightMin-20.
			float barH = floor(map(artNetListener.toInt(arDmx[i]), 0, 255, 0, iHeightMin-40));
			rect(19 + (barW * i), iHeightMin-20 - barH, barW, barH);
		}
	}
	
	void displayStatus() {
		fill(255, 255, 255);
		
		tgAN.setValue(artNetListener.Started());
		tgDM.setValue(uDMX.Connected());
		
		// Shows shown channels, used channels and frame rate along the bottom edge.
		text(String.format("[%d | %d] %.0f fps" , iChanDisplay, iChanUsed, frameRate), 10, height-2);
	}
	
	/**
	 * Applies the slider, dropdown and timing values to the running listener and device, then
	 * stores them.
	 */
	public void Save(int theValue) {
		int iUniverse = (int)sldUni.getValue();
		int iSubnet = (int)sldSub.getValue();
		
		artNetListener.setUniverse(iUniverse);
		artNetListener.setSubnet(iSubnet);
		iChanUsed = (int) Math.pow(2, ddChan.getValue());
		uDMX.SetTiming((short) nmTBreak.getValue(), (short) nmTMark.getValue(), (short) nmTGap.getValue());

		writeConfig();
	}
	
	/**
	 * Returns the first object of the saved array, or null when the file is empty, missing or
	 * unreadable.
	 */
	JSONObject readConfig() {
		try {
			JSONArray values;
			
			values = loadJSONArray("rennoVik.cfg");
			
			if(values == null || values.size() < 1) {
				return null;
			}
			
			return values.getJSONObject(0);
		}
		catch(Exception ex) {
			// a missing or unreadable config falls back to defaults
		}
		
		return null;
	}

	/**
	 * Writes a one-element array in the same layout readConfig() reads; "Channels" stores the
	 * dropdown exponent.
	 */
	void writeConfig() {
		JSONObject uDMXArtnetCfg = new JSONObject();
		
		uDMXArtnetCfg.setString("SerialNumber", "");
		uDMXArtnetCfg.setInt("Universe", artNetListener.getUniverse());
		uDMXArtnetCfg.setInt("Subnet", artNetListener.getSubnet());
		uDMXArtnetCfg.setInt("Channels", (int)ddChan.getValue());
		uDMXArtnetCfg.setInt("TimeBreak", (int)nmTBreak.getValue());
		uDMXArtnetCfg.setInt("TimeMark", (int)nmTMark.getValue());
		uDMXArtnetCfg.setInt("TimeGap", (int)nmTGap.getValue());
		
		JSONArray values = new JSONArray();
		values.append(uDMXArtnetCfg);
		
		saveJSONArray(values, "rennoVik.cfg");
	}

	// Handle ControlP5 Elements
	public void controlEvent(ControlEvent theControlEvent) {
	  // Only tab events are used; they record which tab is shown for draw().
	  if(theControlEvent.isTab()) {
	    iTabActive = theControlEvent.getTab().getId();
	  }
	}

	public static void main(final String[] _args) {
		// Kept statically because PApplet.main is started without these arguments.
		arArgs = _args.clone();
		
		PApplet.main(new String[] { rennoVik.class.getName() });
	}
}
