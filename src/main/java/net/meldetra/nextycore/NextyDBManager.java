package net.meldetra.nextycore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.meldetra.nexty.ChatMessage;
import net.meldetra.nexty.ProfileMessage;

/**
 * DB functions for Nexty Application.
 * In the application the Cursor are closed automatically but it is still safer
 * to do it in a destroy() function. For Services this is done in onDestroy().
 */
public class NextyDBManager
{
	/**
	 * The debug switch is read once when the object is created.
	 */
	private   boolean           mDebug                 = util.debugSwitch();
	public static final int     NEXTY_GENDER_FEMALE    = 1;
	public static final int     NEXTY_GENDER_MALE      = 2;
	public static final int     NEXTY_GENDER_BOTH      = 3;
	public static final int     NEXTY_STATUS_NEW_MAIL  = 1;
	public static final int     NEXTY_STATUS_ONLINE    = 2;
	public static final int     NEXTY_STATUS_REACHABLE = 4;

	public static final int 	NEXTY_CHAT_STATUS_MESSAGE_SENT         = 8;
	public static final int     NEXTY_CHAT_STATUS_MESSAGE_SENT_ACK     = 16;
	public static final int     NEXTY_CHAT_STATUS_MESSAGE_ROUTED       = 32;
	public static final int     NEXTY_CHAT_STATUS_MESSAGE_ROUTED_ACK   = 64;
	public static final int     NEXTY_CHAT_STATUS_MESSAGE_ROUTING_FAILED = 128;
	
	public static final int     PROFILE_TEXT_HAS_CHANGED    = 1;
	public static final int     PROFILE_PICTURE_HAS_CHANGED = 2;
	public static final int     PROFILE_ALL_HAS_CHANGED     = 3;
	public static final int     PROFILE_NEW                 = 7;
	
	/**
	 * The field is static, so the data dir is shared by all instances; open() sets it and
	 * updateFromOldToNew reads it.
	 */
	private static String       	mDataDir = null;
	private boolean               mDeleteAlwaysOldDB     = false;
	private final int           NO_OF_MAX_ROUTING_ATEMPS = 5;
	
	public class WidgetItemData {
		public Bitmap mPicture   = null;
		public String mName      = null;
		public int    mStatus    = 0;
		public int    mHidden    = 0;
		public long   mNextyId   = 0;
	}
	
	private SQLiteOpenHelper 	      mDb          = null;
	private Context 			      mContext     = null;
	private Cursor                    mNextiesCursor = null;
	private Cursor                    mChatCursor    = null;
	private Object                    mAddChatMessageSync = new Object();

	public NextyDBManager() {}
	
	public void setContext(Context context)
	{
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/*
	 * Called in Service where we do not have to copy the DB
	 */
	public void serviceOpen()
	{
		// Service instances do not copy or check the file; open() must have run at least once in
		// the app first.
		mDb = new DictionaryOpenHelper(mContext, "nexty.db");
	}
	
	/**
	 * Opens the data base, copies it from the assets if missing and
	 * upgrades it if the version of the shipped data base increased.
	 */
	public void open()
	{
		mDataDir            = mContext.getApplicationInfo().dataDir;
		String fileName     = mDataDir + "/databases/" + "nexty.db";
		File   fileNameFile = new File(fileName);
		// delete old DB if requested
		if (mDeleteAlwaysOldDB) {
			try {
				fileNameFile.delete();
			} catch (Exception exc) {
				
			}
		}	
		// if not in place then copy test data base to mDataDir + "/databases"
		String fileNameNew = null;
		if (!fileNameFile.exists()) {
			// A fresh install gets the shipped asset copied under the name nexty.db.
			copyTestDatabase(mDataDir, "nexty_new.db", "nexty.db");
			mDb = new DictionaryOpenHelper(mContext, "nexty.db");
		} else { // Database exists
			// use newDb to test is version increased
			copyTestDatabase(mDataDir, "nexty_new.db", "nexty_new.db");
			SQLiteOpenHelper oldDb = new DictionaryOpenHelper(mContext, "nexty.db");
			SQLiteOpenHelper newDb = new DictionaryOpenHelper(mContext, "nexty_new.db");
			// upgrade function if version number in new database increased
		    int oldVersion = getVersion(oldDb);
		    int newVersion = getVersion(newDb);
		    // Any difference in version, also a lower shipped version, runs the upgrade path.
		    if (oldVersion == newVersion) {
				// keep using the existing database
				mDb = oldDb;
				// close newDb
				newDb.close();
				// delete "nexty_new.db" -- is no longer used!
				fileNameNew = mDataDir + "/databases/" + "nexty_new.db";
				File toDeleteFile = new File(fileNameNew);
				toDeleteFile.delete();				
		    } else {    
				// upgrade from oldDb to newDb
				// close oldDb
				oldDb.close();
				// Show message that database is upgraded
				Toast.makeText(mContext, mContext.getResources().getString(R.string.db_update), Toast.LENGTH_LONG).show();
		    	// The upgrade runs on the fresh copy while reading from the old file. The old file
		    	// is deleted and the copy is renamed over it only after newDb is closed, so no
		    	// helper holds either file open during the swap.
		    	updateFromOldToNew(newDb, "nexty.db", oldVersion, newVersion);
				// close newDb
				newDb.close();
				// delete "nexty.db"
				fileNameFile.delete();
				// the upgraded "nexty_new.db" becomes "nexty.db"
		        fileNameNew = mDataDir + "/databases/" + "nexty_new.db";
		        File newFile = new File(fileNameNew);
		        // The renameTo result is not checked. If it fails, the helper below opens a
		        // nexty.db that was just deleted.
		        newFile.renameTo(fileNameFile);
		        // open again
				mDb = new DictionaryOpenHelper(mContext, "nexty.db");
		    } 
		}
		
		// check integrity of database
		boolean integrityOk = false;
		try {
			// Any exception while opening counts as a failed integrity check, so an unreadable
			// file is replaced just like a corrupt one.
			integrityOk = (mDb.getReadableDatabase()).isDatabaseIntegrityOk();
		} catch (Exception exc) {
			System.out.println("NextyDBManager.open: ERROR:" + exc.getMessage());
		}
		// use new database if not ok
		if (!integrityOk) {
			System.out.println("NextyDBManager.open: ERROR: DB corrupt, take new one");
			mDb.close();
			// The corrupt file is overwritten by the shipped asset, so all local nexties, chats
			// and keys are lost.
			copyTestDatabase(mDataDir, "nexty_new.db", "nexty.db");
			mDb = new DictionaryOpenHelper(mContext, "nexty.db");
		}
	}
	
    private void updateFromOldToNew(SQLiteOpenHelper newDb, String oldDataBasefileName, int oldVersion, int newVersion) {
		
		String[] whereArgs = {Integer.toString(oldVersion),Integer.toString(newVersion)};
		String   upgradeCommands = null;
		
		// from_version<=? with the old version and to_version=? with the new one. Only the first
		// matching row is used, so the shipped table should hold one command row per target
		// version.
		Cursor cursor = (newDb.getReadableDatabase()).rawQuery("select command from upgrade where from_version<=? AND to_version=?;", whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				upgradeCommands = cursor.getString(0);
			}
			cursor.close();
		}
		// start upgrade if there is one
		if (upgradeCommands != null) {
			String oldDataBaseFullFileName = mDataDir + "/databases/" + oldDataBasefileName;
			// Commands are split on ';'. A semicolon inside a string literal or trigger body in
			// the upgrade text would split that command apart.
			String[] upgradeCommandArray = upgradeCommands.split(";");
			for (String command : upgradeCommandArray) {
				// Replace tag "@OLDDB@" by name of old database
				String upgradeCommand = command.replace("@OLDDB@", oldDataBaseFullFileName);
				// Execute the command
				(newDb.getWritableDatabase()).execSQL(upgradeCommand);
			}
		}
	}

