/*
 * Shows the chat of one Nexty. onCreate stores the id from the fragment arguments in a static
 * field, and onCreateView uses the static NextyDBManager (which setDBManager must have set first)
 * to read the Nexty's name, its public key and a chat cursor, then binds that cursor to a ListView
 * through ChatCursorAdapter. The adapter draws each row itself: it loads and upscales pictures,
 * aligns rows by direction, picks a delivery icon from status bits and shortens timestamps that
 * repeat the last shown day. The static refreshChat reuses the shared id and adapter to swap in a
 * fresh cursor after a message is stored. Opening the view also clears the Nexty's new-mail
 * status.
 */
package net.meldetra.wearnexty;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.util;
import net.meldetra.wearnexty.dummy.DummyContent;

/**
 * A fragment representing the chat of a single Nexty.
 * This fragment is contained in a {@link NextyWearChatActivity}.
 */
public class NextyWearChatFragment extends Fragment {
    // debug switch
    private boolean mDebug = util.debugSwitch();
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "nexty_id";
    /**
     * Static, so every instance shares it and the fragment created last sets it; the static
     * refreshChat has no other way to know which chat to reload.
     */
    private static long mNextyId = 0;
    // the database
    private static NextyDBManager mDBManager = null;
    // The cursor Adapter
    private static SimpleCursorAdapter mChatAdapter = null;
    /**
     * The dummy content this fragment is presenting.
     */
    private DummyContent.DummyItem mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NextyWearChatFragment() {
    }

