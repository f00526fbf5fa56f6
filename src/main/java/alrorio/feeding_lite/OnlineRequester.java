/*
 * Runs network requests on a background thread, one at a time, through a status machine held in
 * mStatus. A request method stores its parameters in mMsg under mMsgLock and moves the status from
 * READY to DATA_SET. run polls every 200 ms, marks the request BUSY, builds, encodes and sends it,
 * then parses the reply and sets a success or failure status. The caller polls processRequest,
 * which hands back a finished status once and resets to READY, then copies results out through the
 * getters under mDataLock. News replies are instead stored in news.dat for NewsHolder.
 */
package alrorio.feeding_lite;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.engine.Utils;

public class OnlineRequester extends Thread {
	
	public final static int STATUS_READY = 0;
	public final static int STATUS_BUSY	= 1;
	public final static int STATUS_FAILED = 2;
	/**
	 * Private: marks a request that is waiting for run to pick it up.
	 */
	private final static int STATUS_DATA_SET = 3;
	public final static int STATUS_SUCCESS_USER_PROFILE = 10;
	public final static int STATUS_SUCCESS_NEWNAME = 13;
	public final static int STATUS_SUCCESS_EMERGENCY = 12;
	public final static int STATUS_SUCCESS_NO_RECORD = 15;
	public final static int STATUS_SUCCESS_HAVE_NEWS = 20;
	public final static int STATUS_SUCCESS_NO_NEWS = 21;
	
	
	public final static int REQTYPE_NONE = 0;
	public final static int REQTYPE_USERPROFILE = 2;
	public final static int REQTYPE_EMERGENCY_ALL_PROFILES = 3;
	public final static int REQTYPE_USERPROFILE_NAME = 5;
	public final static int REQTYPE_NO_RECORD = 6;
	public final static int REQTYPE_NEWS = 24;
	
	
	
	/**
	 * Shared between the caller and the worker thread; mGotStatus is the caller-side copy that
	 * getStatus returns.
	 */
	private AtomicInteger mStatus = new AtomicInteger(STATUS_READY);
	private int mGotStatus = STATUS_READY;
	
	private Lock mMsgLock = new ReentrantLock();
	private Lock mDataLock = new ReentrantLock();
	private String mUniqNameAtomicHolder = "";
	private String[] mNamesAtomicHolder = new String[100];
	private DataHolder.SaveDataProfile[] mEmergencyProfilesAtomicHolder = null;
	
	/**
	 * getScores reads index 0 as a count and the following indices as values.
	 */
	private int[] mIntArrayAtomicHolder = new int[101];
	
	private MsgStruct mMsg = new MsgStruct();
	
	/**
	 * Scratch buffers reused by the profile requests; char_buf carries the encoded request out
	 * through SendDataTo and brings the reply back.
	 */
	private byte[] byte_buf = new byte[2700];
	private byte[] key_buf = new byte[4];
	private char[] char_buf = new char[5300];
	private boolean mError = false;
	private byte[] mNewsKey = new byte[4];
	/**
	 * Exactly fits a news request: a 4-byte type and 4-byte code, game id, language, a 4-byte key
	 * and a 4-byte CRC, with four bytes per int.
	 */
	private byte[] mNewsArr = new byte[18];
	
	/**
	 * Returns false unless the status is READY, so a new request never overwrites one in flight.
	 */
	public boolean newsRequest(int last_code, byte language, byte game_id) {
		if(mStatus.get() != STATUS_READY)
			return false;
		mMsgLock.lock();
		try{
			mMsg.type = REQTYPE_NEWS;
			mMsg.last_news_code = last_code;
			mMsg.lang = language;
			mMsg.game_id = game_id;
		}finally{mMsgLock.unlock();}
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		return true;
	}
	
