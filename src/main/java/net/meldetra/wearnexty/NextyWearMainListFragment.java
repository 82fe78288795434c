/*
 * A list fragment that shows entries from a cursor supplied by a static NextyDBManager. Each row
 * gets a thumbnail, name, last-seen time, location and a mail icon, and the thumbnail is grayed
 * unless the row is not hidden and is online or reachable. setDBManager must run before onCreate,
 * because onCreate builds the adapter from the manager and refreshNexties later swaps a new cursor
 * into that adapter. Each row's SwipeListItemInformant records which row was pressed. The list's
 * SwipeToBeDeletedTouchListener reads that row, slides it left, and on a long enough release
 * deletes the entry and refreshes the list. Item clicks go to the host activity's Callbacks with
 * the row id.
 */
package net.meldetra.wearnexty;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.meldetra.nextycore.NextyDBManager;
import net.meldetra.nextycore.util;

public class NextyWearMainListFragment extends ListFragment {
	
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(long nextyId) {
        }
    };
    /**
     * Starts as the no-op implementation, so a click before onAttach or after onDetach calls
     * nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Static, so every instance and the static refreshNexties share one manager; it must be set
     * before onCreate or refreshNexties run.
     */
    private static NextyDBManager mDBManager = null;
    public static void setDBManager(NextyDBManager dbmanager) {
    	mDBManager = dbmanager;
    }
    
    /**
     * Holds the most recently created list view so the static refreshNexties can measure its
     * height again after a data change.
     */
    private static ListView mListView = null;

    // FRAGMENT managing adapter
    private static SimpleCursorAdapter mNextiesAdapter;

    /**
     * Activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

	
	/**
	 * Only gates the debug print on a swipe delete.
	 */
	private boolean mDebug = util.debugSwitch();
    
    /**
     * The hosting activity must implement this; onAttach throws IllegalStateException otherwise.
     */
    public interface Callbacks {
        public void onItemSelected(long nextyId);
    }

    public NextyWearMainListFragment() {
    }

    /**
     * Sizes the list to show every row without scrolling: the row heights are added up, plus one
     * divider between each pair of rows. For example, 3 rows of 40 px with a 2 px divider give
     * 40*3 + 2*2 = 124 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null makes the adapter inflate and fully bind a new row, including decoding
            // its bitmap, just for measuring.
            View listItem = listAdapter.getView(i, null, listView);
            // A 0 measure spec is UNSPECIFIED with size 0, so each row reports its natural height.
            listItem.measure(0, 0);
            int listItemHeight = listItem.getMeasuredHeight();
            totalHeight += listItemHeight; 
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        int deviderHeight = listView.getDividerHeight();
        par.height = totalHeight + (deviderHeight * (listAdapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // from and to are parallel arrays. "hidden" maps to view id 0 because it has no view.
        // NextiesCursorAdapter dispatches on the column-name prefix and relies on this order:
        // picture, then hidden, then status.
        String from[] = new String[]{"picture_tn", "name", "datetimeLastseen", "hidden", "status", "location"};
        int to[] = new int[]{R.id.pictureNexty, R.id.textNextyName, R.id.textLastSeenDateTime, 0, R.id.pictureStatus, R.id.textLastSeenLocation};

        // mDBManager must be set through setDBManager before the fragment is created, or this
        // throws.
        Cursor nextiesCursor = mDBManager.createNextiesCursor();
        // With no cursor, this fragment sets no list adapter.
        if (nextiesCursor == null) {
            System.out.println("onViewCreated: ERROR new rawQuery()");
        } else {
            mNextiesAdapter = new NextiesCursorAdapter(getActivity(), R.layout.nexty_wear_main_list_item, nextiesCursor, from, to);

            setListAdapter(mNextiesAdapter);
       }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Stored statically so refreshNexties can resize it later.
        mListView = getListView();
        setListViewHeightBasedOnChildren(mListView);
        mListView.setOnTouchListener(new SwipeToBeDeletedTouchListener());
        // When a row goes to the scrap heap, both of its images are cleared, so the recycled view
        // holds no bitmap until getView binds it again.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				ImageView iv = (ImageView)view.findViewById(R.id.pictureNexty);
				if(iv != null)
					iv.setImageBitmap(null);
				
				ImageView iv1 = (ImageView)view.findViewById(R.id.pictureStatus);
				if(iv1 != null)
					iv1.setImageBitmap(null);
				
			}
		});

        // Restores the checked row saved by onSaveInstanceState.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);
 
        // For a cursor adapter, id is the value of the row's _id column, not its position.
        mCallbacks.onItemSelected(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a real position, so a restore without the key leaves nothing
        // checked.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // Clearing unchecks the previously stored position, because the INVALID_POSITION
            // argument itself names no row.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
 
        mActivatedPosition = position;
    }

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

    @SuppressWarnings("deprecation")
	public static void refreshNexties() {
    	if( null != mNextiesAdapter ){
    		Cursor nextiesCursor = mDBManager.createNextiesCursorNoClose();
    		
    		// refresh cursor
    		mNextiesAdapter.swapCursor(nextiesCursor);
    		mDBManager.changeNextiesCursor(nextiesCursor);
            mNextiesAdapter.notifyDataSetChanged();

            setListViewHeightBasedOnChildren(mListView);
    	}
    }

    /**
     * Does all binding itself in getView and keeps its own cursor reference, which must stay the
     * same as the base adapter's cursor. That is why swapCursor is overridden.
     */
    public class NextiesCursorAdapter extends SimpleCursorAdapter {
    	private Context mContext;
    	private String mFrom[] = null;
        private int mTo[] = null;
        private int mLayout;
        private Cursor mCursor;
        
        public NextiesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			mCursor = c;
    	    mContext = context;
			mFrom = from;
			mTo = to;
			mLayout = layout;
		}
        
        @Override
		public Cursor swapCursor(Cursor c) {
			super.swapCursor(c);
			
			// hand the previous cursor back to the caller
			Cursor oldCursor = mCursor;
			mCursor = c;
			
			return oldCursor;
		}

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
           	View v = inView;
           	if (v == null) {
                  LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  v = inflater.inflate(mLayout, null);
              }
        	
           	boolean isCursorOk = true;
           	try{
           		mCursor.moveToPosition(pos);
           	} catch(Exception e) {
           		System.out.println("NextyMain: ERROR: NextiesCursorAdapter: reading entry: " + e.getMessage());
                isCursorOk = false;
           	}
    		ImageView iv = null;
    		boolean hidden = false;
    		for (int i = 0; i < mFrom.length; i++) {
           	// iv is kept after this branch so the later status branch can set its color filter.
           	if(mFrom[i].startsWith("picture")) {
                   iv = (ImageView) v.findViewById(mTo[i]);
                   // Only a BLOB column is decoded; any other column type shows the placeholder.
                   if(isCursorOk && mCursor.getType(mCursor.getColumnIndex(mFrom[i])) == Cursor.FIELD_TYPE_BLOB ) {
                       byte[] image = mCursor.getBlob(mCursor.getColumnIndex(mFrom[i]));
                       if(image != null) {
                    	   if(image.length > 3) {
                               // decodeByteArray returns null for bytes it cannot decode, which
                               // leaves the view without an image.
                               Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                               iv.setImageBitmap(bmp);
                    	   } else { // blob too short to be an image: show the placeholder
                    		   iv.setImageResource(R.drawable.nexty_empty_picture_list_item);
                    	   }
                       }
           		   } else {
                       iv.setImageResource(R.drawable.nexty_empty_picture_list_item);
           		   }
           	   } else if(mFrom[i].startsWith("hidden")) {
           		   // Any nonzero value counts as hidden.
           		   int iHidden = mCursor.getInt(mCursor.getColumnIndex(mFrom[i]));
           		   if(iHidden == 0)
           			   hidden = false;
           		   else
           			   hidden = true;
           	   } else if(mFrom[i].startsWith("status")) {
           		   // The status value picks the mail icon and decides whether the thumbnail stays
           		   // in color.
           		   ImageView iv1 = (ImageView) v.findViewById(mTo[i]);
                   int status = 0;
                   if(isCursorOk)
                	   status = mCursor.getInt(mCursor.getColumnIndex(mFrom[i]));
                   // The NEW_MAIL bit picks the mail icon; a cursor that failed to move yields
                   // status 0, so no mail and grayscale.
                   if ((status & NextyDBManager.NEXTY_STATUS_NEW_MAIL) != 0 )
                       iv1.setImageResource(R.drawable.mailicon);
                   else
                       iv1.setImageResource(R.drawable.nomailicon);
                   ColorMatrix matrix = new ColorMatrix();
                   // The thumbnail stays in color only when the row is not hidden and ONLINE or
                   // REACHABLE is set; otherwise it is grayed. This relies on "hidden" coming
                   // before "status" in from[], and on a "picture" entry coming earlier so iv is
                   // set.
                   if( !hidden && ( (( status & NextyDBManager.NEXTY_STATUS_ONLINE) != 0 ) || ( ( status & NextyDBManager.NEXTY_STATUS_REACHABLE) != 0 ) ))
                       matrix.setSaturation(1); // full color
                   else
                       matrix.setSaturation(0); // no color -> grayscale
                   if(null != iv){
                       ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                       iv.setColorFilter(filter);
                   }
           	   } else if(mFrom[i].startsWith("datetime")) {
           		   String text = "";
                   if(isCursorOk) {
                	   text = mCursor.getString(mCursor.getColumnIndex(mFrom[i]));
                	   if(text == null) // a Nexty not seen yet
                		   text = "";
                	   // Drops a trailing fraction of exactly three digits, e.g. "2015-03-01
                	   // 12:00:00.123" becomes "2015-03-01 12:00:00"; a string shorter than four
                	   // characters is kept as it is.
                	   int iHelperIndex = text.length() - 1 - 3;
                	   if(iHelperIndex >= 0 && text.charAt(iHelperIndex) == '.') {
                		   text = text.substring(0, iHelperIndex);
                	   }
                   }
           		   TextView tv = (TextView) v.findViewById(mTo[i]);
           		   tv.setText(text);
           	   } else {
           		   // The name and location columns are copied into their text views as they are.
           		   String text = "";
           		   if(isCursorOk)
           			   text = mCursor.getString(mCursor.getColumnIndex(mFrom[i]));
           		   TextView tv = (TextView) v.findViewById(mTo[i]);
           		   tv.setText(text);
           	   }
               }
           	// Set the OnTouch Listener
           	v.setOnTouchListener(mSwipeListItemInformant);
           	
           	return v;
           }
    }
    
    private SwipeListItemInformant mSwipeListItemInformant = new SwipeListItemInformant();
    
    /**
     * On ACTION_DOWN, stores the row view in a static field shared by every instance. It never
     * consumes an event, so the list still receives the whole gesture.
     */
    static class SwipeListItemInformant implements View.OnTouchListener {
    	private static View mTouchedListItem = null;
    	
		public static View getTouchedListItem() {
			return mTouchedListItem;
		}
    	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if( v != null && event != null ) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
	                    // save the touched list item
	                    mTouchedListItem = v;
	
	                    return false;
					}
					default: {
						return false;
					}
				}
			}
			return false;
		}

    }
    
    class SwipeToBeDeletedTouchListener implements View.OnTouchListener {
        private float mDownX = 0;
        private float mDownY = 0;
        
        /**
         * Read once from resources when this listener is built in onViewCreated. The slide starts
         * at a quarter of this distance: with 80 px to delete, sliding begins after 20 px along
         * either axis.
         */
        private final float DELETE_DISTANCE = getResources().getDimension(R.dimen.nextyListItemDeleteDistance);
        private final float SLIDING_DISTANCE = DELETE_DISTANCE/4;
        private final float REFRESH_DISTANCE = DELETE_DISTANCE/4;
        private boolean mSliding = false;
        
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			boolean consume = false;
			float currentX;
			float currentY;
			
			if( v != null && event != null ) {
				currentX = event.getX();
				currentY = event.getY();
			} else
				return false;
			
			long nextyId = -1;
			View selectedListItem = SwipeListItemInformant.getTouchedListItem();
			
			if( selectedListItem == null )
				return false;
			else {
				// get selected Nexty id
		       	try {
		       		AdapterView<?> lv = (AdapterView<?>)v;
		           	int listPosition = lv.getPositionForView(selectedListItem);
		           	nextyId = lv.getItemIdAtPosition(listPosition);
		       	} catch(Exception e) {
		       		return false;
		       	}
			}
	
			System.out.println("onTouch: currentY=" + currentY + " mDownY=" + mDownY);
	       	
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	                // Records the gesture origin. Returning false lets the list still handle a tap
	                // or scroll.
	                mDownX = event.getX();
	                mDownY = event.getY();

	                return false;
	            }
	            case MotionEvent.ACTION_CANCEL: // a cancelled swipe puts the row back and deletes nothing
	            case MotionEvent.ACTION_UP: {
	            	// Deletes only on a release, not a cancel, that moved left by more than
	            	// DELETE_DISTANCE. For example, down at x=200 and up at x=100 with an 80 px
	            	// distance gives 100 > 80, moving left, so the entry is deleted and the list
	            	// reloads.
	            	if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(mDownX - currentX) > DELETE_DISTANCE ) {
	            		if( currentX < mDownX ) { // direction is left
		        			if(mDebug)
		        				System.out.println("NextyMain: onTouch: delete: nextyId=" + nextyId);
		        			
		        			mDBManager.deleteNexty(nextyId);

		        			refreshNexties();
		        			consume = true;
	            		}
	            	}
	            	if(mSliding)  // should be before set of mSliding = false
	        			consume = true;
	            	// The row is always put back to its normal color and position, and the stored
	            	// row is cleared.
	            	selectedListItem.setBackgroundColor(getResources().getColor(R.color.nextyMainColor));
	            	selectedListItem.setTranslationX(0);
	            	mSliding = false;
	            	// the next gesture has a row only if it starts on one
	            	SwipeListItemInformant.mTouchedListItem = null;
	            	break;
	            }
	            case MotionEvent.ACTION_MOVE: {
	            	// Once either axis passes the threshold, mSliding stays true until the release
	            	// or cancel resets it.
	            	if( Math.abs(currentX - mDownX) > SLIDING_DISTANCE || Math.abs(currentY - mDownY) > SLIDING_DISTANCE)
	            		mSliding = true;
	            	if( mSliding ) {
		            	// A rightward drag snaps the row back and is not consumed, so the list can
		            	// still scroll.
		            	if ( currentX > mDownX ) { // swipe is right direction
		            		selectedListItem.setTranslationX(0);
		            		selectedListItem.setBackgroundColor(getResources().getColor(R.color.nextyMainColor));
		            		return false; // << don't consume
		            	} else if ( currentX <= mDownX ) { // swipe is left direction
		            		// update screen
		            		float move = mDownX - currentX;
		            		// The row follows the finger left: 30 px of leftward movement shifts
		            		// it by -30 px.
		            		selectedListItem.setTranslationX(-move);
		            		// check if beyond delete distance and change background color
		                	if ( Math.abs(move) > DELETE_DISTANCE && currentX < mDownX ) {
		                		selectedListItem.setBackgroundColor(getResources().getColor(R.color.nextyDeleteBG));
		                	} else {
		                		selectedListItem.setBackgroundColor(getResources().getColor(R.color.nextyMainColor));
		                	}
		            		
		        			consume = true;
		            		return true; // << consume
		            	}
	            	}
	            }
	            // A move below the slide threshold falls through to here and is not consumed.
	            default: {
	    			consume = false;
	            }
	        }

			return consume;
		}

	}

}
