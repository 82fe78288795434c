/*
 * Serializable carrier for one message id, which stays zero until assigned.
 */
package net.meldetra.nexty;

import java.io.Serializable;

public class ChatAckMessage implements Serializable {
    // needed for Serializable
    private static final long serialVersionUID = -7471245437311890956L;

    // fields
    public long mMessageId = 0;
}
