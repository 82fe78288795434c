/*
 * Serializable profile record: name, text, picture and public-key bytes, plus int codes for
 * gender, interest and hidden.
 */
package net.meldetra.nexty;

import java.io.Serializable;

public class ProfileMessage implements Serializable {
    // needed for Serializable
    private static final long serialVersionUID = -3348505081749357610L;

    public String mName = null;
    public byte[] mPicture = null;
    public int mGender = 0;
    public String mText = null;
    public int mInterestedIn = 0;
    public byte[] mPublicKey = null;
    public int mHidden = 0;
}
