/*
 * Runs an ArtNet server and stores the DMX payload of each incoming ArtDmx packet in a 16 × 16
 * table of 512-byte buffers, indexed by subnet and universe. startArtNet creates and starts the
 * server, then registers a listener whose callback copies packet data into the table; stopArtNet
 * tears the server down. The current subnet and universe choose which buffer
 * getCurrentInputDmxArray and getValueAt read, and changing either one restarts the server. Values
 * are kept as signed Java bytes and converted to 0–255 when read.
 */
package rennovik;

import ch.bildspur.artnet.ArtNetException;
import ch.bildspur.artnet.ArtNetServer;
import ch.bildspur.artnet.events.ArtNetServerListener;
import ch.bildspur.artnet.packets.ArtDmxPacket;
import ch.bildspur.artnet.packets.ArtNetPacket;

import java.net.SocketException;

import processing.core.PApplet;

/**
 * Receives ArtNet DMX data and keeps the last values of every subnet / universe.
 * 
 */
class ArtNetListener 
{
	public static final int DMX_CHANNELS_COUNT = 512;
	
	private static final int SUBNET_COUNT	= 16;
	private static final int UNIVERSE_COUNT	= 16;
	
	private int inPort 		= 6454;
	private int outPort 	= 6454;
	private String broadcastAddress = "255.255.255.255";

	private int currentSubnet	= 0;
	private int currentUniverse	= 0;
	
	private boolean started = false;
	
	/**
	 * The listener callback writes these buffers in place, and getters return them by reference,
	 * so callers see later packets in the same array.
	 */
	private byte[][][] inputDmxArrays	= new byte[SUBNET_COUNT][UNIVERSE_COUNT][DMX_CHANNELS_COUNT];

	private ArtNetServer artNetServer = null;
	

	public void startArtNetEx() 
	{
		try 
		{
			startArtNet();
		} 
		catch (SocketException e)
		{
			PApplet.println(e);
		} 
		catch (ArtNetException e) 
		{
			PApplet.println(e);
		}
	}

	public void startArtNet() throws SocketException, ArtNetException
	{
		// Starting again stops the existing server first, so the old server is released before a
		// new one binds the ports.
		if(artNetServer != null)
		{
			stopArtNet();
			started= false;
		}
		
		artNetServer = new ArtNetServer(inPort, outPort);
		artNetServer.setBroadcastAddress(broadcastAddress);
		artNetServer.start();
	
		initArtNetReceiver();
		
		PApplet.println(
			"ArtNet started (broadcast: "+broadcastAddress+
			", in: "+ inPort + ", out: " + outPort+") " +
			"Universe "+ currentUniverse +" / "+
			"Subnet "+ currentSubnet	
		);
		
		started = true;
	}

	public void stopArtNet()
	{
		if(artNetServer != null)
		{
			artNetServer.stop();
			artNetServer = null;
			started = false;
			PApplet.println( "ArtNet Stopped" );
		}
	}
	
	private void initArtNetReceiver()
	{
		artNetServer.addListener(new ArtNetServerListener() 
		{
			@Override
			public void artNetPacketReceived(ArtNetPacket artNetPacket) 
			{
				switch (artNetPacket.getType()) 
				{
					case ART_OUTPUT:
						ArtDmxPacket artDmxPacket = (ArtDmxPacket) artNetPacket;
						
						int subnet = artDmxPacket.getSubnetID();
						int universe = artDmxPacket.getUniverseID();
						
						// Packets addressed to a subnet or universe outside the 16 × 16 table are
						// dropped, so they cannot index out of range inside the callback.
						if (subnet < 0 || subnet >= SUBNET_COUNT
							|| universe < 0 || universe >= UNIVERSE_COUNT)
						{
							break;
						}
						
						byte[] dmxData = artDmxPacket.getDmxData();
						
						if (dmxData == null)
						{
							break;
						}
						
						// Copies the smallest of the declared channel count, the data length and
						// 512. For example, a packet declaring 600 channels with 512 bytes copies
						// 512, while a 24-channel packet leaves channels 24–511 at their earlier
						// values.
						int numChannels = Math.min(
							artDmxPacket.getNumChannels(),
							Math.min(dmxData.length, DMX_CHANNELS_COUNT)
						);
						
						if (numChannels > 0)
						{
							System.arraycopy(
								dmxData,
								0, 
								inputDmxArrays[subnet][universe],
								0,
								numChannels
							);
						}
						
					break;
				}
			}

			public void artNetPacketUnicasted(ArtNetPacket artNetPacket){}
			public void artNetServerStopped(ArtNetServer artNetServer) {}
			public void artNetPacketBroadcasted(ArtNetPacket artNetPacket) {}
			public void artNetServerStarted(ArtNetServer artNetServer) {}
		});
	}

	public byte[] getInputDmxArray(int subnet, int universe)
	{
		return inputDmxArrays[subnet][universe];
	}
	
	public byte[] getCurrentInputDmxArray()
	{
		return getInputDmxArray(currentSubnet, currentUniverse);
	}
	
	
	/**
	 * Undoes Java's signed byte: -1 becomes 255, -128 becomes 128, and 0–127 stay unchanged.
	 */
	public Integer toInt(Byte dmxChannelValue)
	{
		int intValue = dmxChannelValue;
		
		return (
					(intValue < 0) 
					? ( intValue + 256 )
					: intValue
		);
	}
	
	public short toShort(Byte dmxChannelValue)
	{
		short sValue = (short)dmxChannelValue.intValue();
		
		return (short)(
					(sValue < 0) 
					? ( sValue + 256 )
					: sValue
		);
	}
	
	/**
	 * The index must be 0–511; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public Integer getValueAt( final int index )
	{
		return toInt( getCurrentInputDmxArray()[ index ] );
	}
	
	public boolean Started()
	{
		return started;
	}
	
	/**
	 * Passing the current value does nothing. A new value restarts the server and only prints
	 * startup errors. The value is not range-checked, so one outside 0–15 makes later reads of the
	 * current buffer throw.
	 */
	public void setUniverse(int universe)
	{
		if(universe != currentUniverse)
		{
			currentUniverse = universe;
			
			stopArtNet();
	
			try {
				startArtNet();
			} 
			catch (SocketException e) {
				PApplet.println(e);
			} 
			catch (ArtNetException e) {
				PApplet.println(e);
			}
		}
	}
	
	public int getUniverse()
	{
		return currentUniverse ;
	}

	public void setSubnet(int subnet)
	{
		if(subnet != currentSubnet)
		{
			currentSubnet = subnet;
			
			stopArtNet();
			
			try 
			{
				startArtNet();
			} 
			catch (SocketException e) 
			{
				PApplet.println(e);
			} 
			catch (ArtNetException e) 
			{
				PApplet.println(e);
			}
		}
	}

	public int getSubnet()
	{
		return currentSubnet;
	}
}