	private int getVersion(SQLiteOpenHelper database) {
		Cursor cursor = (database.getReadableDatabase()).rawQuery("select version from version;",null);
		int version = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    version = cursor.getInt(0);
			}
			cursor.close();
		}
		return version;
	}
	   
	public void close(){
		// The two cached cursors are closed before the helper, because they read from its
		// connection.
		if (mNextiesCursor != null) {
			mNextiesCursor.close();
		}
		if (mChatCursor != null) {
			mChatCursor.close();
		}
		mDb.close();
	}
	
	/**
	 * Provide access to DB in order to use an other method for getting the data.
	 * @return The SQLite Database
	 */
	public SQLiteOpenHelper getDb(){
		return mDb;
	}
	
	/**
	 * Copies the data base fileName from the assets to
	 * dataDir/databases/destinationName.
	 * @param dataDir - The directory where the data base is stored
	 */
	public void copyTestDatabase(String dataDir, String fileName, String destinationName) {
		String fileNameTot = dataDir + "/databases";
		File dir = new File(fileNameTot);
		dir.mkdirs();  // creates the directory if it does not exist
		String destName = fileNameTot + "/" + destinationName;
		File   destNameFile = new File(destName);
        try {
        	 util.copy(mContext.getAssets().open(fileName), destName);
        } catch (IOException exc)
        {
            System.out.println("onCreate: ERROR copying: nexty_new.db: " + exc.getMessage());
        }		
	}

    public void setNextiesCursor(Cursor cursor) {
    	mNextiesCursor = cursor;
    }
    public void changeNextiesCursor(Cursor cursor) {
    	if (mNextiesCursor != null) {
    		mNextiesCursor.close();
    	}
    	setNextiesCursor(cursor);
    }
	/**
	 * The previous nexties cursor is closed before it is replaced. Callers must not keep using a
	 * cursor they got earlier.
	 */
	public Cursor createNextiesCursor() {
		Cursor cursor = createNextiesCursorNoClose();
		changeNextiesCursor(cursor);
		return mNextiesCursor;
	}
	public Cursor createNextiesCursorNoClose() {
        // With no profile row both values are -1, which as a mask matches every nonzero gender.
        String[] whereArgs = {Integer.toString(getMyInterestedIn()),Integer.toString(getMyGender())};
        // Both sides must match as bit masks: the other's gender against my interestedin, and
        // their lookingfor against my gender. Rows with NEW_MAIL or ONLINE sort first.
        return getDb().getReadableDatabase().rawQuery("select nexty_id as _id, * "+
               "from nexties where (gender & ?) AND (lookingfor & ?) order by hidden ASC, (status & " + (NEXTY_STATUS_NEW_MAIL | NEXTY_STATUS_ONLINE) +") DESC,datetimeLastseen DESC;",whereArgs);		
	}
	
	/**
	 * Same ownership as createNextiesCursor: the former chat cursor is closed.
	 */
	public Cursor createChatCursor(long nextyId) {
        Cursor cursor = createChatCursorNoClose(nextyId);
        changeChatCursor(cursor);
        return mChatCursor;
	}
	
	public Cursor createChatCursorNoClose(long nextyId) {
        String[] whereArgs = {Long.toString(nextyId)};
        return getDb().getReadableDatabase().rawQuery("select nexty_id as _id, * " +
                "from chat where nexty_id == ? order by datetime_message ASC;",whereArgs);		
	}

	
    public void setChatCursor(Cursor cursor) {
    	mChatCursor = cursor;
    }
    public void changeChatCursor(Cursor cursor) {
    	if (mChatCursor != null) {
    		mChatCursor.close();
    	}
    	setChatCursor(cursor);
    }
        
    /*
     * Adds a chat message to the data base with a new message id.
     * @param nexty_id - The Nexty id of the Nexty 
     * @fromMe - true means that the message is send (not received)
     * @param message - Message as String
     */
    public boolean addNewChatMessage(long nexty_id, boolean fromMe, String message) {
       	boolean ret = false;
    	// A null or empty message inserts nothing and returns false.
    	if (message != null && message.length() > 0) {
    		ret = true;
    		// The lock covers taking the id and inserting it. The picture variant uses the same
    		// lock object.
    		synchronized (mAddChatMessageSync) {
    		    long messageId = getNextNewMessageId(nexty_id);
  			    addNewChatMessage(nexty_id, fromMe, message, messageId);
    		}
     	}
    	return ret;
    }

    public void addNewChatMessage(long nexty_id, boolean fromMe, String message, long messageId) {
    	String[] bindArgs = {message,Long.toString(nexty_id),fromMe ? "1" : "0",Long.toString(messageId)};
    	// routing_counter starts at NO_OF_MAX_ROUTING_ATEMPS (5), and
    	// decreaseChatMessageRoutingCounter counts it down toward 0.
    	String command = "insert into chat (message,nexty_id,direction, message_id, datetime_message,routing_counter) values(?,?,?,?,datetime('NOW','localtime'),"+NO_OF_MAX_ROUTING_ATEMPS+");";
    	getDb().getWritableDatabase().execSQL(command, bindArgs);
    	if (mDebug) System.out.println("NextyDBManager: addNewChatMessage: messageId=" + messageId);
    }

    /**
     * Returns a new chat message id
     * @param nexty_id Nexty id of the Nexty
     * @return The milliseconds since 1970 as id
     */
    private long getNextNewMessageId(long nexty_id) {
    	// The id is the wall-clock time in milliseconds, so it keeps growing across reboots. Two
    	// messages within the same millisecond would get the same id. The lock in the callers keeps
    	// only the take-id-and-insert step together.
    	return System.currentTimeMillis();
    }
    
	/**
	 * Access the data base and get the value in field "name" of table "nexties" where nexty_id 
	 * has the value of argument nexty_id.
	 * @param nexty_id The id of nexty
	 * @return The nexty name
	 */
	public String getNextyChatName(long nexty_id) {
		String[] whereArgs = {Long.toString(nexty_id)};
		String  nextyName = null;	
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select name from nexties where nexty_id == ?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				nextyName = cursor.getString(0);
			}
			cursor.close();
		}
		return nextyName;
	} 
	
	/**
	 * Access the data base and get the value in field "picture_tn" of table "nexties" 
	 * where nexty_id has the value of argument nexty_id.
	 * @param nexty_id The id of nexty
	 * @return The nexty picture as Bitmap
	 */
	public Bitmap getNextyProfileImage(long nexty_id) {
		 String[]       whereArgs = {Long.toString(nexty_id)};
		 Bitmap         bmp = null;
		 
		 Cursor cursor = getDb().getReadableDatabase().rawQuery("select picture_tn from nexties where nexty_id == ?;",whereArgs);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
				 byte[] in = cursor.getBlob(0);
				 if (in != null) {
					 bmp = BitmapFactory.decodeByteArray(in, 0, in.length);
				 }
		   	 }
		     cursor.close();
		 }
		 return bmp;
	}	
	
	/**
	 * 
	 * @param nexty_id The id of Nexty
	 * @return - false if not hidden
	 */
	public boolean getNextyHidden(long nexty_id) {
		boolean result = false;
		String[] whereArgs = {Long.toString(nexty_id)};
		int iHidden                = 0;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select hidden from nexties where nexty_id == ?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				iHidden = cursor.getInt(0);
			}
			cursor.close();
		}
		result = iHidden != 0;
		return result;
	}
	  
	/**
	 * Access the data base and get the value in field "status" of table "nexties" 
	 * where nexty_id has the value of argument nexty_id. 
	 * @param nexty_id The id of nexty
	 * @return The nexty status flags
	 */
	public int getNextyStatus(long nexty_id) {
		String[] whereArgs = {Long.toString(nexty_id)};
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select status from nexties where nexty_id == ?;",whereArgs);
		int     status = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				status = cursor.getInt(0);
			}
			cursor.close();
		}
		return status;
	}

	/**
	 * Get chat message status
	 * @param nexty_id
	 * @param message_id
	 * @return The status of chat message 
	 */
	public int getChatMessageStatus(long nexty_id, long message_id)
	{
		String[] whereArgs = {Long.toString(nexty_id),Long.toString(message_id)};
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select status from chat where nexty_id == ? and message_id == ?;",whereArgs);
		int     status = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				status = cursor.getInt(0);
			}
			cursor.close();
		}
		return status;
	}
	
	/**
	 * Access the data base and get the value in field "publickey" of table "nexties" 
	 * where nexty_id has the value of argument nextyId. 
	 * @param nextyId The id of nexty
	 * @return The Nexty's public key
	 */
	public byte[] getNextyPublicKey(long nextyId) {
		String[] whereArgs  = {Long.toString(nextyId)};
		byte [] publickey   = null;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select publickey from nexties where nexty_id == ?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			   publickey = cursor.getBlob(0);
			}
			cursor.close();
		}
		return publickey;
	}
	
	/**
	 * Access the data base and get the value in field "publickey" of table "nexties" 
	 * where bdaddress_as_hex has the value of argument BDAddress. 
	 * @param BDAddress The BD address of nexty as hex
	 * @return The Nexty's public key
	 */
	public byte[] getNextyPublicKey(String BDAddress) {
		String[] whereArgs  = {BDAddress};
		byte [] publickey   = null;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select publickey from nexties where bdaddress_as_hex == ?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			   publickey = cursor.getBlob(0);
			}
			cursor.close();
		}
		return publickey;
	}
	/**
	 * Access the data base and get the value in field "status" of table "nexties" 
	 * where nexty_id has the value of argument nexty_id. 
	 * @param nexty_id The id of nexty
	 * @return true if online (check is done by AND to 2 of status)
	 */
	public boolean isNextyOnline(long nexty_id) {
		String[] whereArgs = {Long.toString(nexty_id)};
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select status from nexties where nexty_id == ?;",whereArgs);
		int     status = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			   status = cursor.getInt(0);
			}
			cursor.close();
		}
		return (status & NextyDBManager.NEXTY_STATUS_ONLINE) != 0;
	}		
	
	/**
	 * Access the data base and get the privatekey of the own profile
	 * @return The privatekey of the own profile
	 */
	public byte[] getMyPrivateKey() {
		String[] whereArgs = {};
		byte[] privatekey = null;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select privatekey from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    privatekey = cursor.getBlob(0);
			}
			cursor.close();
		}
		return privatekey;
	}

	/**
	 * Access the data base and get the bdaddress_as_hex of the own profile
	 * @return The bdaddress_as_hex of the own profile
	 */
	public String getMyBDAddress() {
		String[] whereArgs = {};
		String bdaddress_as_hex = null;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select bdaddress_as_hex from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				bdaddress_as_hex = cursor.getString(0);
			}
			cursor.close();
		}
		return bdaddress_as_hex;
	}
	
	/**
	 * Sets my BDAddress
	 * @param bdaddress_as_hex
	 */
	public void setMyBDAddress(String bdaddress_as_hex) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE profile SET bdaddress_as_hex = ?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindString(1, bdaddress_as_hex);
	    stmt.executeInsert();
	    stmt.close();
	}

	/**
	 * Sets my hidden flag
	 * @param hidden - Use true for changing my flag to hidden
	 */
	public void setMyHidden(boolean hidden) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE profile SET hidden = ?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, hidden ? 1 : 0);
	    stmt.executeInsert();
	    stmt.close();
	}
	
	/**
	 * Sets my locateMe flag
	 * @param status true for real time location sending
	 */
	public void setMyLocateMe(boolean status) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE profile SET locateme = ?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, status ? 1 : 0);
	    stmt.executeInsert();	    
	    stmt.close();
	}
	
	/**
	 * Sets my stayAwake flag
	 * @param status - true for staying awake
	 */
	public void setMyStayAwake(boolean status) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE profile SET stayawake = ?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, status ? 1 : 0);
	    stmt.executeInsert();	    
	    stmt.close();
	}
	
	/**
	 * Compiles and executes the SQL command to set the private key 
	 * @param privateKey
	 */
	public void setMyPrivateKey(byte[] privateKey) {
		SQLiteStatement  stmt = null;
		if (privateKey != null) {
			String command = "UPDATE profile SET privatekey = ?;";
	   	    stmt = getDb().getWritableDatabase().compileStatement(command);
		    stmt.clearBindings();
   	        stmt.bindBlob(1, privateKey);
		    stmt.executeInsert();
		    stmt.close();
		}
	}

	/**
	 * Compiles and executes the SQL command to set the public key 
	 * @param publicKey
	 */
	public void setMyPublicKey(byte[] publicKey) {
		SQLiteStatement  stmt = null;
		if (publicKey != null) {
			String command = "UPDATE profile SET publickey = ?;";
	   	    stmt = getDb().getWritableDatabase().compileStatement(command);
		    stmt.clearBindings();
   	        stmt.bindBlob(1, publicKey);
		    stmt.executeInsert();
		    stmt.close();
		}
	}
	
	/**
	 * Returns my hidden flag
	 * @return true for hidden
	 */
	public boolean getMyHidden() {
		String[] whereArgs = {};
		boolean hidden = false;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select hidden from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (cursor.getLong(0) == 0) {
					hidden = false;
				} else {
					hidden = true;
				}
			}
			cursor.close();
		}
		return hidden;		
	}
	
	/**
	 * Returns my locateme flag
	 * @return true if set
	 */
	public boolean getMyLocateMe() {
		String[] whereArgs = {};
		boolean locateme = false;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select locateme from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (cursor.getLong(0) == 0) {
					locateme = false;
				} else {
					locateme = true;
				}
			}
			cursor.close();
		}
		return locateme;		
	}
	
	/**
	 * Returns my stayawake flag
	 * @return true if set
	 */
	public boolean getMyStayAwake() {
		String[] whereArgs = {};
		boolean stayAwake = false;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select stayawake from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (cursor.getLong(0) == 0) {
					stayAwake = false;
				} else {
					stayAwake = true;
				}
			}
			cursor.close();
		}
		return stayAwake;		
	}
	
	/**
	 * Access the data base and get the publickey of the own profile
	 * @return The publickey of the own profile
	 */
	public byte[] getMyPublicKey() {
		String[] whereArgs = {};
		byte[] publickey = null;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select publickey from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			   publickey = cursor.getBlob(0);
			}
			cursor.close();
		}
		return publickey;
	}

	/**
	 * Access the data base and get the field "picture" of the profile
	 * and shows it in the given view if there is one.
	 * @param image View that gets the bitmap
	 */
	public void setProfilePicture(ImageView image) {
		 String[]       whereArgs = {};
		 byte[]   picture = null;
		 Cursor   cursor = getDb().getReadableDatabase().rawQuery("select picture from profile;",whereArgs);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
				 picture = cursor.getBlob(0);
			 }
			 cursor.close();
		 }
		 if (picture != null) {
			 Bitmap bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
			 setProfilePicture(image, bmp);
		 }
	}
	
	public void setProfilePicture(ImageView image, Bitmap picture) {
		 if (picture != null) {
			 image.setImageBitmap(picture);
		 }
	}

	/**
	 * Get a rescaled and rotated bitmap from a drawable
	 * @param picture The drawable holding the bitmap
	 * @param pictureRotationInDegrees Rotation in degrees
	 * @param newMaxWidth Maximum width, 0 for no rescaling
	 * @return Bitmap or null if the drawable is no BitmapDrawable
	 */
	public Bitmap getBitmap(Drawable picture, int  pictureRotationInDegrees, int newMaxWidth) {
	      
		Bitmap bm = null;
	      
	    if (picture instanceof BitmapDrawable) {
	        bm = ((BitmapDrawable)picture).getBitmap();
	        bm = optimizeBitmap(bm, pictureRotationInDegrees, newMaxWidth);
	    }
	    return bm;
	}
	
	public Bitmap optimizeBitmap(Bitmap picture, int  pictureRotationInDegrees, int newMaxWidth) {
		Bitmap bm = rescale(picture, newMaxWidth);
        // Check for rotation
        if (pictureRotationInDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(pictureRotationInDegrees);
            Bitmap oldBmp = bm;
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // createBitmap can return the same object when nothing changes, so the source is
            // recycled only when a new bitmap was made. The input bitmap is recycled here, not
            // just copied.
            if (bm != oldBmp) {
            	oldBmp.recycle();
            }
        }
        return bm;
	}
	public Bitmap rescale(Bitmap bm, int newMaxWidth) {
        // Check if picture needs to be rescaled
        if (newMaxWidth != 0 && bm.getWidth() >= newMaxWidth) {
        	Bitmap oldBm  = bm;
        	int oldHeight = bm.getHeight();
        	int oldWidth  = bm.getWidth();
        	float factor = (float)oldWidth/newMaxWidth;
        	int newHeight = (int)(oldHeight/factor);
            bm = Bitmap.createScaledBitmap(bm,newMaxWidth, newHeight, true);
	        // The caller's bitmap is recycled when a scaled copy is made; callers must use only
	        // the returned one.
	        if (bm != oldBm) {
	            oldBm.recycle();
	        }        	
        }
        return bm;
	}
	/**
	 * Gets profile picture from Drawable object and stores it in the profile  
	 * @param picture
	 * @param pictureRotationInDegrees
	 * @param maxAllowedWidth
	 * @return The profile picture as Bitmap
	 */
	public Bitmap storeProfilePicture(Drawable picture, int  pictureRotationInDegrees, int maxAllowedWidth, boolean writeToDB) {
	    Bitmap bm = getBitmap(picture, pictureRotationInDegrees, maxAllowedWidth);
	    if (writeToDB == true) {
	    	if (bm != null) {
	    		storeProfilePicture(bm);
	    		// The bitmap is recycled after it is stored, so with writeToDB the returned Bitmap
	    		// is already recycled and cannot be drawn. It is usable only when writeToDB is
	    		// false.
	    		bm.recycle();
	    	} 
        }
        return bm;
	}
	
	/**
	 * Gets profile picture from Bitmap object and stores it in the profile  
	 * @param bitmap picture to be scaled and stored
	 * @param maxAllowedWidth
	 */
	public void storeProfilePicture(Bitmap bitmap, int  pictureRotationInDegrees, int maxAllowedWidth) {
	    Bitmap bm = optimizeBitmap(bitmap, pictureRotationInDegrees, maxAllowedWidth);
    	if (bm != null) {
    		storeProfilePicture(bm);
    		bm.recycle();
    	} 
	}

	/**
	 * Compresses the picture as JPEG and stores it in the profile 
	 * @param picture
	 */
	private void storeProfilePicture(Bitmap picture) {
		SQLiteStatement  stmt = null;
		if (picture != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// JPEG quality 30 keeps the stored blob small.
			picture.compress(Bitmap.CompressFormat.JPEG, 30, os);
			byte [] rawData = os.toByteArray();
			if (rawData != null) {
				String command = "UPDATE profile SET picture = ?;";
		   	    stmt = getDb().getWritableDatabase().compileStatement(command);
			    stmt.clearBindings();
		   	    stmt.bindBlob(1, rawData);
			    long rowId = stmt.executeInsert();
			    stmt.close();
				if (mDebug) System.out.println("NextyDBManager: storeProfilePicture: rowId=" + rowId);
			}
		}
	}
	

	// Temporary storage if picture is sent with ChatPictureActivity 
	private String mMessage = null;
	public void setChatMessage(String message) {
		mMessage = message;
	}
	
	public String getChatMessage() {
		return mMessage;
	}
     
    /*
     * Adds a chat picture message to the data base.
     * @param nexty_id - The Nexty id of the Nexty 
     * @fromMe - true means that the message is send (not received)
     * @param drawable - Drawable that holds the Bitmap which will be stored.
     * @param pictureRotationInDegrees - Rotation of picture that will be stored. If there  
     * is no rotation 0 has to be used. 
     * @param maxAllowedWidth - If this argument is zero, there no rescaling of the bitmap.
     */
    public boolean addNewChatPictureMessage(long nexty_id, boolean fromMe, Drawable drawable,
    		int pictureRotationInDegrees, int maxAllowedWidth)
    {
       	boolean ret = false;
    	Bitmap bm = getBitmap(drawable, pictureRotationInDegrees, maxAllowedWidth);
    	if (bm != null) {
    		ret = addNewChatPictureMessage(nexty_id, fromMe, bm);
    	} 
    	return ret;
    }

    /*
     * Adds a chat picture message to the data base.
     * @param nexty_id - The Nexty id of the Nexty 
     * @fromMe - true means that the message is send (not received)
     * @param bitmap - The Bitmap which will be stored.
     * @param pictureRotationInDegrees - Rotation of picture that will be stored. If there  
     * is no rotation 0 has to be used. 
     * @param maxAllowedWidth - If this argument is zero, there no rescaling of the bitmap.
     */
    public boolean addNewChatPictureMessage(long nexty_id, boolean fromMe, Bitmap bitmap,
    		int pictureRotationInDegrees, int maxAllowedWidth)
    {
       	boolean ret = false;
    	Bitmap bm = optimizeBitmap(bitmap, pictureRotationInDegrees, maxAllowedWidth);
    	if (bm != null) {
    		ret = addNewChatPictureMessage(nexty_id, fromMe, bm);
    	} 
    	return ret;
    }
    
    /*
     * Inserts the picture into the data base and sets the mMessage to null. 
     * Called in add...() where the gallery or camera is used to get a picture.
     */
    private boolean addNewChatPictureMessage(long nexty_id, boolean fromMe, Bitmap bm) {
	    boolean ret = false;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 30, os);
		byte [] rawData = os.toByteArray();
		if (rawData != null) {
		    addNewChatPictureMessage(nexty_id,fromMe, mMessage, rawData);
		    // The text staged by setChatMessage is used once and then cleared, so it is attached
		    // only to the next picture message.
		    mMessage = null;
		    ret = true;
		    // The bitmap is recycled here, so callers must not use it after this returns true.
		    bm.recycle();
		} 
	    return ret;
   }	
    
    /**
     * Adds a message consisting of text and a bitmap.
     * @param nexty_id Nexty id
     * @param fromMe true i this Nexty App is the sender
     * @param message Message as string
     * @param picture The picture as byte array (call as result of BitmapFactory method)
     */
    public void addNewChatPictureMessage(long nexty_id, boolean fromMe, String message, byte [] picture)
    {
		synchronized (mAddChatMessageSync) {
		    long messageId = getNextNewMessageId(nexty_id);
		    addNewChatPictureMessage(nexty_id,fromMe, message, picture, messageId);
		}
	    // flag new mail for the Nexty
		addStatusFromNexty(nexty_id, NextyDBManager.NEXTY_STATUS_NEW_MAIL);
    }

    public void addNewChatPictureMessage(long nexty_id, boolean fromMe, String message, byte[] picture, long message_id) {
    	String command = "insert into chat (picture, message, nexty_id,direction, message_id, datetime_message, routing_counter) values(?,?,?,?,?, datetime('NOW','localtime'),"+NO_OF_MAX_ROUTING_ATEMPS+");";
    	SQLiteStatement  stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    // A null picture or message leaves its parameter unbound, which stores NULL.
	    if (picture != null) {
	    	stmt.bindBlob(1, picture);
	    }
	    if (message != null) {
	        stmt.bindString(2,message);
	    }
	    stmt.bindLong(3, nexty_id);
	    stmt.bindLong(4, fromMe ? 1 : 0);
	    stmt.bindLong(5, message_id);
	    stmt.executeInsert();			
	    stmt.close();	    	
	    if (mDebug) System.out.println("NextyDBManager: addNewChatPictureMessage: messageId=" + message_id);
    }
		

	/**
	 * Access the data base and get the value in field "nexty_id" of table "nexties" where bdaddress_as_hex has 
	 * the value of argument BDAddressAsHex.
	 * @param BDAddressAsHex
	 * @return nexty_id or -1 if not found
	 */
	public long getNextyId(String BDAddressAsHex) {
		long ret = -1;
		String[] whereArgs = {BDAddressAsHex};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select nexty_id from nexties where bdaddress_as_hex=?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	public int getNextyGender(long nextyId) {
		int ret = 0;
		String[] whereArgs = {Long.toString(nextyId)};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select gender from nexties where nexty_id=?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
		
	}
	
	public boolean isChatMessageKnown(long nextyId, long messageId) {
		boolean found = false;
		String[] whereArgs = {Long.toString(nextyId),Long.toString(messageId)};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select rowId from chat where nexty_id=? and message_id=?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				found = true;
			}
			cursor.close();
		}
		return found;
	}
	
	/**
	 * Compiles and executes the SQL command in order to store the received chat message
	 * @param senderId
	 * @param chatMessage
	 * @return true if the message was added
	 */
	public boolean addReceivedChatMessage(long senderId, ChatMessage chatMessage) {
	    boolean ret = false;
		// Is chat message known? Then do not add it again.
		if (isChatMessageKnown(senderId, chatMessage.mMessageId)) {
			if (mDebug) System.out.println("NextyDBManager: addReceivedChatMessage: messageId=" + chatMessage.mMessageId + " for nextyId=" + senderId + " already in");
		} else {
			if (chatMessage.mPicture != null) {
				addNewChatPictureMessage(senderId, false, chatMessage.mMessage, chatMessage.mPicture, chatMessage.mMessageId);
			} else {  
				addNewChatMessage(senderId, false, chatMessage.mMessage, chatMessage.mMessageId);
			}
			ret = true;
		}
		return ret;
    }	    
	
	/**
	 * Access the data base and get the field "name" of the profile
	 * and sets it as text of the given view.
	 * @param name View containing the name
	 */
	public void setProfileName(EditText name) {
		String[] whereArgs = {};
		String    val = null;
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select name from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				val = cursor.getString(0);
			}
			cursor.close();
		}
		setProfileName(name, val);
	}
	
	public void setProfileName(EditText name, String val) {
		if (val != null) {
			name.setText(val);
		}
	}

	/**
	 * Access the data base and get the field "text" of the profile
	 * and sets it as text of the given view.
	 * @param text View containing the text
	 */
	public void setProfileText(EditText text) {
		String[] whereArgs = {};
		String    val = null;
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select text from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				val = cursor.getString(0);
			}
			cursor.close();
		}
		setProfileText(text, val);
	}
	public void setProfileText(EditText text, String val) {
		if (val != null) {
			text.setText(val);
		}
	}
	
	/**
	 * Access the data base and get the field "gender" of the profile.
	 * The corresponding RadioButton will be set.
	 * @param gender RadioGroup with RadioButtons
	 */
	public void setProfileGender(RadioGroup gender) {
		int val = getMyGender();
		setProfileGender(gender, val);
	}

	public void setProfileGender(RadioGroup gender, int val) {
		if (val != -1) {
			// val is a 1-based child index: 1 checks the first button. Values outside
			// 1..childCount are ignored.
			if (val >= 1 && val < gender.getChildCount() + 1) {
				((RadioButton)gender.getChildAt(val - 1)).setChecked(true);
			}
		}
	}
	
	public int getMyInterestedIn() {
		int ret = -1;
		String[] whereArgs = {};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select interestedin from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	public int getMyGender() {
		int ret = -1;
		String[] whereArgs = {};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select gender from profile;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Access the data base and get the field "interestedin" of the profile.
	 * The corresponding RadioButton will be set.
	 * @param interestedIn RadioGroup with RadioButtons
	 */
	public void setProfileInterestedIn(RadioGroup interestedIn) {
		int val = getMyInterestedIn();
		setProfileInterestedIn(interestedIn, val);
	}

	public void setProfileInterestedIn(RadioGroup interestedIn, int val) {
		if (val != -1) {
			if (val >= 1 && val < interestedIn.getChildCount() + 1) {
				((RadioButton)interestedIn.getChildAt(val - 1)).setChecked(true);
			}
		}
	}
	
	public String storeProfileName (EditText tv,  boolean writeToDB) {		
		String[] whereArgs = {tv.getText().toString()};
		String command = "update profile set name = ?;";
		if (writeToDB) {
			getDb().getWritableDatabase().execSQL(command, whereArgs);
		}
		// The text is returned even when writeToDB is false, so callers can preview it without
		// writing.
		return whereArgs[0];
	}
	
	public String storeProfileText (EditText tv,  boolean writeToDB) {		
		String[] whereArgs = {tv.getText().toString()};
		String command = "update profile set text = ?;";
		if (writeToDB) {
			getDb().getWritableDatabase().execSQL(command, whereArgs);
		}
		return whereArgs[0];
	}
	
	public int storeProfileGender (RadioGroup rg, boolean writeToDB) {
	    // Get index of checked radio button
		int radioButtonID = rg.getCheckedRadioButtonId();
		View radioButton = rg.findViewById(radioButtonID);
		// With no button checked, findViewById returns null, indexOfChild returns -1 and val
		// becomes 0.
		int val = rg.indexOfChild(radioButton) + 1;
		if (writeToDB) {
			String[] whereArgs = {Integer.toString(val)};
			String command = "update profile set gender = ?;";
			getDb().getWritableDatabase().execSQL(command, whereArgs);
		}
		return val;
	}
	
	public int storeProfileInterestedIn (RadioGroup rg, boolean writeToDB) {
	    // Get index of checked radio button
		int radioButtonID = rg.getCheckedRadioButtonId();
		View radioButton = rg.findViewById(radioButtonID);
		int val = rg.indexOfChild(radioButton) + 1;
		if (writeToDB) {
			String[] whereArgs = {Integer.toString(val)};
			String command = "update profile set interestedin = ?;";
			getDb().getWritableDatabase().execSQL(command, whereArgs);
		}
		return val;
	}
	
	/* ******************************************************************************
	 * Delivers all unsent chatMessages to a cursor which is then used in new thread
	 * for sending the messages.
	 ******************************************************************************* */
	public Cursor iterateUnsentChatMessages(Cursor cursor) {
		Cursor ret = null;
		if (cursor == null) {
		    // A message counts as unsent until it has either SENT_ACK or ROUTED_ACK; direction=1
		    // selects only messages sent from here.
		    String[] whereArgs = {Integer.toString(NEXTY_CHAT_STATUS_MESSAGE_SENT_ACK | NEXTY_CHAT_STATUS_MESSAGE_ROUTED_ACK)};
			cursor = getDb().getReadableDatabase().rawQuery("select rowId,nexty_id,message_id,message,picture,status,routing_counter from chat where direction=1 and (status & ?) == 0;", whereArgs);			
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();	
				} else {
					ret = cursor;
				}
			}
		} else {
			if (!cursor.moveToNext()) {
				cursor.close();	
			} else {				
				ret = cursor;
			}
		}
		return ret;
	}
    
	/**
	 * Column indexes follow the select in iterateUnsentChatMessages. Index 6 is routing_counter,
	 * read by the two methods below.
	 */
	public ChatMessage getChatMessage(Cursor cursor) {
		ChatMessage ret = new ChatMessage();
		ret.mRowId = cursor.getLong(0);
		ret.mNextyId = cursor.getLong(1);
		ret.mMessageId = cursor.getLong(2);
		ret.mMessage   = cursor.getString(3);
		ret.mPicture   = cursor.getBlob(4);
		ret.mStatus    = cursor.getInt(5);
	    ret.mNextyBDAddress = getNextyBDAddress(ret.mNextyId);		
		return ret;
	}
	
	/**
	 * executeInsert is used for an UPDATE here and in the other setters. It runs the statement,
	 * and its returned row id has no meaning for an update.
	 */
	public void setRoutingCounter(long nextyId, long messageId, int routingCounter) {
		SQLiteStatement stmt = null;
		String command = "UPDATE chat SET routing_counter = ? where nexty_id=? and message_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, routingCounter);
		stmt.bindLong(2, nextyId);
		stmt.bindLong(3, messageId);
	    stmt.executeInsert();
	    stmt.close();		
	}
	
	public int getChatMessageRoutingCounter(Cursor cursor) {
		return cursor.getInt(6);
	}
	
	public int decreaseChatMessageRoutingCounter(Cursor cursor) {
		long nextyId   = cursor.getLong(1);
		long messageId = cursor.getLong(2);
		int  routingCounter = cursor.getInt(6);
		// decrease routing counter only if > 0
		if (routingCounter > 0) {
			setRoutingCounter(nextyId, messageId, routingCounter-1);
		}
		return routingCounter;
	}
	
	/***************************************************************************
	 * Delivers all Nexties to a cursor which is then used in the widget.
	 ***************************************************************************/
	public Cursor iterateNextiesForWidget(Cursor cursor) {
		Cursor ret = null;
		if (cursor == null) {
		    String[] whereArgs = {Integer.toString(getMyInterestedIn())};
       	    cursor = getDb().getReadableDatabase().rawQuery("select picture_tn,name,status,hidden,nexty_id from nexties where (gender & ?) order by hidden ASC, (status & "+
       	    		(NEXTY_STATUS_NEW_MAIL | NEXTY_STATUS_ONLINE) +") DESC,datetimeLastseen DESC;",whereArgs);			
       	    if (cursor != null) {
       	    	if (!cursor.moveToFirst()) {
       	    		cursor.close();	
       	    	} else {
       	    		ret = cursor;
       	    	}
       	    }
		} else {
			if (!cursor.moveToNext()) {
				cursor.close();	
			} else {				
				ret = cursor;
			}
		}
		return ret;
	}
	
	public WidgetItemData getNextyWidgetData(Cursor cursor) {
		WidgetItemData ret = new WidgetItemData();
		if (cursor != null) {
		 	 byte[] in = cursor.getBlob(0);
			 if (in != null) {
	     	     ret.mPicture  = BitmapFactory.decodeByteArray(in, 0, in.length);
			 } else {
				 ret.mPicture = null;
			 }
			 ret.mName    = cursor.getString(1);
			 ret.mStatus  = cursor.getInt(2);
			 ret.mHidden  = cursor.getInt(3);	
             ret.mNextyId = cursor.getLong(4);
 		}
		return ret;
	}
	
	/*
	 * Delivers all online Nexties to a cursor which is then used for each broadcast cycle.
	 */
	public Cursor iterateOnlineNexties(Cursor cursor) {
		Cursor ret = null;
		if (cursor == null) {
		    String[] whereArgs = {Integer.toString(getMyInterestedIn())};
       	    cursor = getDb().getReadableDatabase().rawQuery("select bdaddress_as_hex from nexties where (gender & ?) and ((status & "+
       	    		NextyDBManager.NEXTY_STATUS_ONLINE +") != 0);",whereArgs);			
       	    if (cursor != null) {
       	    	if (!cursor.moveToFirst()) {
       	    		cursor.close();	
       	    	} else {
       	    		ret = cursor;
       	    	}
       	    }
		} else {
			if (!cursor.moveToNext()) {
				cursor.close();	
			} else {				
				ret = cursor;
			}
		}
		return ret;
	}
	
	/*
	 * Delivers ALL Nexties to a cursor which is then used for each broadcast cycle.
	 */
	public Cursor iterateAllKnownNexties(Cursor cursor) {
		Cursor ret = null;
		if (cursor == null) {
		    String[] whereArgs = {Integer.toString(getMyInterestedIn())};
       	    cursor = getDb().getReadableDatabase().rawQuery("select bdaddress_as_hex from nexties where (gender & ?);",whereArgs);			
       	    if (cursor != null) {
       	    	if (!cursor.moveToFirst()) {
       	    		cursor.close();	
       	    	} else {
       	    		ret = cursor;
       	    	}
       	    }
		} else {
			if (!cursor.moveToNext()) {
				cursor.close();	
			} else {				
				ret = cursor;
			}
		}
		return ret;
	}

	public String getNextyBDAddress(Cursor cursor) {
		return cursor.getString(0);
	}
	
	public String getNextyBDAddress(long nexty_id) {
		String ret = null;
		String[] whereArgs = {Long.toString(nexty_id)};
		Cursor cursor = getDb().getReadableDatabase().rawQuery("select bdaddress_as_hex from nexties where nexty_id=?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
			    ret = cursor.getString(0);
			}
			cursor.close();
		}
	    return ret;
	}
	
	/**
	 * Access the data base and adds status flags to the chat message.
	 * @param message_id - The sender generated message_id
	 * @param nexty_id - The Nexty id
	 * @param addStatus - Status to be added as flag of the message
	 */
	public void addStatusToChatMessage(long message_id, long nexty_id, int addStatus) {
		SQLiteStatement  stmt = null;
		String command = "UPDATE chat SET status = (status | ?) where nexty_id=? and message_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, addStatus);
		stmt.bindLong(2, nexty_id);
		stmt.bindLong(3, message_id);
	    stmt.executeInsert();
	    stmt.close();		
		if (mDebug) System.out.println("NextyDBManager: addStatusToChatMessage: status="+addStatus+" changed for: nextyId="+nexty_id + " mMessageId="+message_id);
    }
	
	/**
	 * Access the data base and sets the status of the chat message.
	 * @param message_id - The sender generated message_id
	 * @param nexty_id - The Nexty id
	 * @param addStatus - Status to be set as flag of the message
	 */
	public void setStatusToChatMessage(long message_id, long nexty_id, int addStatus) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE chat SET status = ? where nexty_id=? and message_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
		stmt.bindLong(1, addStatus);
		stmt.bindLong(2, nexty_id);
		stmt.bindLong(3, message_id);
	    stmt.executeInsert();
	    stmt.close();		
		if (mDebug) System.out.println("NextyDBManager: setStatusToChatMessage: status="+addStatus+" changed for: nextyId="+nexty_id + " mMessageId="+message_id);
    }

	/**
	 * Access the data base and removes the flags passed in "removeStatus" from all chat messages.
	 * @param nexty_id
	 * @param removeStatus status flag that gets removed
	 */
	public void removeStatusFromAllChatMessages(long nexty_id, int removeStatus) {
	    SQLiteStatement  stmt = null;	
		String command = "UPDATE chat SET status = (status & ~?) where nexty_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    stmt.bindLong(1, removeStatus);
		stmt.bindLong(2, nexty_id);
	    stmt.executeInsert();
	    stmt.close();
    }
	
	/**
	 * Access the data base and removes the online and reachable flags from all Nexties.
	 * Nothing is changed if the promo switch is set.
	 */
	public void setAllNextiesOffline() {
		// With the promo switch set, Nexties are never marked offline.
		if (!util.promoSwitch()) {
			SQLiteStatement  stmt = null;	
			String command = "UPDATE nexties SET status = (status & ~?);";
	   	    stmt = getDb().getWritableDatabase().compileStatement(command);
		    stmt.clearBindings();
		    // Both ONLINE (2) and REACHABLE (4) are cleared in one statement; the other bits are
		    // kept.
		    stmt.bindLong(1, NextyDBManager.NEXTY_STATUS_ONLINE | NextyDBManager.NEXTY_STATUS_REACHABLE);
		    stmt.executeInsert();
		    stmt.close();
		}	
	}
	
	/**
	 * Access the data base and removes the flags passed in "removeStatus" from table "nexties" 
	 * where nexty_id has the value of argument nexty_id. 
	 * @param nexty_id The id of nexty
	 * @param removeStatus status flag that gets removed
	 */
	public void removeStatusFromNexty(long nexty_id, int removeStatus) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE nexties SET status = (status & ~?) where nexty_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    stmt.bindLong(1, removeStatus);
		stmt.bindLong(2, nexty_id);
	    stmt.executeInsert();
	    stmt.close();
	}
	
	/**
	 * Access the data base and adds the flags passed in "addStatus" to the status  
	 * in table "nexties" where nexty_id has the value of argument nexty_id. 
	 * @param nexty_id The id of nexty
	 * @param addStatus status flag that gets added
	 */
	public void addStatusFromNexty(long nexty_id, int addStatus) {
		SQLiteStatement  stmt = null;	
		String command = "UPDATE nexties SET status = (status | ?) where nexty_id=?;";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    stmt.bindLong(1, addStatus);
	    stmt.bindLong(2, nexty_id);
	    stmt.executeInsert();
	    stmt.close();
	}
	
	public ProfileMessage getMyProfile() {
		String[] whereArgs = {};
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select name,picture,gender,text,interestedin,publickey,hidden from profile;",whereArgs);
		ProfileMessage profileMessage = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				profileMessage = new ProfileMessage();
				profileMessage.mName         = cursor.getString(0);
				profileMessage.mPicture      = cursor.getBlob(1);
     			profileMessage.mGender       = cursor.getInt(2);
     			profileMessage.mText         = cursor.getString(3);
     			profileMessage.mInterestedIn = cursor.getInt(4);
     			profileMessage.mPublicKey    = cursor.getBlob(5);
     			profileMessage.mHidden       = cursor.getInt(6);
			}
			cursor.close();
		}
		return profileMessage;
	}
	
    public String locationToString(Location location) {
	  // Written as longitude first, then latitude, with " / " between them.
	  return Double.toString(location.getLongitude()) + " / "+Double.toString(location.getLatitude());
    }
	
	/**
	 * Set value in the data base row indexed by "bdaddress" in table "nexties".
	 * A thumbnail of size R.dimen.nextyThumbnailWidth is created from the picture.
	 * 
	 * If the profile has no name, the name is anonymous. If the Nexty was not online, the
	 * value of "datetimeLastseen" is set to the current local date and time using the SQL
	 * function "datetime".
	 * @param bdaddress
	 * @param profileMessage 
	 * @param location
	 * @param currentStreet
	 * @return The nexty_id
	 */
    public long addNewProfile(String bdaddress, ProfileMessage profileMessage, Location location, String currentStreet) {

		// ensure that nexty is available in nexties
		SQLiteStatement  stmt = null;	
		// The new id is one more than the largest existing nexty_id; on an empty table max() is
		// NULL, so NULL+1 inserts a NULL id. If bdaddress_as_hex already has a row and the insert
		// fails on a constraint, executeInsert throws; only a schema that ignores such conflicts
		// lets this method run on for a known Nexty.
		String command = "insert into nexties (bdaddress_as_hex,nexty_id) values(?,(select max(nexty_id) from nexties)+1);";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    stmt.bindString(1, bdaddress);
	    stmt.executeInsert();
	    stmt.close();

	    long nextyId = getNextyId(bdaddress);
    	long status = 0; 
    	if (nextyId != -1) {
    		status = getNextyStatus(nextyId);
    	}    	
	    // The status is read before the update. Only a Nexty that was not online yet gets
	    // datetimeLastseen refreshed, so a Nexty that stays online keeps the time it was first
	    // seen in this session.
	    if ((status & NextyDBManager.NEXTY_STATUS_ONLINE) != 0) {
	        command = "UPDATE nexties SET name = ?, picture = ?, status = ?, location = ?, geolocation = ?, publickey = ?," +
        	      "text = ?, picture_tn = ?, gender = ?, lookingfor = ?, hidden = ? where bdaddress_as_hex = ?";
	    } else {
	        command = "UPDATE nexties SET name = ?, picture = ?, status = ?, location = ?, geolocation = ?, publickey = ?, " +
        	          "text = ?, picture_tn = ?, gender = ?, lookingfor = ?, hidden = ?, datetimeLastseen = datetime('NOW','localtime') where bdaddress_as_hex = ?";
	    }
  	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
   	    if (profileMessage.mName != null) {
   	    	stmt.bindString(1, profileMessage.mName);
   	    } else {
   	    	stmt.bindString(1, mContext.getString(R.string.anonym));
   	    }
   	    // When there is no picture, parameters 2 and 8 stay unbound and are written as NULL, so an
   	    // earlier picture and thumbnail are erased. The same holds for the public key (6) and the
   	    // text (7).
   	    if (profileMessage.mPicture != null) {
   	        stmt.bindBlob(2, profileMessage.mPicture);
	        // The thumbnail width comes from a dimension resource in pixels and is truncated to
	        // int.
	        byte[] createdProfilePicTn = util.createThumbnail(profileMessage.mPicture,(int) mContext.getResources().getDimension(R.dimen.nextyThumbnailWidth));
	        // a picture that cannot be decoded leaves the thumbnail NULL
	        if (createdProfilePicTn != null)
                stmt.bindBlob(8, createdProfilePicTn);
	    }
  	    // set status online
  	    stmt.bindLong(3, NEXTY_STATUS_ONLINE);
   	    if (currentStreet != null) {
   	        stmt.bindString(4, currentStreet);
   	    } else {
  	        stmt.bindString(4, "");
   	    }
   	    if (location != null) {
   	    	stmt.bindString(5, locationToString(location));   	   
   	    } else {
   	    	stmt.bindString(5, "");
   	    }
   	    if (profileMessage.mPublicKey != null) {
   	        stmt.bindBlob(6, profileMessage.mPublicKey);
   	    }

   	    if (profileMessage.mText != null) {
   	        stmt.bindString(7, profileMessage.mText);
   	    }
   	    stmt.bindLong(9,                 profileMessage.mGender);
   	    stmt.bindLong(10, profileMessage.mInterestedIn);
   	    stmt.bindLong(11, profileMessage.mHidden);

   	    stmt.bindString(12, bdaddress);
  	    stmt.executeInsert();
	    stmt.close();
        nextyId = getNextyId(bdaddress);
	    return nextyId;
   	}
	
	/**
	 * Adds the Nexty with the given "bdaddress" to table "nexties" if missing and
	 * sets its public key and last seen time.
	 * @param bdaddress
	 * @param publickey
	 * @return The nexty_id
	 */
    public long addNewProfile(String bdaddress, byte[] publickey) {
		SQLiteStatement  stmt = null;	
		// Same insert as in the other addNewProfile, but the case expression gives id 1 when the
		// table is empty, where max() returns NULL.
		String command = "insert into nexties (bdaddress_as_hex,nexty_id) values(?," +
				         "(case when (select max(nexty_id) from nexties) isnull then 1 " +
				         "else ((select max(nexty_id) from nexties)+1) end));";
   	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
	    stmt.bindString(1, bdaddress);
	    stmt.executeInsert();
	    stmt.close();
	    command = "UPDATE nexties SET publickey = ?, datetimeLastseen = datetime('NOW','localtime') where bdaddress_as_hex = ?";
  	    stmt = getDb().getWritableDatabase().compileStatement(command);
	    stmt.clearBindings();
   	    if (publickey != null) {
   	        stmt.bindBlob(1, publickey);
	    }
   	    stmt.bindString(2, bdaddress);
  	    stmt.executeInsert();
	    stmt.close();
	    return getNextyId(bdaddress);
  	}
	
    public int getChangedItemsInProfile(String bdaddress, ProfileMessage profileMessage) {
		String[] whereArgs = {bdaddress};
		int      ret = 0;
		Cursor  cursor = getDb().getReadableDatabase().rawQuery("select text,picture from nexties where bdaddress_as_hex=?;",whereArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String dbText      = cursor.getString(0);
				byte[] dbPicture   = cursor.getBlob(1);
				// A stored text that is no longer sent (null in the message) does not count as a
				// change; the picture is handled the same way.
				if (dbText != null && profileMessage.mText != null) {
					if (!dbText.equals(profileMessage.mText)) {
						ret |= PROFILE_TEXT_HAS_CHANGED;
					}
				} else if ( dbText == null && profileMessage.mText != null) {
					ret |= PROFILE_TEXT_HAS_CHANGED;
				} 
				if (dbPicture != null && profileMessage.mPicture != null) {
					if (!Arrays.equals(dbPicture, profileMessage.mPicture)) {
						ret |= PROFILE_PICTURE_HAS_CHANGED;
					}
				} else if (dbPicture == null && profileMessage.mPicture != null) {
					ret |= PROFILE_PICTURE_HAS_CHANGED;
				} 
			} else {
				// PROFILE_NEW (7) includes the text and picture bits, so callers checking either
				// bit also see a new profile.
				ret |= PROFILE_NEW;
			}
			cursor.close();
		} else {
			// With no cursor at all, both change bits are reported.
			ret |= PROFILE_ALL_HAS_CHANGED;
		}
		return ret;
	}	
	
	/**
	 * Generates my own private and public key if they are not stored yet.
	 */
	public void generateKeys() {
		byte[] privkey = getMyPrivateKey();
    	byte[] pubkey  = getMyPublicKey();
    	// New keys are made when either key is missing, and both are replaced together so the pair
    	// stays matched.
    	if (privkey == null || pubkey == null) {
    		NextyCypher cypher = new NextyCypher();
    		cypher.generateKeys();
       	    privkey = cypher.getPrivateKey();
    	    pubkey  = cypher.getPublicKey();
    	    if (privkey != null && pubkey != null) {
				setMyPrivateKey(privkey);
				setMyPublicKey(pubkey);
 			} else {
 				System.out.println("NextyDBManager: generateKeys: ERROR: no keys generated");
 			}		  
    	}
	}
    
    /**
     * Delete Nexty from Nexties and chat-table.
     * @param nextyId The ID of the Nexty which shall be removed. 
     */
    public void deleteNexty(long nextyId){
    	// The Nexty row and its chat are deleted in two statements with no transaction around
    	// them.
    	String[] whereArgs = {Long.toString(nextyId)};

    	// delete the Nexty
    	getDb().getWritableDatabase().execSQL("delete from nexties where nexty_id = ?;",whereArgs);
 
    	// delete the chat
    	getDb().getWritableDatabase().execSQL("delete from chat where nexty_id = ?;", whereArgs);
    }
   
    private class DictionaryOpenHelper extends SQLiteOpenHelper {
        DictionaryOpenHelper(Context context, String databaseFile) {
            // The helper version is fixed at 2 and onCreate/onUpgrade are empty, so the schema
            // version lives only in the table "version" read by getVersion().
            super(context, databaseFile, null, 2);
        }

        // The database is copied from the assets, nothing to create here
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        // Upgrades are done in open() with the commands of table "upgrade"
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        }
    } 
}
