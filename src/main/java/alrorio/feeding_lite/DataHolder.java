/*
 * Saves and restores the game's settings and per-slot player profiles as Java-serialized objects
 * in app-private files. Each save first copies the current <name>.dat over <name>.bk0. Each load
 * tries the primary file and then the backup names until one yields an object of the expected
 * class. Settings live in mMainData and the active profile in mProfileData; both are copied into
 * or out of the files rather than replaced. Profiles can also be packed into a compact byte
 * layout, and the online-request state machine at the top is driven through the Hub.Net requester.
 */
package alrorio.feeding_lite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import android.content.Context;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.Utils;

/**
 * Holds the live settings and active profile, plus the file-name scratch array that the load and
 * backup routines share.
 */
public class DataHolder {
	
	/**
	 * Decides how many .bkN names are built into _fnames; with 1, the only backup of <name>.dat is
	 * <name>.bk0.
	 */
	private static final int BACKUPS_NUM = 1; // Created backups number
	
	/**
	 * Settings object written whole to main.dat, followed by one extra boolean; loadMain accepts
	 * only an instance of this class.
	 */
	public static class SaveData implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Selected profile slot from 0 to 6, or -1 when none; saveAll saves a profile only for a
		 * value in that range, and deleteProfile resets it to -1.
		 */
		public int currentSlot;
		public int gameMode;
		public boolean userExit;		// If true then previous game was finished by user
										// and during next launching Game state will not be loaded.
		public float AudioVolume;		// Main audio slider value (0...1)					
		public boolean AudioOn;			// Main audio mute flag
		
