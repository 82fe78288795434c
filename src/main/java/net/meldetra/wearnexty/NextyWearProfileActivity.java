/*
 * An activity that hosts the profile-editing fragment and saves its fields through a static
 * NextyDBManager, which must be set before the OK button is used. The OK handler stores the name,
 * about text, gender and interested-in choice, notifies NextyWearMain's service hook, then
 * navigates up. Tapping the name or description field opens NextyWearKeyboardActivity with the
 * current text; request codes 1 and 2 route the returned text into the matching field in
 * onActivityResult.
 */
package net.meldetra.wearnexty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.util;

/**
 * An activity hosting the screen for editing the own profile
 * in a {@link NextyWearProfileFragment}.
 */
@SuppressLint("NewApi")
public class NextyWearProfileActivity extends Activity {

	private static NextyDBManager mDBManager = null;
	public static void setDBManager(NextyDBManager dbmanager) {
		mDBManager = dbmanager;
	}
    private boolean mDebug = util.debugSwitch();
    private NextyWearProfileFragment mNextyWearProfileFragment = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nexty_wear_profile_fragment);

        // Only a fresh start adds the fragment. On recreation the fragment manager restores it,
        // and mNextyWearProfileFragment stays null.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            mNextyWearProfileFragment = new NextyWearProfileFragment();
            mNextyWearProfileFragment.setArguments(null);
            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail, mNextyWearProfileFragment)
                    .commit();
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

	/** Called when the user clicks the OK button */
	public void onOKButton(View view) {
		// store data
		mDBManager.storeProfileName((EditText)view.getRootView().findViewById(R.id.editMyName), true);
		// Fields are looked up from the clicked view's root, so the search covers the whole
		// window, including the fragment's layout.
		mDBManager.storeProfileText((EditText)view.getRootView().findViewById(R.id.editAboutMe), true);
		mDBManager.storeProfileGender((RadioGroup)view.getRootView().findViewById(R.id.groupIAm), true);
		mDBManager.storeProfileInterestedIn((RadioGroup)view.getRootView().findViewById(R.id.groupLookingFor), true);

	 	NextyWearMain.informServiceAboutProfileUpdated(); // tell the service the profile has changed

		// Runs after the save and the service notice, so the main screen opens with the stored
		// profile.
		navigateUpTo(new Intent(this, NextyWearMain.class));
	}

	/** Called when the user clicks the Picture button */
	public void selectGetPictureForProfile(View view) {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled keyboard result leaves both fields unchanged.
        if (resultCode == RESULT_OK) {

            switch(requestCode) {
                // Code 1 comes from onSelectTextName and code 2 from onSelectTextDescrition; both
                // read the same extra key that those methods send.
                case 1:
                    String msg = data.getStringExtra("NEXTY_WEAR_KEYBOARD_INPUT").toString();
                    EditText et = (EditText) findViewById(R.id.editMyName);
                    et.setText(msg);
                    break;
                case 2:
                    String msg2 = data.getStringExtra("NEXTY_WEAR_KEYBOARD_INPUT").toString();
                    EditText et2 = (EditText) findViewById(R.id.editAboutMe);
                    et2.setText(msg2);
                    break;
            }

        }

    }

    public void onSelectTextName(View v){
        EditText et = (EditText)v;
        // The field's current text goes to the keyboard screen so the user edits it instead of
        // retyping it.
        Intent detailIntent = new Intent(this, NextyWearKeyboardActivity.class);
        detailIntent.putExtra("NEXTY_WEAR_KEYBOARD_INPUT", et.getText().toString());
        startActivityForResult(detailIntent, 1);
    }

    public void onSelectTextDescrition(View v){
        EditText et = (EditText)v;
        Intent detailIntent = new Intent(this, NextyWearKeyboardActivity.class);
        detailIntent.putExtra("NEXTY_WEAR_KEYBOARD_INPUT", et.getText().toString());
        startActivityForResult(detailIntent, 2);
    }
}