	/**
	 * Sends a fresh profile filled by copyProfile, with an empty imei.
	 */
	public boolean sendRequestProfile(DataHolder.SaveDataProfile userProfile) {
		if(mStatus.get() != STATUS_READY)
			return false;
		DataHolder.SaveDataProfile sd = new DataHolder.SaveDataProfile();
		Hub.Data.copyProfile(sd, userProfile);
		
		mMsgLock.lock();
		try{
			mMsg.imei = "";
			mMsg.type = REQTYPE_USERPROFILE;
			mMsg.profile = sd;
		}finally{mMsgLock.unlock();}
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		return true;
	}
	
	public boolean emergencyProfilesRequest() {
		if(mStatus.get() != STATUS_READY)
			return false;
		mMsgLock.lock();
		try{
			mMsg.imei = Hub.Imei;
			mMsg.type = REQTYPE_EMERGENCY_ALL_PROFILES;
			mMsg.profile = null;
		}finally{mMsgLock.unlock();}
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		return true;
	}
	
	/**
	 * Example: once the worker sets STATUS_FAILED, this returns 2 once, resets mStatus to READY,
	 * and getStatus keeps returning 2 until the next call.
	 */
	public int processRequest(){
		int result = STATUS_BUSY;
		if (mStatus.get() == STATUS_DATA_SET) {
			result = STATUS_BUSY;
			mGotStatus = STATUS_BUSY;
		} else {
			if(mStatus.get() == STATUS_READY){
				result = STATUS_READY;
				mGotStatus = STATUS_READY;
			} else {
				result = mStatus.get();
				if (result != STATUS_BUSY && result != STATUS_DATA_SET)
					mStatus.set(STATUS_READY);
				mGotStatus = result;
			}				
		}
		return result;
	}
	
	public int getStatus(){
		return mGotStatus;
	}
	
	/**
	 * Builds the 4-byte type plus payload, encodes it with a new key, appends the key and a crc16
	 * of everything, and converts the bytes to chars. It returns the char count, 2 per byte; other
	 * types yield 0.
	 */
	public int getRequestString(int type, DataHolder.SaveDataProfile sd, String imei){
		int ln = 0;
		switch(type){
		case REQTYPE_USERPROFILE:
			int m = 0;				
			m+=Utils.intIntoByteArr(type, byte_buf, m);			
			Hub.Data.serializeProfileInplace(sd, byte_buf, m);
			byte[] viewBytes = new byte[byte_buf[4]*2];
			int i;
			for(i = 0; i < byte_buf[4]*2;i++)
				viewBytes[i]=byte_buf[i+1+4];
			
			ln = Hub.Data.getProfileDataLen(sd);
			m = ln + 4;
			
			Utils.genNewKey(key_buf);
			
			// Encoding covers only the type and payload; the key and CRC appended after stay
			// plain.
			Utils.encodeByteArray(byte_buf, key_buf, m);
			for(i = 0; i < 4; i++)
				byte_buf[m+i] = key_buf[i];
			m+=4;
			
			ln = Utils.crc16(byte_buf, m);
			m+=Utils.intIntoByteArr(ln, byte_buf, m);
			
			Utils.bytesToChars(byte_buf, char_buf, m);
			ln = 2*m;
			break;
		case REQTYPE_EMERGENCY_ALL_PROFILES:
			m = 0;			
			m+=Utils.intIntoByteArr(type, byte_buf, m);
			
			// Each imei char is packed into one byte, and m always advances by 18 whatever the
			// imei length.
			for(i = 0; i < imei.length(); i++)
				byte_buf[m+i] = Utils.charToFourBites(imei.charAt(i));
			m+=18;
			
			Utils.genNewKey(key_buf);
			
			Utils.encodeByteArray(byte_buf, key_buf, m);
			for(i = 0; i < 4; i++)
				byte_buf[m+i] = key_buf[i];
			m+=4;
			
			ln = Utils.crc16(byte_buf, m);
			m+=Utils.intIntoByteArr(ln, byte_buf, m);
			
			Utils.bytesToChars(byte_buf, char_buf, m);
			ln = 2*m;
			break;
		}
		return ln;
	}
	
	
	/**
	 * Checks the CRC stored in the reply's tail against a crc16 of the leading bytes. On a match
	 * it reads the key and decodes the payload in bt_buf in place. Returns the payload byte count,
	 * or -1 on a mismatch.
	 */
	private int translateRespond(char[] resp, int resp_len, byte[] bt_buf, byte[] k_buf)
	{
		/*
		 * 1. Получаем КРЦ-код
		 * 2. Посчитаем КРЦ-код
		 * 3. Если все совпадает - получаем байты данных.
		 */
		
		Utils.charsToBytes(resp, resp_len - 8, bt_buf, 4);
		int crc_stored = Utils.intFromByteArr(bt_buf, 0);
		
		Utils.charsToBytes(resp, bt_buf, (resp_len - 8)/2);
		
		int crc_calc = Utils.crc16(bt_buf, (resp_len - 8)/2);
		
		if(crc_stored != crc_calc)		
			return -1;
		
		Utils.charsToBytes(resp, resp_len - 8 * 2, k_buf, 4);
		Utils.decodeByteArray(bt_buf, k_buf, (resp_len - 8 * 2)/2);
		
		return (resp_len - 8 * 2) / 2;
	}