    /**
     * Neither onCreateView nor refreshChat checks the manager for null, so this must be called
     * before the fragment creates its view.
     */
    public static void setDBManager(NextyDBManager dbManager) {
        mDBManager = dbManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We set the nextyid
        mNextyId = getArguments().getLong(ARG_ITEM_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.nexty_wear_chat, container, false);

        // initialize the chat view
        ListView chatList = (ListView) ((LinearLayout) ((RelativeLayout) rootView).getChildAt(0)).getChildAt(0);
        // from and to are parallel arrays. A target id of 0 marks a column that getView reads only
        // for its logic. status must come before direction, because the status value is read
        // earlier in the same loop and then used to pick the sent icon; in the reverse order
        // status would still be 0 and every outgoing row would show message_not_sent.
        String[] from = new String[]{"picture", "nexty_id", "status", "direction", "message", "datetime_message"};
        int[] to = new int[]{R.id.pictureMessage, 0, 0, 0, R.id.textMessage, R.id.datetimeMessage};

        // The name is only appended to the input hint. The public key is handed to the adapter.
        String name = mDBManager.getNextyChatName(mNextyId);
        byte[] publickey = mDBManager.getNextyPublicKey(mNextyId);
        Cursor cRow = mDBManager.createChatCursor(mNextyId);

        // init should not be null
        if (cRow == null) {
            // Without a cursor this list gets no adapter and stays empty.
            System.out.println("onViewCreated: ERROR new rawQuery()");
        } else {
            // The adapter is kept in the static field so that refreshChat can reach it.
            mChatAdapter = new ChatCursorAdapter(getActivity(), R.layout.nexty_wear_chat_list_item, cRow, from, to, publickey);
            chatList.setAdapter(mChatAdapter);
        }

        // add recycler listener to free resources to the GC when possible
        chatList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // A row moved to the scrap heap drops its bitmap, so a recycled view does not keep
                // a decoded image in memory.
                ImageView pictureIV = view.findViewById(R.id.pictureMessage);
                if (pictureIV != null) {
                    pictureIV.setImageBitmap(null);
                }
            }
        });

        final EditText et = (EditText) rootView.findViewById(R.id.editNewMessage);
        final ImageButton im = rootView.findViewById(R.id.buttonSendMessage);
        TextWatcher editNewMessageTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the field holds text. Typing "a" shows it
                // and deleting that character hides it again;
                // NextyWearChatActivity.onSendMessageButton clears the field and hides the button
                // after sending.
                if ((et.getText()).length() > 0) {
                    im.setVisibility(View.VISIBLE);
                } else {
                    im.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        };
        et.addTextChangedListener(editNewMessageTextWatcher);
        et.setHint(getResources().getString(R.string.entermessage) + name);
        et.requestFocus();

        // we have now read the chat messages, thus we can reset the status to "no unread messages"
        mDBManager.removeStatusFromNexty(mNextyId, NextyDBManager.NEXTY_STATUS_NEW_MAIL);

        return rootView;
    }

    /**
     * Does nothing until some fragment has built an adapter. The cursor returned by swapCursor is
     * ignored here; the new cursor is also passed to the manager through changeChatCursor, and
     * notifyDataSetChanged makes the list draw again.
     */
    public static void refreshChat() {
        if (mChatAdapter != null) {
            Cursor cursor = mDBManager.createChatCursorNoClose(mNextyId);
            mChatAdapter.swapCursor(cursor);
            mDBManager.changeChatCursor(cursor);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * getView replaces the default binding of SimpleCursorAdapter, so rows are filled only by the
     * code below. It reads its own mCursor copy, which swapCursor keeps current.
     */
    public class ChatCursorAdapter extends SimpleCursorAdapter {

        private String[] mFrom = null;
        private int[] mTo = null;
        private int mLayout = 0;
        private String mLastDate = null;
        private Context mContext;
        /**
         * mOldPos is the last drawn position and mLastDate is the day part of the last shown
         * timestamp; getView uses both to decide whether a row may hide its day.
         */
        private int mOldPos = -1;
        private Cursor mCursor;
        private byte[] mPublicKey = null;

        public ChatCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, byte[] publickey) {
            super(context, layout, cursor, from, to);

            mCursor = cursor;
            mContext = context;
            mFrom = from;
            mTo = to;
            mLayout = layout;
            mPublicKey = publickey;
        }

        @Override
        @SuppressWarnings("deprecation")
        public Cursor swapCursor(Cursor cursor) {
            // Updating mCursor is what makes getView read the new data, because getView never uses
            // the superclass cursor.
            super.swapCursor(cursor);
            Cursor oldCursor = mCursor;
            mCursor = cursor;
            return oldCursor;
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Builds a fresh row only when the list has no recycled view to reuse.
                v = inflater.inflate(mLayout, null);
            }

            // Move cursor to current position
            boolean ok = true;
            try {
                // If moving to the position throws, ok becomes false and every field below is
                // cleared or skipped instead of read.
                mCursor.moveToPosition(pos);
            } catch (Exception e) {
                System.out.println("NextyMain: ERROR: ChatCursorAdapter: reading entry: " + e.getMessage());
                ok = false;
            }

            // determine which direction through the cursor we are going
            boolean backwards = pos <= mOldPos;
            // Drawing row 6 after row 5 counts as forward. Drawing row 4 after row 6, or the same
            // row again, counts as backwards.
            mOldPos = pos;

            // iterate over fields
            int status = 0;
            for (int i = 0; i < mFrom.length; i++) {
                if (mFrom[i].startsWith("picture")) {
                    ImageView pictureIV = v.findViewById(mTo[i]);
                    if (!ok || (mCursor.getType(mCursor.getColumnIndex(mFrom[i])) == Cursor.FIELD_TYPE_NULL)) {
                        pictureIV.setImageBitmap(null);
                    } else {
                        byte[] image = mCursor.getBlob(mCursor.getColumnIndex(mFrom[i]));
                        if (image != null) {
                            // Blobs of three bytes or fewer are shown as no picture.
                            if (image.length > 3) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

                                // check width of image, we need to do this non-lazy, as we run into problems with the canvas height in wrap_wrap settings
                                float requiredWidth = mContext.getResources().getDimension(R.dimen.nextyViewImageWidth);
                                // Only images narrower than the required width are scaled up,
                                // keeping their aspect ratio. With a required width of 200 and a
                                // 100x80 bitmap, scale is 0.5 and the height becomes 160, so the
                                // result is 200x160. Wider images are kept as they are.
                                if (bitmap != null && bitmap.getWidth() < requiredWidth) { // null: bytes that cannot be decoded
                                    // need to scale up and preserve ratio
                                    float scale = bitmap.getWidth() / requiredWidth;
                                    float requiredHeight = bitmap.getHeight() / scale;
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) requiredWidth, (int) requiredHeight, false);
                                    // createScaledBitmap may return the same object, so the source
                                    // is recycled only when a new bitmap was made.
                                    if (scaledBitmap != bitmap) {
                                        bitmap.recycle();
                                    }
                                    bitmap = scaledBitmap;
                                }

                                // use bitmap
                                pictureIV.setImageBitmap(bitmap);
                            } else {
                                pictureIV.setImageBitmap(null);
                            }
                        }
                    }
                } else if (mFrom[i].startsWith("nexty_id")) {
                    if (ok) {
                        // The value is read and then discarded.
                        mCursor.getLong(mCursor.getColumnIndex(mFrom[i]));
                    }
                } else if (mFrom[i].startsWith("status")) {
                    if (ok) {
                        // Kept for the direction branch that follows, which uses it to pick the
                        // sent icon.
                        status = mCursor.getInt(mCursor.getColumnIndex(mFrom[i]));
                    }
                } else if (mFrom[i].startsWith("direction")) {
                    if (ok) {
                        // get direction to determine, which direction to move button
                        int direction = mCursor.getInt(mCursor.getColumnIndex(mFrom[i]));
                        LinearLayout l = v.findViewById(R.id.layoutMessageWithSentIcon);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // set button position
                        switch (direction) {
                            case 0: // incoming
                                lp.gravity = Gravity.LEFT;
                                break;
                            case 1: // outgoing
                                lp.gravity = Gravity.RIGHT;
                                break;
                            // Other direction values get the layout params without a gravity set.
                            default:
                                break;
                        }

                        // set button layout
                        l.setLayoutParams(lp);

                        // also position picture accordingly
                        ImageView pictureIV = (ImageView) v.findViewById(R.id.pictureMessage);
                        // The same params object is shared by the message layout and the picture,
                        // so both are aligned to the same side.
                        pictureIV.setLayoutParams(lp);

                        // set the correct picture for messages sent by ourselves
                        ImageView pictureIV1 = (ImageView) v.findViewById(R.id.pictureSentIcon);
                        // Incoming rows show no sent icon. For outgoing rows the status bits are
                        // tested in a fixed order (SENT_ACK, then ROUTED_ACK, then ROUTED, then
                        // ROUTING_FAILED), so the first bit that is set decides the icon. A status
                        // with both ROUTED and ROUTING_FAILED set shows message_routed.
                        if (direction == 0) {
                            pictureIV1.setImageBitmap(null);
                        } else {
                            // message is outgoing, show the appropriate status
                            if ((status & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_SENT_ACK) != 0) {
                                // message sent
                                pictureIV1.setImageResource(R.drawable.message_sent);
                            } else if ((status & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTED_ACK) != 0) {
                                // message routed and ACKed
                                pictureIV1.setImageResource(R.drawable.message_routed_ack);
                            } else if ((status & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTED) != 0) {
                                // message routed (but not yet ACKed)
                                pictureIV1.setImageResource(R.drawable.message_routed);
                            } else if ((status & NextyDBManager.NEXTY_CHAT_STATUS_MESSAGE_ROUTING_FAILED) != 0) {
                                // sending paused
                                pictureIV1.setImageResource(R.drawable.message_sent_paused);
                            } else {
                                // message has not been sent at all
                                pictureIV1.setImageResource(R.drawable.message_not_sent);
                            }
                        }
                    }
                } else if (mFrom[i].startsWith("datetime")) {
                    // Stays null when the cursor could not be moved, which clears the text.
                    String date = null;
                    if (ok) {
                        date = mCursor.getString(mCursor.getColumnIndex(mFrom[i]));

                        // cut off the fractional seconds (".XXX") if present
                        if (date.charAt(date.length() - 1 - 3) == '.') {
                            // A value whose fourth character from the end is '.' loses its last
                            // four characters; for example, a value ending in ":45.123" ends in
                            // ":45" afterwards.
                            date = date.substring(0, date.length() - 1 - 3);
                        }

                        // if the date up to " " is the same as in the String below, cut off everything up to and including " "
                        if ((mLastDate == null) || backwards) {
                            // remember the date part
                            mLastDate = date.substring(0, date.indexOf(' '));
                        } else if (date.startsWith(mLastDate)) {
                            // cut off stuff
                            mLastDate = date.substring(0, date.indexOf(' '));
                            // A row drawn forward whose day matches the remembered one shows only
                            // the text after the first space, so "DAY TIME" becomes "TIME".
                            // Because mLastDate is shared by the whole adapter, the result depends
                            // on the order rows are drawn in, not only on the row above.
                            date = date.substring(date.indexOf(' ') + 1, date.length());
                        } else {
                            // a new day: the full date is shown and remembered
                            mLastDate = date.substring(0, date.indexOf(' '));
                        }
                    }

                    // fill in content (or null)
                    TextView fname = v.findViewById(mTo[i]);
                    fname.setText(date);
                } else {
                    TextView fname = v.findViewById(mTo[i]);
                    if (!ok || (mCursor.getType(mCursor.getColumnIndex(mFrom[i])) == Cursor.FIELD_TYPE_NULL)) {
                        fname.setText(null);
                        // A null or empty value makes the view INVISIBLE rather than GONE, so the
                        // row keeps its layout space.
                        fname.setVisibility(View.INVISIBLE);
                    } else {
                        String t = mCursor.getString(mCursor.getColumnIndex(mFrom[i]));
                        if (t.length() > 0) {
                            fname.setVisibility(View.VISIBLE);
                            fname.setText(t);
                        } else {
                            fname.setText(null);
                            fname.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            return v;
        }
    }
}
