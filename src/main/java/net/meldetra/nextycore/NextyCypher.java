package net.meldetra.nextycore;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * NextyCypher(Quick).  asymmetric encryption
 *
 */
public class NextyCypher
{
	// max block-size for encryption: 1024-bit encryption: max. buffer size=117 bytes (128 bytes are allocated for the encoded bytes)
	private final static int BLOCKSIZE = 100;
	
	// block size of encrypted bytes
	private final static int ENCRYPTED_BLOCKSIZE = 128;
	
	/**
	 * Each RSA output block is exactly the modulus length, so this value is tied to the 1024 in
	 * generateKeys; a change to the key size needs both constants changed.
	 */
	private boolean mDebug = util.debugSwitch();
	
	/**
	 * Static, so generateKeys replaces the pair for every instance. The getters throw
	 * NullPointerException until a pair has been generated.
	 */
	private static PublicKey mPublicKey = null;
	private static PrivateKey mPrivateKey = null;
	
	/**
	 * get privateKey
	 * @return privateKey  format is PKCS#8
	 */
	public byte[] getPrivateKey()
	{	return mPrivateKey.getEncoded();
	}  //getPrivateKey		

	/**
	 * get publicKey
	 * @return publicKey  format is X.509
	 */
	public byte[] getPublicKey()
	{	return mPublicKey.getEncoded();
	}  //getPublicKey		

	/**
	 * generate a RSA key-pair: privateKey and publicKey
	 * 
	 */
	public void generateKeys()
	{
		/* generate public/private keys */

		try {
		    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");  // the platform's provider
		    // Must match ENCRYPTED_BLOCKSIZE, since 1024 bits gives 128-byte ciphertext blocks.
		    kpg.initialize(1024);
		    KeyPair kp = kpg.genKeyPair();
		    mPublicKey = kp.getPublic();
		    // If generation fails, the previous pair, or null, stays in place.
		    mPrivateKey = kp.getPrivate();
		} 
		catch (Exception e) 
			{System.out.println("NextyCypher: ERROR: KeyPairGenerator: " + e.getMessage());
			}
	}  //generateKeys  
	
	/**
	 * test RSA encryption
	 */
	public void test2()
    {	String TAG = "NextyCypher: test2";
		Key publicKey = null;
		Key privateKey = null;

		try 
		{
		    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");  // no provider given here
		    kpg.initialize(1024);
		    KeyPair kp = kpg.genKeyPair();
		    publicKey = kp.getPublic();
		    privateKey = kp.getPrivate();
		} 
		catch (Exception e) 
		{
		    Log.e(TAG, "RSA key pair error");
		}

		byte[] encodedBytes = null;
		try 
		{
		    Cipher c = Cipher.getInstance("RSA");
		    c.init(Cipher.ENCRYPT_MODE, privateKey);  // encrypt with the private key
		    encodedBytes = c.doFinal("Hello World".getBytes());
		} 
		catch (Exception e) 
		{
		    Log.e(TAG, "RSA encryption error");
		}

		byte[] decodedBytes = null;
		try 
		{
		    Cipher c = Cipher.getInstance("RSA");
		    c.init(Cipher.DECRYPT_MODE, publicKey);  // decrypt with the public key
		    decodedBytes = c.doFinal(encodedBytes);
		} 
		catch (Exception e) 
		{
		    Log.e(TAG, "RSA decryption error");
		}

		String received = new String(decodedBytes);
		System.out.println("NextyCypher: test2: received: " + received);
	}
	/**
	 * test RSA encryption/decryption with the private/public key generated above
	 */
	public void testKeys()
	{
		// get the genertaed private and public keys
		byte[] privateKey = getPrivateKey();
		byte[] publicKey = getPublicKey();
		
		String inputString = new String("Hello World");
		byte[] message = inputString.getBytes();
		
		// test: encrypt with privateKey, decrypt with publicKey
		byte[] encryptedMessage = encrypt(privateKey, true, message);
		// Decryption must use the counterpart of the key that encrypted.
		byte[] decryptedMessage = decrypt(publicKey, false, encryptedMessage);
        String decryptedString = new String(decryptedMessage);
        System.out.println("NextyCypher: priv->pub: testKeys: " + decryptedString);
        if (decryptedString.equals(inputString))
        	System.out.println("NextyCypher: priv->pub: testKeys: " + "OK");
        else
        	System.out.println("NextyCypher: priv->pub: testKeys: " + "FAILED");

		// test: encrypt with publicKey, decrypt with privateKey
		encryptedMessage = encrypt(publicKey, false, message);
		decryptedMessage = decrypt(privateKey, true, encryptedMessage);
        decryptedString = new String(decryptedMessage);
        System.out.println("NextyCypher: pub->priv: testKeys: " + decryptedString);
        if (decryptedString.equals(inputString))
        	System.out.println("NextyCypher: pub->priv: testKeys: " + "OK");
        else
        	System.out.println("NextyCypher: pub->priv: testKeys: " + "FAILED");
	}  //testKeys

