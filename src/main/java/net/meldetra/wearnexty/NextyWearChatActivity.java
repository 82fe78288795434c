package net.meldetra.wearnexty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.util;

/**
 * An activity representing the chat screen of a single Nexty.
 */
public class NextyWearChatActivity extends Activity {
    // debug switch
    private boolean mDebug = util.debugSwitch();

    // nexty-specific data
    private long mNextyId = -1;

    // the database
    private static NextyDBManager mDBManager = null;

    // Fragment
    private NextyWearChatFragment mNextyWearChatFragment = null;

    /**
     * Static, so it must be set before any instance sends a message; onSendMessageButton
     * dereferences it without a null check.
     */
    public static void setDBManager(NextyDBManager dbManager) {
        mDBManager = dbManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nexty_wear_chat_fragment);

        // get the Nexty id, also when recreated from saved state
        mNextyId = getIntent().getLongExtra(NextyWearChatFragment.ARG_ITEM_ID, -1);

        // recreate everything when we need to
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Passed through even when the intent carried no id, so the fragment then sees -1.
            arguments.putLong(NextyWearChatFragment.ARG_ITEM_ID, mNextyId);
            // Set here on a fresh start; after recreation from saved state it is the restored one.
            mNextyWearChatFragment = new NextyWearChatFragment();
            mNextyWearChatFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail, mNextyWearChatFragment)
                    .commit();
        } else {
            mNextyWearChatFragment = (NextyWearChatFragment) getFragmentManager().findFragmentById(R.id.item_detail);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            navigateUpTo(new Intent(this, NextyWearMain.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 matches the one passed to startActivityForResult in onSelectText.
            if (requestCode == 1) {            // NextyWearKeyboardActivity (user input)
                String msg = data.getStringExtra("NEXTY_WEAR_KEYBOARD_INPUT").toString();
                EditText et = findViewById(R.id.editNewMessage);
                et.setText(msg);
            }
        }
    }

    /**
     * Hands the current field text to the keyboard activity so editing resumes from it; the reply
     * arrives in onActivityResult.
     */
    public void onSelectText(View v) {
        EditText et = (EditText) v;
        Intent detailIntent = new Intent(this, NextyWearKeyboardActivity.class);
        detailIntent.putExtra("NEXTY_WEAR_KEYBOARD_INPUT", et.getText().toString());
        startActivityForResult(detailIntent, 1);
    }

    public void onSendMessageButton(View v) {
        // Hidden before sending; the fragment's text watcher shows it again once the field has
        // text.
        v.setVisibility(View.INVISIBLE);
        EditText et = v.getRootView().findViewById(R.id.editNewMessage);
        String message = null;
        if (et != null) {
            message = et.getText().toString();
            // Clearing the field fires the text watcher, which keeps the send button hidden while
            // empty.
            et.setText(null);
        }

        if (message != null) {
            // store message in DB
            if (mDBManager.addNewChatMessage(mNextyId, true, message)) {
                if (mNextyWearChatFragment != null) {
                    mNextyWearChatFragment.refreshChat();
                }

                // inform service
                NextyWearMain.informServiceAboutChatUpdated();
            }
        }
    }
}