		public SaveData () {
			currentSlot = -1;
			gameMode = GAME_MODE_CAMPAIGN;
			userExit = true;
			AudioVolume = 0;
			AudioOn = true;
		}
	}
	
	/**
	 * One player's profile, serialized per slot into <slot>.dat and also packable into the byte
	 * layout of serializeProfileInplace.
	 */
	public static class SaveDataProfile implements Serializable {
		private static final long serialVersionUID = 1L;
		public String view;				// Current level map or "" if game exited by user
		public String name;				// Profile name
		public int timestamp;			// Time of last profile usage
		public int level;				// Highest campaign level passed (level with highest number)
		public int camp_score;			// Campaign mode score (calculated automatically)
		public int surv_score;			// SUrvival mode highest score
		public byte[] rewards;			// List of rewards taken by player (length equals number of unique rewards)
		public byte[] imei;				// User IMEI code
		
		public SaveDataProfile () {
			view = "";
			name = "";
			timestamp = 0;
			level = 0;
			camp_score = 0;
			surv_score = 0;
			// The sizes 64 and 18 match the fixed tail of the byte layout in getProfileDataLen;
			// copyProfile and compareProfile index both profiles with the same loop bounds, so
			// both need arrays of these sizes.
			rewards = new byte[64];
			imei = new byte[18];
		}
	}
	
	public static final int GAME_MODE_CAMPAIGN = 0;
	public static final int GAME_MODE_SURVIVAL = 1;
	
	/**
	 * DLGNAME_YES is the dialog id passed to launchQueryTextBox for the name query.
	 */
	public static final int DLGNAME_YES = 100;
	public static final int DLGNAME_NO = 102;
	
	
	private SaveData mMainData = new SaveData();
	private SaveDataProfile mProfileData = new SaveDataProfile();
	/**
	 * Scratch list of file names for one slot or for main: index 0 is .dat, then the .bkN names,
	 * and the rest stay empty. Each routine that uses it rebuilds it first, so its contents only
	 * hold within a single call.
	 */
	private String [] _fnames = {"", "", "", "", "","", "", "", "", ""};

	public void doInitialOnlineRequest() {
		if (true) return;
		
		if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) {
			mNeedNewInitReq = true;
		} else {
			if ((mMainData.currentSlot != -1) && (!mWaitingUserName)) {
				Hub.Net.sendRequestProfile(mProfileData);
				mInitialReqSlotIndex = mMainData.currentSlot;
				mRequestIsInitial = true;
				mWaitingUserName = false;
				mNeedNewInitReq = false;
			}
			mRepeatReqTimer = 0.0f;
		}
	}

	/**
	 * True while the name-entry dialog is pending; it is set when the server reports that the
	 * profile name is taken.
	 */
	public boolean isDlgActive () {
		return mWaitingUserName;
	}
	
	private boolean mRequestInProgress = false;
	private boolean mWaitingUserName = false;
	private int mInitialReqSlotIndex = -1;
	private boolean mNeedNewInitReq = false;
	private boolean mRequestIsInitial = false;
	private String mPrevSentName = "";
	private boolean mInitReqLocked = false;
	private float mRepeatReqTimer = 0.0f;
	
	public void setInitReqLocked (boolean irl) {
		mInitReqLocked = irl;
	}
	
	public void processOnlineRequest() {
		if (true) return;

		if (mWaitingUserName) return;
		mRepeatReqTimer -= Hub.TimeQuantum;
		Hub.Net.processRequest();
		mRequestInProgress = Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY;
		// Outcomes are handled only when no request is running and it is the initial request or an
		// emergency request.
		if ((!mRequestInProgress) && (mRequestIsInitial || (Hub.Net.getReqType() == OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES))) {
			switch (Hub.Net.getStatus()) {
				case OnlineRequester.STATUS_FAILED:
					// Send initial request once again in 10 seconds
					mNeedNewInitReq = true;
					mRepeatReqTimer = 10.0f;
					break;
				case OnlineRequester.STATUS_SUCCESS_EMERGENCY:
					// Do nothing if user name was not taken
					restoreProfilesFromServer();
					mRequestIsInitial = false;
					break;
				case OnlineRequester.STATUS_SUCCESS_NEWNAME:
					// Ask user to choose another name if name was taken only if Slot of initial request
					// equals the one was chosen when error 13 occured.
					if (mMainData.currentSlot == mInitialReqSlotIndex) {
						// Open dialog to write profile name!
						String corrName = Hub.Net.getUniqName();
						BaseGameLevel curGame = Hub.Levels.get(Hub.Levels.getActiveGameName());
						if (curGame != null) {
							curGame.setAllGuiEnabled(false);
						}
						mPrevSentName = corrName;
						Utils.launchQueryTextBox("Profile named " + mProfileData.name + " is already exists in online profiles, please type different unique name.", corrName, DLGNAME_YES);
						mWaitingUserName = true;
						mRequestIsInitial = false;
					}
					break;
			}
			
			if (mNeedNewInitReq && !mInitReqLocked && (mRepeatReqTimer <= 0)) {
				doInitialOnlineRequest();
			}
		}
	}

	private void restoreProfilesFromServer() {
		return;
	}
	
	public void processQueries (int dialogId) {

	}
	
	/**
	 * Resets the profile in place and keeps the existing array objects, so their lengths stay as
	 * allocated.
	 */
	public void clearProfile(SaveDataProfile profile) {
		profile.view = "";
		profile.name = "";
		profile.timestamp = 0;
		profile.level = 0;
		profile.camp_score = 0;
		profile.surv_score = 0;
		
		for (int i = 0; i < profile.imei.length; i++) {
			profile.imei[i] = 0;
		}
		
		for (int i = 0; i < profile.rewards.length; i++) {
			profile.rewards[i] = 0;
		}
	}
	
	/**
	 * Strings are shared by reference, which is enough because they are immutable. Arrays are
	 * copied element by element into dst's own arrays, bounded by dst's lengths, so src's arrays
	 * must be at least as long.
	 */
	public void copyProfile(SaveDataProfile dst, SaveDataProfile src) {
		dst.view = src.view;
		dst.name = src.name;
		dst.timestamp = src.timestamp;
		dst.level = src.level;
		dst.camp_score = src.camp_score;
		dst.surv_score = src.surv_score;
		
		for (int i = 0; i < dst.imei.length; i++) {
			dst.imei[i] = src.imei[i];
		}
		
		for (int i = 0; i < dst.rewards.length; i++) {
			dst.rewards[i] = src.rewards[i];
		}
	}
	

	/**
	 * Returns false at the first differing field or byte; byte arrays are walked over sd1's
	 * lengths.
	 */
	public boolean compareProfile (SaveDataProfile sd1, SaveDataProfile sd2) {
		boolean res = false;
		if (!(sd1.view.equals(sd2.view) &&
			sd1.name.equals(sd2.name) &&
			sd1.timestamp == sd2.timestamp &&
			sd1.level == sd2.level &&
			sd1.camp_score == sd2.camp_score &&
			sd1.surv_score == sd2.surv_score))
			return res;
		
		for (int i = 0; i < sd1.imei.length; i++) {
			if (sd1.imei[i] != sd2.imei[i]) {
				return res;
			}
		}
		
		for (int i = 0; i < sd1.rewards.length; i++) {
			if (sd1.rewards[i] != sd2.rewards[i]) {
				return res;
			}
		}
		
		return true;
	}

	
	/* Save and load of main NON PROFILE data */
	public void copyMainData (SaveData dst, SaveData src) {
		// Copies all five settings fields into dst, so loadMain can update mMainData without
		// replacing the object that getMainData hands out.
		dst.currentSlot = src.currentSlot;
		dst.gameMode = src.gameMode;
		dst.userExit = src.userExit;
		dst.AudioVolume = src.AudioVolume;
		dst.AudioOn = src.AudioOn;
	}
	
	/**
	 * AudioVolume is compared with exact float equality.
	 */
	public boolean compareMainData (SaveData sd1, SaveData sd2) {
		boolean res = false;
		res = (sd1.currentSlot == sd2.currentSlot) &&
		(sd1.gameMode == sd2.gameMode) && 
		(sd1.userExit == sd2.userExit) &&
		(sd1.AudioVolume == sd2.AudioVolume) &&
		(sd1.AudioOn == sd2.AudioOn);
		return res;
	}
	

	/**
	 * Sizes the buffer with getProfileDataLen and fills it from offset 0. The camp_score
	 * recomputed inside does not change the length, so the size always fits.
	 */
	public byte [] serializeProfile (SaveDataProfile sd) {
		final int arr_size = getProfileDataLen(sd);
		byte [] arr = new byte[arr_size];
		serializeProfileInplace (sd, arr, 0);
		return arr;
	}
	
	public int getProfileDataLen (SaveDataProfile sd) {
		// Two length bytes, two bytes per char of each string, and 95 fixed bytes. Example: name
		// "Bob" and view "map" give 1+6+1+6+4+1+4+4+18+64 = 109.
		return (sd == null)?0:(1 + 2 * sd.name.length() + 1 + 2 * sd.view.length() + 4 + 1 + 4 + 4  + 18 + 64);
	}
	
	/* 
	 * Serialization is the following:
	 * 1)	Length of view field in chars					1 byte
	 * 2)	View field, 2 bytes per char					2*N bytes
	 * 3)	Length of name field in chars					1 byte
	 * 4)	Name field, 2 bytes per char					2*N bytes
	 * 5)	Timestamp field in bytes						4 bytes
	 * 6)	Level field										1 byte
	 * 7)	Camp score field								4 bytes
	 * 8)	Surv score field								4 bytes
	 * 9) 	IMEI field										18 bytes
	 * 10)	Rewards	array									64 bytes
	 * */ 
	public boolean serializeProfileInplace (SaveDataProfile sd, byte [] arr, int from) {
		// Fails without writing when arr is null or holds fewer than getProfileDataLen bytes after
		// from. In the second case sd.camp_score has already been recomputed.
		if (arr == null) return false;
		// Calculate camp_score
		sd.camp_score = 0;
		// camp_score is derived: any stored value is overwritten from the rewards array before
		// packing.
		for (int i = 0; i < 64; i++) {
			// Reward values 1 to 6 map to FgGen.REWARD_RATIOS[0..5]; any other value adds nothing.
			// Example: two rewards of 1 and one of 5 give 3000+3000+500 = 6500.
			for (int j = 1; j < 7; j++) {
				if (sd.rewards[i] == j) {
					sd.camp_score += FgGen.REWARD_RATIOS[j - 1];
				}
			}
		}		
			
		final int arr_size = getProfileDataLen(sd);
		if (arr.length < (arr_size + from)) {
			return false;
		}
		
		int marker = from;
		// Each length goes into one byte by a cast. Every char then advances the marker by
		// whatever Utils.charIntoByteArr returns, which the layout above gives as two bytes.
		byte len = (byte)sd.view.length();
		arr[marker++] = len; 
		for (int i = 0; i < len; i++) {
			marker += Utils.charIntoByteArr(sd.view.charAt(i), arr, marker);
		}
		
		len = (byte)sd.name.length();
		arr[marker++] = len; 
		for (int i = 0; i < len; i++) {
			marker += Utils.charIntoByteArr(sd.name.charAt(i), arr, marker);
		}
		
		// The timestamp and both scores advance the marker by the helper's return value (4 bytes
		// in the layout); level is narrowed to a single byte.
		marker += Utils.intIntoByteArr(sd.timestamp, arr, marker);
		arr[marker++] = (byte)sd.level;
		marker += Utils.intIntoByteArr(sd.camp_score, arr, marker);
		marker += Utils.intIntoByteArr(sd.surv_score, arr, marker);
				
		// The IMEI and rewards tails are copied raw and take sd's array lengths, 18 and 64 bytes.
		for (int i = 0; i < sd.imei.length; i++) {
			arr[marker++] = sd.imei[i];
		}
		
		for (int i = 0; i < sd.rewards.length; i++) {
			arr[marker++] = sd.rewards[i];
		}
		
		// all arrays are created only internally
		// so no necessity to check it for null
		return true;
	}
	
	
	/* Deserialization is the following:
	 * 1)	Length of view field in chars					1 byte
	 * 2)	View field, 2 bytes per char					2*N bytes
	 * 3)	Length of name field in chars					1 byte
	 * 4)	Name field, 2 bytes per char					2*N bytes
	 * 5)	Timestamp field in bytes						4 bytes
	 * 6)	Level field										1 byte
	 * 7)	Camp score field								4 bytes
	 * 8)	Surv score field								4 bytes
	 * 9) 	IMEI field										18 bytes
	 * 10)	Rewards	array									64 bytes
	 * */ 
	public boolean deserializeProfile (SaveDataProfile sd, byte [] arr, int from) {
		// Reads into the caller's profile object and returns false on a null or empty buffer, or
		// one shorter than the lengths stored in it require.
		if ((arr == null) || (sd == null) || (arr.length == 0)) return false;

		// The needed size is read from the buffer itself: the view length at from, and the name
		// length in the byte right after the view chars. Example: view 3 and name 3 give
		// 6+1+1+6+95 = 109.
		final int arr_size = arr[from] * 2 + 1 + 1 + arr[from + 1 + arr[from] * 2] * 2 + 4 + 1 + 4 + 4 + 18 + 64;
		if (arr.length < (arr_size + from)) {
			return false;
		}
		
		int marker = from;
		// Each length byte widens to an int, and two bytes are consumed per char.
		int len = arr[marker++];
		char chars[] = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = Utils.charFromByteArr(arr, marker);
			marker += 2;
		}
		sd.view = new String(chars);
		
		len = arr[marker++];
		chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = Utils.charFromByteArr(arr, marker);
			marker += 2;
		}
		sd.name = new String(chars);
		// convert byte array to int timestamp
		sd.timestamp = Utils.intFromByteArr(arr, marker);
		marker += 4;
		// Level widens back from its single byte.
		sd.level = arr[marker++];
		sd.camp_score = Utils.intFromByteArr(arr, marker);
		marker += 4;
		sd.surv_score = Utils.intFromByteArr(arr, marker);
		marker += 4;
		
		// Bytes fill sd's existing arrays, so their lengths decide how many bytes are consumed.
		for (int i = 0; i < sd.imei.length; i++) {
			sd.imei[i] = arr[marker++];
		}
		
		for (int i = 0; i < sd.rewards.length; i++) {
			sd.rewards[i] = arr[marker++];
		}
		return true;
	}
	
	/**
	 * Returns true only when writeObject itself succeeded. Every exception is swallowed, and
	 * errors on flush or close do not change the result.
	 */
	private boolean writeObjectSimply (String filename, Object data) {
		FileOutputStream fs = null;
		boolean result = false;
		// MODE_PRIVATE keeps the file app-only and replaces any previous content.
		try { fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE); } catch (Exception e) {}
		if (fs != null) {
			ObjectOutputStream oos = null;
			try { oos = new ObjectOutputStream(fs); } catch (Exception e) {}
			if (oos != null) { 
				try { oos.writeObject(data); result = true; } catch (Exception e) {}
				try {
					oos.flush();
					oos.close();
				} catch (Exception e) {}
			}
			try {
				fs.flush();
				fs.close();
			} catch (Exception e) {}
		}	
		return result;
	}
	
	/**
	 * Returns null when the file cannot be opened or read, or when the stream does not
	 * deserialize; the load loops treat null as "try the next file".
	 */
	public Object loadObjectSimply (String filename) {
		Object o = null;
		FileInputStream fs = null;
		try { fs = Hub.MainContext.openFileInput(filename); } catch (Exception e) {}
		
		if (fs != null) {
			ObjectInputStream ois = null;
			try { ois = new ObjectInputStream(fs); } catch (Exception e) {}
			if (ois != null) {
				try { o = ois.readObject(); } catch (Exception e) {}
				try {
					ois.close();
				} catch (Exception e) {}
			}
			try { fs.close(); } catch (Exception e) {}
		}
		return o;
	}
	
	/**
	 * Writes raw bytes and reports whether the write call finished without an exception.
	 */
	private boolean writeDataSimply (String filename, byte [] data) {
		boolean written = false;
		FileOutputStream fs = null;
		try {
			fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (Exception e) {}
		
		if (fs != null) {
			try {
				fs.write(data);
				written = true;
			} catch (Exception e) {}
			
			try {
				fs.flush();
				fs.close();
			} catch (Exception e) {}
		}
		return written;
	}
	
	/**
	 * Same as loadObjectSimply but for main.dat, whose object is followed by a boolean.
	 */
	public Object loadMainObject (String filename) {
		Object o = null;
		FileInputStream fs = null;
		try {
			fs = Hub.MainContext.openFileInput(filename);
		} catch (Exception e) {}
		
		if (fs != null) {
			ObjectInputStream ois = null;
			try { ois = new ObjectInputStream(fs); } catch (Exception e) {}
			if (ois != null) {
				try { o = ois.readObject(); } catch (Exception e) {}
				// Reads and discards the boolean written by writeMainObject. A failure here is
				// printed, but the object already read is still returned.
				try { ois.readBoolean(); } catch (Exception e) { e.printStackTrace();}
				try {
					ois.close();
				} catch (Exception e) {}
			}
			try { fs.close(); } catch (Exception e) {}
		}
		return o;
	}
	
	/**
	 * Loads settings into mMainData, trying main.dat first and then the backup names, and stops at
	 * the first file that yields a SaveData.
	 */
	public boolean loadMain() {
		final String name = "main";
		for (int i = 0; i < _fnames.length; i++) { _fnames[i] = ""; }
		_fnames[0] = name + ".dat";
		for (int i = 1; i <= DataHolder.BACKUPS_NUM; i++) {
			_fnames[i] = name + ".bk" + (i - 1);
		}
		
		boolean res = false;
		int idx = 0;
		do {
			if (idx > 0) Hub.Log("Trying to load " + _fnames[idx] + " after read error");
			Object o = loadMainObject(_fnames[idx]);			
			// The instanceof test also rejects null and objects of any other class, and both cases
			// fall through to the next file.
			if ((o != null) && (o instanceof SaveData)) {
				SaveData md = (SaveData)o;			
				res = true;

				copyMainData(mMainData, md);
				
				// Clamps the volume into [0.05, 1]; for example, a stored 0 becomes 0.05 and 1.3
				// becomes 1.0.
				if (mMainData.AudioVolume < 0.05f) { mMainData.AudioVolume = 0.05f; }
				if (mMainData.AudioVolume > 1.0f) { mMainData.AudioVolume = 1.0f; }
				Hub.Sound.mute(!mMainData.AudioOn);					
			}
			if (res && (idx > 0))	Hub.Log("Load from " + _fnames[idx] + " succeed!");
			
			// idx advances only on failure, so after a success it still names the file that
			// loaded.
			if (!res) idx++;
		} while (!res && idx <= (BACKUPS_NUM + 1));
		
		// Normalize file hierarchy if restored backup up is not first
		if ((idx > (BACKUPS_NUM + 1)) && (idx <= (BACKUPS_NUM + 1))) {
			// Move backups
			moveFileBackups(name, idx - 1);
		}
		
		Hub.ResetTimer();
		return res;
	}
	
	/**
	 * Loads the slot into the active profile and, if load_game is set, also restores saved game
	 * state.
	 */
	public boolean loadProfile (int slot, boolean load_game) {
		return loadProfileInternal (slot, load_game, mProfileData);
	}
	
	/**
	 * Reads a slot into the caller's object without touching mProfileData or game.dat.
	 */
	public boolean inspectProfileData (int slot, SaveDataProfile oProfileData) {
		return loadProfileInternal (slot, false, oProfileData);
	}
	
	private boolean loadProfileInternal (int slot, boolean load_game, SaveDataProfile profile) {
		for (int i = 0; i < _fnames.length; i++) { _fnames[i] = ""; }
		_fnames[0] = slot + ".dat";
		for (int i = 1; i <= DataHolder.BACKUPS_NUM; i++) {
			_fnames[i] = slot + ".bk" + (i - 1);
		}
		
		boolean res = false;
		int idx = 0;
		do {
			if (idx > 0) Hub.Log("Trying to load " + _fnames[idx] + " after read error");
			Object od = loadObjectSimply(_fnames[idx]);
			
			if ((od != null) && (od instanceof SaveDataProfile)) {
				SaveDataProfile pd = (SaveDataProfile)od;		
				// A profile with an empty name counts as unreadable, and the loop moves on to the
				// next backup name.
				if (pd.name.length() > 0) {
					copyProfile(profile, pd);
					res = true;
					
					if (load_game) {
						Object load_data = loadObjectSimply("game.dat");
						if (load_data != null) {
							try {
								// Game state is restored only when the last exit was not by the
								// user and the view is non-empty and not "menu". Exceptions from
								// loadGameData are swallowed, so a bad game.dat does not fail the
								// profile load.
								if (!getMainData().userExit && (profile.view.length() > 0) && !profile.view.equals("menu")) {
									Hub.Levels.loadGameData(profile.view, load_data);
								}
							} catch (Exception e) {}
						}
					}
				} else {
					Hub.Log("ERROR load: Slot " + slot + " has profile with empty name");
				}
			}
			if (res && (idx > 0)) Hub.Log("Load from " + _fnames[idx] + " succeed!");
			if (!res) idx++;
		} while (!res && idx <= (DataHolder.BACKUPS_NUM + 1));		
		
		// Normalize file hierarchy if restored backup up is not first
		if ((idx > (DataHolder.BACKUPS_NUM + 1)) && (idx <= (DataHolder.BACKUPS_NUM + 1))) {
			// Move backups
			moveFileBackups(slot + "", idx - 1);
		}	
		return res;
	}
	
	/**
	 * Writes the settings object and then Hub.ScaleOn; loadMainObject reads both back in this
	 * order.
	 */
	private boolean writeMainObject (String filename, Object data) {
		FileOutputStream fs = null;
		boolean result = false;
		try { fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE); } catch (Exception e) {}
		if (fs != null) {
			ObjectOutputStream oos = null;
			try { oos = new ObjectOutputStream(fs); } catch (Exception e) {}
			if (oos != null) { 
				try { oos.writeObject(data); result = true; } catch (Exception e) {}
				try { oos.writeBoolean(Hub.ScaleOn); } catch (Exception e) { e.printStackTrace(); }
				try {
					oos.flush();
					oos.close();
				} catch (Exception e) {}
			}
			try {
				fs.flush();
				fs.close();
			} catch (Exception e) {}
		}	
		return result;
	}
	
	/**
	 * The backup is made before writing, so main.bk0 keeps the previous save if the new write
	 * fails.
	 */
	public boolean saveMain() {
		prepareFileBackups("main");
		// Adjust volume
		mMainData.AudioVolume = 1.0f;
		mMainData.AudioOn = !Hub.Sound.isMuted();
		
		return writeMainObject("main.dat", mMainData);
	}
	
	/**
	 * Returns 1 when refused (slot outside 0..6 or empty profile name), 2 when the profile write
	 * failed, and 0 on success.
	 */
	public int saveProfile (int slot) {
		int status = 1;
		// Do not save clean profile even if saving manually to empty slot
		if (!((slot < 0 || slot >= 7) || (mProfileData.name.length() == 0))) {
			if (!mMainData.userExit) {
				// The active level name is recorded only when the user did not exit; otherwise an
				// empty view stops game state from being restored.
				mProfileData.view = Hub.Levels.getActiveGameName();
			} else {
				mProfileData.view = "";
			}
			prepareFileBackups("" + slot);
			boolean saved = writeObjectSimply(slot + ".dat", mProfileData);
			status = saved?0:2;
			if (saved) {
				if (!mMainData.userExit) {
					// game.dat has one fixed name for every slot, so it holds the state of
					// whichever profile was saved last.
					Object so = Hub.Levels.getSaveGameData(mProfileData.view);
					if (so != null) {
						writeObjectSimply("game.dat", so);
					}
				}
			}
		}
		return status;
	}
	
	/* Copies contents of <name>.dat file to <name>.bk0 file */
	// Returns true if exactly one backup was created
	private boolean prepareFileBackups (String name) {
		// Copies each file one step down the backup chain, starting from the oldest end so that
		// every file is copied before it is overwritten.
		int okCount = 0;
		FileInputStream fs = null;
		
		for (int i = 0; i < _fnames.length; i++) { _fnames[i] = ""; }
		_fnames[0] = name + ".dat";
		for (int i = 1; i <= DataHolder.BACKUPS_NUM; i++) {
			_fnames[i] = name + ".bk" + (i - 1);
		}
		
		
		// Shift each file one step down the backup chain, oldest first
		int idx = DataHolder.BACKUPS_NUM - 1;
		// With BACKUPS_NUM 1 this runs once with idx 0 and copies <name>.dat to <name>.bk0. A
		// missing .dat copies nothing, and the method returns false.
		do {
			boolean written = false;
			int size = 0;
			boolean opened = false;
			
			try {
				fs = Hub.MainContext.openFileInput(_fnames[idx]);
				size = fs.available();
				opened = true;
			} catch (Exception e) {}
			
			if (opened) {
				byte [] data = new byte[size];
				
				boolean readOk = false;
				try {
					fs.read(data);
					fs.close();
					readOk = true;
				} catch (Exception e) {}
				
				if (readOk) {
					written = writeDataSimply (_fnames[idx + 1], data);
				}
			} 
			
			if (written) okCount++;
		} while (--idx >= 0);
		return okCount == 1;
	}	

	// Copies backups starting at index no to the front of the backup chain
	private void moveFileBackups (String name, int no) {
		// Copies the files from index no up to BACKUPS_NUM into positions starting at 1; when no
		// equals BACKUPS_NUM there is nothing to copy.
		if (no == DataHolder.BACKUPS_NUM) return;

		int okCount = 0;
		FileInputStream fs = null;
		
		for (int i = 0; i < _fnames.length; i++) { _fnames[i] = ""; }
		_fnames[0] = name + ".dat";
		for (int i = 1; i <= DataHolder.BACKUPS_NUM; i++) {
			_fnames[i] = name + ".bk" + (i - 1);
		}
		
		// Example: with BACKUPS_NUM 1 and no 0, the single pass copies <name>.dat to <name>.bk0.
		int srcIdx = no;
		int dstIdx = 1;
		do {
			boolean written = false;
			int size = 0;
			boolean opened = false;
			
			try {
				fs = Hub.MainContext.openFileInput(_fnames[srcIdx]);
				size = fs.available();
				opened = true;
			} catch (Exception e) {}
			
			if (opened) {
				byte [] data = new byte[size];
				
				boolean readOk = false;
				try {
					fs.read(data);
					fs.close();
					readOk = true;
				} catch (Exception e) {}
				
				if (readOk) {
					written = writeDataSimply (_fnames[dstIdx], data);
				}
			} 
			
			if (written) okCount++;
			srcIdx++;dstIdx++;
		} while (srcIdx <= DataHolder.BACKUPS_NUM);
	}	
	
	
	/**
	 * Clears the current slot if it is the one deleted, then removes the .dat file and every .bkN
	 * backup.
	 */
	public void deleteProfile (int n) {
		if (getMainData().currentSlot == n) {
			getMainData().currentSlot = -1;
		}
		
		// Delete original file
		try { Hub.MainContext.deleteFile(n + ".dat"); } catch (Exception e) {};
		// Delete backups
		for (int i = 0; i < DataHolder.BACKUPS_NUM; i++) {
			try { Hub.MainContext.deleteFile(n + ".bk" + i); } catch (Exception e) {};
		}
		// Saves the settings so that a currentSlot reset to -1 is kept.
		saveMain();
	}
	
	/**
	 * Returns false for an empty name or a slot whose .dat already exists.
	 */
	public boolean createProfile (int n, String name) {
		boolean result = false;
		if (name.length() > 0) {
			String files[] = Hub.MainContext.fileList();	
			boolean exist = false;
			final String nm = n + ".dat";
			for (int i = 0; i < files.length; i++) {
				if (files[i].equals(nm)) exist = true;
			}
			
			if (exist) return result;
			result = createProfileFile(n, name) == 0;
			// Settings are saved even when createProfileFile returned a failure code.
			saveMain();
		}
		return result;
	}
	
	/**
	 * Uses the same return codes as saveProfile. A new profile starts on view "map" with a
	 * timestamp in whole seconds since the epoch, cast to int.
	 */
	public int createProfileFile (int slot, String name) {		
		if ((slot < 0) || (slot >= 7) || (name.length() == 0)) return 1;
		SaveDataProfile pd = new SaveDataProfile();
		pd.view = "map";
		pd.name = name;
		pd.timestamp = (int) (System.currentTimeMillis() / 1000);
		// Each char of Hub.Imei becomes one byte through Utils.charToFourBites.
		for (int j = 0; j < Hub.Imei.length(); j++) {
			pd.imei[j] = Utils.charToFourBites(Hub.Imei.charAt(j));
		}
		return writeObjectSimply(slot + ".dat", pd)?0:2;
	}
	
	/**
	 * Skips saving while the active game is "loading", and otherwise saves settings and then the
	 * current slot's profile.
	 */
	public void saveAll() {
		if ((Hub.Levels != null) && !Hub.Levels.getActiveGameName().equals("loading")) {
			saveMain();
			if (mMainData.currentSlot >= 0 && mMainData.currentSlot < 7) {
				saveProfile(mMainData.currentSlot);
			}
			Hub.ResetTimer();
		}
	}
	
	public SaveData getMainData () {
		return mMainData;
	}
	
	public SaveDataProfile getProfileData () {
		return mProfileData;
	}
	
	/**
	 * Reports whether <slot>.dat is among the app's files; backups are not considered.
	 */
	public boolean isProfileExist (int slot) {
		boolean res = false;
		for (int i = 0; i < Hub.MainContext.fileList().length; i++) {
			if (Hub.MainContext.fileList()[i].equals(slot + ".dat")) {
				res = true;
				break;
			}
		}
		return res;
	}
}
