/*
 * Serializable record of one chat message: ids, text, optional picture bytes, a status code and an
 * address string.
 */
package net.meldetra.nexty;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    
    // needed for Serializable
    private static final long serialVersionUID = -248866164469534670L;


    public long mRowId = 0;

    // fields
    public long mNextyId = 0;
    public long mMessageId = 0;
    public String mMessage = null;
    /**
     * Stays null when no picture is attached.
     */
    public byte[] mPicture = null;
    public int mStatus = 0;
    public String mNextyBDAddress = null;
}
