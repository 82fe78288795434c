package net.meldetra.nextycore;

import android.database.Cursor;

import net.meldetra.nexty.MessageHeader;

/**
 *Realizes a simple flooding routing algorithm for unicast messages.
 * - each message has a time to live value (TTL)  which will be decremented on each
 * routing hop
 */
public class NextyRouting {

   /**
    * debug switch
    */
    private boolean mDebug = util.debugSwitch();

    /**
     * instance for bluetooth connection
     */
    private NextyBluetooth mBT = null;

    /**
     * instance of database management
     */
    private NextyDBManager mDBManager = null;

    /**
     * instance of nexty protocol class
     */
    private NextyProtocol mNextyProtocol = null;


    /**
     * assign instance for Bluetooth routines
     * @param bt instance of NextyBluetooth
     */
    public void setBT(NextyBluetooth bt) {
        mBT = bt;
    } /* end of assign instance for Bluetooth routines */

    /**
     * assign instance for database management
     * @param dbManager instance of NextyDBManager
     */
    public void setDBManager(NextyDBManager dbManager) {
        mDBManager = dbManager;
    } /* end of assign instance for database management */

    /**
     * assign instance for Nexty protocol routines
     * @param protocol instance of NextyProtocol
     */
    public void setNextyProtocol(NextyProtocol protocol) {
        mNextyProtocol = protocol;
    } /* end of assign instance for Nexty protocol routines */

    /**
     * send unicast message header to destination node
     * @param bdAddress bluetooth MAC address of source node
     * @param header message header which has to be routed to destination node
     * @return true if the direct send or at least one routing write attempt went fine
     */
    public boolean routeRawMessage(String bdAddress, MessageHeader header) {

        if (mDebug) {
            System.out.println("NextyRouting: routeRawMessage");
        }

        boolean rtcode = false;

        //mayby we do not have the target node direct in our reach
        //do simple flooding algorithm
        if (header.mTTL > 0) {
            // The TTL is decremented before the header is serialized, so every forwarded copy
            // carries the reduced value. A message arriving with TTL 1 is sent on with TTL 0, and
            // the next hop discards it.
            header.mTTL--;

            //we can now prepare our message byte array
            byte [] rawMessage = mNextyProtocol.messageToBytes(header);

            //check if we have maybe the target node direct nearby
            long nextyId = mDBManager.getNextyId(header.mTargetBDAddress);
            // getNextyId returns -1 for an address with no stored Nexty; only a known and online
            // target is tried directly.
            if (nextyId != -1) {
                //target node known
                if (mDBManager.isNextyOnline(nextyId)) {
                    boolean sendOk = mBT.sendMessage(header.mTargetBDAddress, rawMessage);

                    if (sendOk) {
                        if (mDebug) {
                            System.out.println("NextyRouting: direct sent to: " + header.mTargetBDAddress);
                        }
                        // A successful direct send ends routing here, so the message is not also
                        // flooded to the other online Nexties.
                        return true;
                    } else {
                        if (mDebug) {
                            System.out.println("NextyRouting: direct sent failed:+" + header.mTargetBDAddress);
                        }
                    }
                }
            }

            //flooding: send to all nexties, except the ones who already had it
            boolean sendOk = false;
            Cursor cursor = null;
            // iterateOnlineNexties takes the previous cursor and returns the next position, or
            // null when no online Nexty is left; the loop starts with a null cursor.
            while ((cursor = mDBManager.iterateOnlineNexties(cursor)) != null) {
                //dont send message to source device, they should already have it
                String iteratorBDAddress = mDBManager.getNextyBDAddress(cursor);
                // Two peers are skipped: the neighbour the message came from (bdAddress) and the
                // original sender in the header. The prefix checks also match addresses that only
                // share a leading part with those peers.
                if (!iteratorBDAddress.startsWith(bdAddress)
                        && !header.mSourceBDAddress.startsWith(iteratorBDAddress)) {
                    sendOk = mBT.sendMessage(iteratorBDAddress, rawMessage);
                    if (sendOk) {
                        if (mDebug) {
                            System.out.println("NextyRouting: routed to: " + iteratorBDAddress);
                        }
                    } else {
                        if (mDebug) {
                            System.out.println("NextyRouting: routing write failed:+" + iteratorBDAddress);
                        }
                    }
                    // The result is true as soon as any single forward succeeded; later failures
                    // do not clear it.
                    rtcode |= sendOk;
                }
            }
        } else {
            if (mDebug) {
                System.out.println("NextyRouting: TTL over: discard message");
            }
        }

        // This is false when the TTL was already 0, or when no direct send or flood write
        // succeeded, including the case where no other Nexty is online.
        return rtcode;
    } /* end of send unicast message header to destination node */

}
