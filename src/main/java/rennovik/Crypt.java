/*
 * Hashes strings and checks plaintexts against stored hashes, Base64-encoding each hash string.
 * crypt and cryptCompare use commons-codec crypt, and crypt2 and crypt2Compare use BCrypt.
 */
package rennovik;

import org.mindrot.jbcrypt.BCrypt;

public class Crypt 
{
	private String key;

	public Crypt(String encryptionKey)
	{
		key = encryptionKey;
	}
	
	
	public String crypt(String strPlain)
	{
		return crypt(strPlain, null);
	}
	

	public String crypt(String strPlain, String strKeyIn)
	{
		if( strKeyIn == null || strKeyIn.length() == 0 )
		{
			// no salt given: commons-codec draws a random SHA-512 salt
			strKeyIn = null;
		}
		
		String strCrypted = org.apache.commons.codec.digest.Crypt.crypt(strPlain, strKeyIn );
		
		return Base64.encode(strCrypted.getBytes());
	}
	

	public boolean cryptCompare(String strPlain, String strCrypted)
	{
		byte[] bytes = Base64.decode(strCrypted);
		
		String strNoBase64 = new String(bytes);
		
		// The stored hash doubles as the salt: crypt reads its algorithm and salt prefix, so a
		// matching plaintext reproduces the same hash.
		String strBase64 = crypt(strPlain, strNoBase64);
		
		return Base64.encode(strNoBase64.getBytes()).equals(strBase64);
	}

	public String crypt2(String strPlain, String strKeyIn)
	{
		// strKeyIn must be a BCrypt salt, such as one from BCrypt.gensalt().
		String strCrypted = BCrypt.hashpw(strPlain, strKeyIn);
		
		return Base64.encode(strCrypted.getBytes());
	}
	

	public boolean crypt2Compare(String strPlain, String strCrypted)
	{
		byte[] bytes = Base64.decode(strCrypted);
		
		String strNoBase64 = new String(bytes);
		
		return BCrypt.checkpw(strPlain, strNoBase64);
	}
}
