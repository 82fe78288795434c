/*
 * Keeps the text the keyboard screen starts with in a static field. NextyWearKeyboardActivity sets
 * it through setInitialString before adding the fragment, and others can read it back without an
 * instance through getInitialString. Being static, the value is shared by every instance; the
 * activity sets it to null when it is recreated from saved state.
 */
package net.meldetra.wearnexty;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.meldetra.nextycore.util;

public class NextyWearKeyboardFragment extends Fragment {
    // debug switch
    private boolean mDebug = util.debugSwitch();

    // connection to initial string (keyboard input)
    private static String mInitialText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setInitialString(String initString) {
        mInitialText = initString;
    }

    public static String getInitialString() {
        return mInitialText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nexty_wear_keyboard, container, false);
        return rootView;
    }
}
