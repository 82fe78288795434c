package net.meldetra.nexty;

import java.io.Serializable;

// binary message structure for sending: [NEXTY_MAGIC_1] [message length] 
//                                       [NEXTY_MAGIC_2] [payload] -> MessageHeader

public class MessageHeader implements Serializable {
    // needed for Serializable
	private static final long serialVersionUID = -7578954301003337545L;	
	
	// fields
	public int mMessageType = 0;
	/**
	 * Every field has a default, so a freshly built header is valid to serialize; mTTL starts at 5
	 * hops.
	 */
	public int mProtocolVersion = 0;
	public String mTargetBDAddress = null;
	public String mSourceBDAddress = null;
	public int mTTL = 5; // 5 hops are allowed
	public long mPayloadCheckSum = 0;
	public byte[] mPayload = null;
}
