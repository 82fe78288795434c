/*
 * Serializable wrapper around one public-key byte array, null until assigned.
 */
package net.meldetra.nexty;

import java.io.Serializable;

public class PublicKeyMessage implements Serializable {
    // needed for Serializable
    private static final long serialVersionUID = -2547282047301214492L;

    // fields
    public byte[] mPublicKey = null;
}