	/**
	 * test RSA encryption/decryption with byte-buffer larger than BLOCKSIZE
	 */
	public void testBigBuffers()
	{
		// get the genertaed private and public keys
		byte[] privateKey = getPrivateKey();
		byte[] publicKey = getPublicKey();
		
		// a byte-buffer larger than BLOCKSIZE
		byte[] inputBuffer = new byte[2001];
		// The 2001 bytes give a short final block of one byte, and (byte) ii wraps after 127.
		for (int ii=0; ii < inputBuffer.length; ii++)
			inputBuffer[ii] = (byte) ii;  //just test
		
		// test: encrypt with privateKey, decrypt with publicKey
		byte[] encryptedBuffer = encrypt(privateKey, true, inputBuffer);
		byte[] decryptedBuffer = decrypt(publicKey, false, encryptedBuffer);
		// Arrays.equals also compares lengths, so this checks the trimming in decrypt as well.
		if (Arrays.equals(decryptedBuffer, inputBuffer))
        	System.out.println("NextyCypher: priv->pub: testBigBuffers: " + "OK");
        else
        {
        	// show diffs
        	for (int ii=0; ii < inputBuffer.length; ii++)
        		if (inputBuffer[ii] != decryptedBuffer[ii])
        			System.out.println("NextyCypher: priv->pub: failing index=" + ii);
    		System.out.println("NextyCypher: priv->pub: testBigBuffers: " + "FAILED");
        }

		// test: encrypt with publicKey, decrypt with privateKey
		encryptedBuffer = encrypt(publicKey, false, inputBuffer);
		decryptedBuffer = decrypt(privateKey, true, encryptedBuffer);
        if (Arrays.equals(decryptedBuffer, inputBuffer))
        	System.out.println("NextyCypher: pub->priv: testBigBuffers: " + "OK");
        else
        {
        	// show diffs
        	for (int ii=0; ii < inputBuffer.length; ii++)
        		if (inputBuffer[ii] != decryptedBuffer[ii])
        			System.out.println("NextyCypher:  pub->priv: failing index=" + ii);
        	
    		System.out.println("NextyCypher: pub->priv: testBigBuffers: " + "FAILED");
        }

	}  //testBigBuffers
	
