package net.meldetra.wearnexty;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.util;

/**
 * A fragment showing the own profile for editing.
 * It is contained in a {@link NextyWearProfileActivity}.
 */
public class NextyWearProfileFragment extends Fragment {

		private static NextyDBManager mDBManager = null;
		public static void setDBManager(NextyDBManager dbmanager) {
			mDBManager = dbmanager;
		}
	private boolean mDebug = util.debugSwitch();
    
	/**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    
    public NextyWearProfileFragment() {
    }
    
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.nexty_wear_profile, container, false);

		// mDBManager must be set through setDBManager before the view is created; it fills each
		// field from the stored profile.
		mDBManager.setProfileName((EditText)rootView.findViewById(R.id.editMyName));
		mDBManager.setProfileText((EditText)rootView.findViewById(R.id.editAboutMe));
		mDBManager.setProfileGender((RadioGroup)rootView.findViewById(R.id.groupIAm));
		mDBManager.setProfileInterestedIn((RadioGroup)rootView.findViewById(R.id.groupLookingFor));

        return rootView;
    }

}