	public String getUniqName(){
		mDataLock.lock();
		try{
			return mUniqNameAtomicHolder;
		}finally{mDataLock.unlock();}
	}
	
	/**
	 * Zeroes the outputs first, then copies min(count, length) entries. For example, with a count
	 * of 25 and 10 score slots, 10 are copied. It returns the number of names copied.
	 */
	public int getScores(int[] scores, String[] nms){
		mDataLock.lock();
		try{
			int i, ln;
			for(i = 0; i < scores.length; i++ )
				scores[i] = 0;
			ln = Math.min(mIntArrayAtomicHolder[0], scores.length);
			for(i = 0; i < ln; i++ )
				scores[i] = mIntArrayAtomicHolder[i+1];
			ln = Math.min(mIntArrayAtomicHolder[0], nms.length);
			for(i = 0; i < ln; i++ )
				nms[i] = mNamesAtomicHolder[i];
			return ln;	
		}finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Copies up to 19 ints starting at index 0, including the count slot.
	 */
	public int getImeiAndTimestamp(int[] imei_timestamp){
		mDataLock.lock();
		try{
			int ln = Math.min(19, imei_timestamp.length);
			for(int i = 0; i < ln; i++ )
				imei_timestamp[i] = mIntArrayAtomicHolder[i];
			return ln;	
		}finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Returns 0 while no emergency result is stored.
	 */
	public int getProfiles(DataHolder.SaveDataProfile[] profiles){
		mDataLock.lock();
		try{
			int ln = 0;
			if(mEmergencyProfilesAtomicHolder != null){
				ln = Math.min(mEmergencyProfilesAtomicHolder.length, profiles.length);
				for(int i = 0; i < ln; i++ )
					Hub.Data.copyProfile(profiles[i], mEmergencyProfilesAtomicHolder[i]);
				return ln;
			}
			return ln;
		}finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Setting BUSY before dispatching keeps processRequest reporting busy and makes the request
	 * methods refuse new work until the handler sets a final status. An interrupt or a false
	 * Hub.NetThreadRun ends the loop.
	 */
	public void run(){
		while(Hub.NetThreadRun){
			try {
				OnlineRequester.sleep(200);				
			} catch (InterruptedException e) {break;}
			if(mStatus.get() == STATUS_DATA_SET){
				mStatus.set(STATUS_BUSY);//no re-entrance
				if(mMsg.type == REQTYPE_NEWS)
					this.processNewsMessage(mMsg);
				else this.processMessage(mMsg);
			}
		}
	}
	
	/**
	 * Reply layout: payload, a 4-byte key, then a 4-byte crc16 of everything before it. Replies
	 * under 8 bytes or with a bad CRC give -1; otherwise the payload is decoded in place and its
	 * length returned.
	 */
	private int translateRespond(byte[] resp)
	{
		int resp_len = resp.length;
		if(resp_len < 8)
			return -1;
		int crc_stored = Utils.intFromByteArr(resp, resp_len - 4);
		int crc_calc = Utils.crc16(resp, resp_len - 4);
		if(crc_stored != crc_calc)
			return -1;
		for(int i = 0; i < 4; i++)
			mNewsKey[i] = resp[resp_len - 8 + i];
		Utils.decodeByteArray(resp, mNewsKey, resp_len - 8);
		return resp_len - 8;
	}
	
	private void processNewsMessage(MsgStruct msg_data){
		int ln = 0;
			
			int m = 0;				
			m+=Utils.intIntoByteArr(REQTYPE_NEWS, mNewsArr, m);			
			m+=Utils.intIntoByteArr(msg_data.last_news_code, mNewsArr, m);
			mNewsArr[m] = msg_data.game_id;
			m+=1;
			mNewsArr[m] = msg_data.lang;
			m+=1;
			
			Utils.genNewKey(mNewsKey);
			Utils.encodeByteArray(mNewsArr, mNewsKey, m);			
			for(int i = 0; i < 4; i++){
				mNewsArr[m] = mNewsKey[i];
				m+=1;
			}
							
			ln = Utils.crc16(mNewsArr, m);
			m+=Utils.intIntoByteArr(ln, mNewsArr, m);
						
			// A null reply counts as a failure, while an empty one means there is no news.
			byte[] respond = Utils.SendByteDataToNews(mNewsArr, 0, m);
			if(respond == null){
				mStatus.set(STATUS_FAILED);
				Hub.Log("News system: some error");
				return;
			}
			if(respond.length == 0){
				mStatus.set(STATUS_SUCCESS_NO_NEWS);
				Hub.Log("News system: Nothing new");
				return;
			}
			
			m = translateRespond(respond);
			if(m <= -1){
				mStatus.set(STATUS_FAILED);
				return;
			}			
			
			// Overwrites the key slot with a CRC-32 of the payload and writes length - 4 bytes,
			// giving exactly the payload-plus-CRC file that NewsHolder.check verifies. The code at
			// offset 1 is also saved to its own file.
			int crc32 = Utils.crc32(respond, 0, respond.length - 8);
			Utils.intIntoByteArr(crc32, respond, respond.length - 8);
			Utils.writeData("news.dat", respond, respond.length - 4);
			Utils.saveNewsCode(Utils.intFromByteArr(respond, 1), "news_code.dat");	
			
			mStatus.set(STATUS_SUCCESS_HAVE_NEWS);
	}
	
	public void processMessage(MsgStruct msg_data){
		int ln = 0;
		mError = false;
		int i;
		
		if (msg_data.type == REQTYPE_USERPROFILE)
		{
			mMsgLock.lock();
			try{
				ln = getRequestString(REQTYPE_USERPROFILE, msg_data.profile, msg_data.imei);
			}finally{mMsgLock.unlock();}
			if(ln == 0)
				return;
			
			ln = Utils.SendDataTo(char_buf, ln);
			
			int way = 0;
			// Replies shorter than 16 chars are treated as failures before any decoding.
			if (ln < 8*2)
			{
				mError = true;
			}
			else
			{			
				ln = translateRespond(char_buf, ln, byte_buf, key_buf);
				
				if(ln == -1)
					mError = true;
				else
				{
					int counter = 0;
					
					int type = byte_buf[counter];
					counter++;
					
					if (type != REQTYPE_USERPROFILE && type != REQTYPE_USERPROFILE_NAME )
						mError = true;	
					else {
						mDataLock.lock();
						try{
							if(type == REQTYPE_USERPROFILE)
							{	
								way = STATUS_SUCCESS_USER_PROFILE;
								
								// A profile reply fills slots 1 to 18 from single bytes, then slot
								// 0 from a 4-byte int.
								for(i = 0; i < 18; i++)
								{
									mIntArrayAtomicHolder[i+1] = byte_buf[counter];
									counter++;								
								}
								
								mIntArrayAtomicHolder[0] = Utils.intFromByteArr(byte_buf, counter);
								counter+=4;
								
							}
							else if (type == REQTYPE_USERPROFILE_NAME)
							{
								
								way = STATUS_SUCCESS_NEWNAME;	
								
								// A name reply is a length byte followed by two bytes per char.
								ln = byte_buf[counter];
								counter++;
								
								for(i = 0; i < ln; i++)
								{
									char_buf[i] = Utils.charFromByteArr(byte_buf, counter);									
									counter+=2;
								}
								
								mUniqNameAtomicHolder = new String(char_buf, 0, ln);
							}
						}finally{mDataLock.unlock();}
					}
				}
			}
			
			// On any error, the first three int slots and the name are cleared before FAILED is
			// reported.
			if(mError){
				mDataLock.lock();
				try{
					for(i = 0; i < 3; i++)
						mIntArrayAtomicHolder[i] = 0;
					mUniqNameAtomicHolder = "";
				}finally{mDataLock.unlock();}
				mStatus.set(STATUS_FAILED);
			}
			else mStatus.set(way);
		}
					
		if (msg_data.type == REQTYPE_EMERGENCY_ALL_PROFILES){
			mMsgLock.lock();
			try{
				ln = getRequestString(REQTYPE_EMERGENCY_ALL_PROFILES, null, msg_data.imei);
			}finally{mMsgLock.unlock();}
			if(ln == 0)
				return;
			
			ln = Utils.SendDataTo(char_buf, ln);			
			if (ln < 8*2)
			{
				mError = true;
			}
			else
			{
				mDataLock.lock();
				try{
					// The previous result is dropped before parsing, so after a failure
					// getProfiles returns 0.
					mEmergencyProfilesAtomicHolder = null;
				}finally{mDataLock.unlock();}
				mError = false;			
				ln = translateRespond(char_buf, ln, byte_buf, key_buf);				
				if(ln == -1)
					mError = true;
				else
				{
					int counter = 0;				
					int type = byte_buf[counter];
					counter++;
					int records;				
					if (type != REQTYPE_EMERGENCY_ALL_PROFILES)
						mError = true;	
					else {							
						records = Utils.intFromByteArr(byte_buf, counter);
						counter += 4;							
						// Each record needs at least one byte, so a count above the remaining
						// bytes is rejected; with 50 payload bytes and counter at 5, up to 45
						// records pass.
						if (records < 0 || records > ln - counter)
							mError = true;
						else {
							mDataLock.lock();
							try{
								mEmergencyProfilesAtomicHolder = new DataHolder.SaveDataProfile[records];
								for(i = 0; i < records; i++)
									mEmergencyProfilesAtomicHolder[i] = null;					
								for(i = 0; i < records; i++){
									DataHolder.SaveDataProfile sd_tmp = new DataHolder.SaveDataProfile();
									// One bad profile fails the whole batch, and the array is
									// nulled below.
									if(Hub.Data.deserializeProfile(sd_tmp, byte_buf, counter) == false){
										mError = true;
										break;
									}
									mEmergencyProfilesAtomicHolder[i] = sd_tmp;
									counter+=Hub.Data.getProfileDataLen(sd_tmp);
								}
							}finally{mDataLock.unlock();}
						}
					}
				}
			}
			
			if(mError){
				mDataLock.lock();
				try{
					mEmergencyProfilesAtomicHolder = null;
				}finally{mDataLock.unlock();}
				mStatus.set(STATUS_FAILED);
			}
			else mStatus.set(STATUS_SUCCESS_EMERGENCY);
		}						
	}
	
	public int getReqType(){
		return mMsg.type;
	}
	
	/**
	 * Request parameters written by the request methods under mMsgLock and read by the worker
	 * thread; only the fields its type uses are set.
	 */
	public static class MsgStruct{
		public DataHolder.SaveDataProfile profile = null;
		public String imei = "";
		public int type = REQTYPE_USERPROFILE;
		public int last_news_code = 0;
		public byte lang = 0;
		public byte game_id = 0;
	}

}
