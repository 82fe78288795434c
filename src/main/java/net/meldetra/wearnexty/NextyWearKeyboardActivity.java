package net.meldetra.wearnexty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.meldetra.nextycore.util;

/**
 * An activity showing a keyboard for entering text, which is
 * returned to the calling activity.
 */
public class NextyWearKeyboardActivity extends Activity {
    // debug switch
    private boolean mDebug = util.debugSwitch();

    // connection to Fragment
    private NextyWearKeyboardFragment mNextyWearKeyboardFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nexty_wear_keyboard_fragment);

        // recreate everything when we need to
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // store a reference to the Fragment
            mNextyWearKeyboardFragment = new NextyWearKeyboardFragment();

            // set the initial input value, if given
            String msg = getIntent().getStringExtra("NEXTY_WEAR_KEYBOARD_INPUT");
            // Left unset when no extra arrived, so a static value from an earlier keyboard session
            // stays in place.
            if (msg != null) {
                mNextyWearKeyboardFragment.setInitialString(msg);
            }

            // add fragment
            mNextyWearKeyboardFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail, mNextyWearKeyboardFragment)
                    .commit();
        } else {
            // the fragment restored from saved state; the text field keeps its restored text
            mNextyWearKeyboardFragment = (NextyWearKeyboardFragment) getFragmentManager().findFragmentById(R.id.item_detail);
            mNextyWearKeyboardFragment.setInitialString(null);
        }
    }

    public void onKbdButtonBackSpace(View v) {
        // Key handling is static in NextyWearKeyboardKeys rather than tied to this activity's
        // fragment.
        NextyWearKeyboardKeys.backspace();
    }

    public void onKbdButtonSelectKeyboard(View v) {
        NextyWearKeyboardKeys.selectKeyboard();
    }

    public void onKbdButtonOk(View v) {
        // read out the new text value field and return to the activity
        EditText et = v.getRootView().findViewById(R.id.editTextPreview);
        // Reuses the launching intent as the result, so the input extra now holds the edited text.
        Intent intent = getIntent();
        intent.putExtra("NEXTY_WEAR_KEYBOARD_INPUT", et.getText().toString());
        // RESULT_OK is what the chat activity requires before reading the input.
        setResult(Activity.RESULT_OK, intent);

        // destroy Fragment
        getFragmentManager().beginTransaction().remove(mNextyWearKeyboardFragment).commit();

        // exit activity
        finish();
    }
}
