package rennovik;

/**
 * Base64 text of byte data, the format of the stored hashes that Crypt compares with.
 */
class Base64 
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data)
	{
		// The basic decoder throws IllegalArgumentException on text outside the Base64 alphabet.
		return java.util.Base64.getDecoder().decode(data);
	}
}