	/**
	 * encrypt message
	 * @param rsaKey must be in expected format, and corresponding to the key
	 * @param isPrivateKey  true: byte[] formated rsaKey is a private key; false: public key
	 * @param rawMessage  the bytes to encrypt
	 * @return encrypted message, or null if error
	 */ 
	public static byte[] encrypt(byte[] rsaKey, boolean isPrivateKey, byte[] rawMessage)
	{
		byte[] retEncryptedMessage = null;
		Cipher cipher;
		
		try
		{
	        // prepare cipher with key
	        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
	        // The flag selects the key format, PKCS#8 for private and X.509 for public. A
	        // mismatched format throws here and the method returns null.
	        if (isPrivateKey)
	        {
		        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rsaKey));
		        cipher.init(Cipher.ENCRYPT_MODE, privateKey); 
	        }
	        else
	        {
		        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaKey));
		        cipher.init(Cipher.ENCRYPT_MODE, publicKey); 
	        }
		} 
		catch (Exception e1) 
		{
		    System.out.println("NextyCypher: encrypt prepare: ERROR: " + e1.getMessage());
		    return retEncryptedMessage;
		}
        		
		//then process message in blocks of BLOCKSIZE
		byte[] encodedBytes = null;

	    // This is ceiling division. An empty message still gives one block, because (0 - 1) / 100
	    // is 0 in Java, so it encrypts to 128 bytes.
	    int noOfBlocks = ((rawMessage.length - 1) / BLOCKSIZE) + 1;
	    
	    //alloc byte-buffer for encoded message
	    ByteBuffer encryptedMessage = ByteBuffer.allocate(noOfBlocks*ENCRYPTED_BLOCKSIZE);
		encryptedMessage.position(0);
		
		for (int ii = 0; ii < noOfBlocks; ii++)
		{
			int encryptBytesLength;
			int indexInRawMessage = ii * BLOCKSIZE;
			
			// encrypt block of BLOCKSIZE bytes, or last (incomplete) block of rawMessage
			try
			{
				// Only the last block can be shorter than BLOCKSIZE.
				encryptBytesLength = Math.min(BLOCKSIZE, (rawMessage.length - indexInRawMessage)); 
				// doFinal resets the cipher to its initialized state, so the same cipher is reused
				// for every block.
				encodedBytes = cipher.doFinal(rawMessage, indexInRawMessage, encryptBytesLength);
			} 
			catch (Exception e1) 
			{
			    System.out.println("NextyCypher: encrypt: ERROR: " + e1.getMessage());
			    // Blocks already encrypted are discarded, and the caller gets null.
			    return retEncryptedMessage;
			}
			
			//add encrypted part to byte-buffer
			encryptedMessage.put(encodedBytes);
		}  //for
		
		// Each block adds exactly ENCRYPTED_BLOCKSIZE bytes, so the whole backing array is filled.
		// Blocks larger than 128 bytes would overflow the buffer outside the try.
		retEncryptedMessage = encryptedMessage.array();
		
		return retEncryptedMessage;
	}  //encrypt
	
	/**
	 * decrypt message
	 * @param rsaKey must be in expected format, and corresponding to the key
	 * @param isPrivateKey  true: byte[] formated rsaKey is a private key; false: public key
	 * @param rawMessage  the encrypted bytes, in blocks of ENCRYPTED_BLOCKSIZE
	 * @return decrypted message, or null if error
	 */
	public static byte[] decrypt(byte[] rsaKey, boolean isPrivateKey, byte[] rawMessage)
	{
		byte[] retDecryptedMessage = null;
		
		Cipher cipher;
		
		try
		{
	        // prepare cipher with key
	        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
	        if (isPrivateKey)
	        {	        
		        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rsaKey));
		        cipher.init(Cipher.DECRYPT_MODE, privateKey);  
	        }
	        else
	        {	        
		        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaKey));
		        cipher.init(Cipher.DECRYPT_MODE, publicKey);  
	        }
		} 
		catch (Exception e1) 
		{
		    System.out.println("NextyCypher: decrypt: ERROR: " + e1.getMessage());
		    return retDecryptedMessage;
		}

	    //alloc byte-buffer for decoded message    
	    int noOfBlocks = ((rawMessage.length - 1) / ENCRYPTED_BLOCKSIZE) + 1;
	    // This is an upper bound, since each decrypted block is at most 117 bytes. For 2688 input
	    // bytes it allocates 21 × 128, and the result is trimmed to the position, 2001 bytes.
	    ByteBuffer decryptedMessage = ByteBuffer.allocate(noOfBlocks*ENCRYPTED_BLOCKSIZE);
		decryptedMessage.position(0);
		
        // decode block by block of ENCRYPTED_BLOCKSIZE bytes
		byte[] decodedBytes = null;
		for (int ii = 0; ii < noOfBlocks; ii++)
		{
			// decode block of ENCRYPTED_BLOCKSIZE bytes
			int indexInRawMessage = ii * ENCRYPTED_BLOCKSIZE;

			try
			{
				// rawMessage must be a whole number of ENCRYPTED_BLOCKSIZE blocks, as encrypt
				// produces. A shorter final block makes this call fail, and null is returned.
				decodedBytes = cipher.doFinal(rawMessage, indexInRawMessage, ENCRYPTED_BLOCKSIZE);
			} 
			catch (Exception e1) 
			{
			    System.out.println("NextyCypher: encrypt: ERROR: " + e1.getMessage());
			    return retDecryptedMessage;
			}
			
			// save decrypted part of message to byte-buffer
			decryptedMessage.put(decodedBytes);
			
		}  //for
		
		// remove excessive bytes
	    retDecryptedMessage = Arrays.copyOf(decryptedMessage.array(), decryptedMessage.position() );

		return retDecryptedMessage;
	}  //decrypt
	

}  //class NextyCypher
