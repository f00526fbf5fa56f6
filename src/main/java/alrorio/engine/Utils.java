package alrorio.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.CRC32;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.R;

/**
 * Numbers, dialogs, private files, the wire format of the game's requests and its server calls.
 * Multi-byte values are packed big-endian.
 */
public class Utils {

	private static final Random sRandom = new Random();
	/**
	 * Upper-case digits, so bytesToChars writes 0xAB as "AB".
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final int TIMEOUT_MS = 5000;

	/**
	 * Writes v in decimal at the start of buf and returns the number of chars, allocating nothing.
	 */
	public static int IntConv(int v, char[] buf) {
		int n = 0;
		// Digits are taken from the negative side, so that Integer.MIN_VALUE fits as well.
		if (v < 0) buf[n++] = '-';
		else v = -v;
		int start = n;
		do {
			// v is never above 0 here, so v % 10 lies in -9..0 and '0' minus it is the digit: -123
			// yields '3', '2', '1'. buf must hold 11 chars for Integer.MIN_VALUE.
			buf[n++] = (char)('0' - v % 10);
			v /= 10;
		} while (v != 0);
		// The digits come out lowest first; the reversal starts after any sign, so "-321" becomes
		// "-123".
		for (int i = start, j = n - 1; i < j; i++, j--) {
			char c = buf[i];
			buf[i] = buf[j];
			buf[j] = c;
		}
		return n;
	}

	public static int getRandomInt(int n) {
		// n must be above 0.
		return sRandom.nextInt(n);
	}

	/**
	 * 1 or 2 for the two Galaxy S II models that play their sounds through MediaPlayer
	 * (SoundManagerSGS2), 0 for any other.
	 */
	public static int getDeviceModelId() {
		if ("GT-I9100".equals(Build.MODEL)) return 1;
		if ("GT-I9100G".equals(Build.MODEL)) return 2;
		return 0;
	}

	//////////////////////////////////////////////////////
	// Dialogs, shown on the UI thread by GameProcessor
	//////////////////////////////////////////////////////

	private static void postDialog(int type, String str1, String str2, int val1, int val2, int but_num) {
		GameProcessor.DialogMsgStruct dlg = new GameProcessor.DialogMsgStruct();
		dlg.dialog_type = type;
		dlg.str1 = str1;
		dlg.str2 = str2;
		dlg.val1 = val1;
		dlg.val2 = val2;
		dlg.but_num = but_num;
		// Sent through the handler, so the draw thread may call this; the dialog is built on the
		// handler's thread.
		Message msg = Hub.Processor.DlgMsgHandler.obtainMessage();
		msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;
		msg.obj = dlg;
		Hub.Processor.DlgMsgHandler.sendMessage(msg);
	}

	public static void launchMessageBox(String text, int okCode) {
		// but_num is the number of buttons; val1 and val2 are the codes given back for the first
		// and second.
		postDialog(GameProcessor.MESSAGE_BOX, text, "", okCode, 0, 1);
	}

	public static void launchQueryBox(String text, int yesCode, int noCode) {
		postDialog(GameProcessor.QUERY_BOX, text, "", yesCode, noCode, 2);
	}

	public static void launchQueryTextBox(String prompt, String text, int okCode) {
		postDialog(GameProcessor.QUERY_TEXT_BOX, prompt, text, okCode, 0, 1);
	}

	public static void launchQueryTextBox(String prompt, String text, int okCode, int cancelCode) {
		postDialog(GameProcessor.QUERY_TEXT_BOX, prompt, text, okCode, cancelCode, 2);
	}

	public static void asyncExitGame() {
		Message msg = Hub.Processor.DlgMsgHandler.obtainMessage();
		msg.arg1 = GameProcessor.EXIT_GAME_FROM_DRAW_THREAD;
		Hub.Processor.DlgMsgHandler.sendMessage(msg);
	}

	public static Bitmap loadImage(String path, boolean opaque) {
		ResourceManager.ImageResult res = Hub.ResManager.getImage(path, opaque);
		return res == null ? null : res.bitmap;
	}

	//////////////////////////////////////////////////////
	// The app's private files
	//////////////////////////////////////////////////////

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * @return the file's bytes, or null when it is missing or unreadable
	 */
	public static byte[] readData(String name) {
		try {
			FileInputStream fs = Hub.MainContext.openFileInput(name);
			try {
				return readAll(fs);
			} finally {
				fs.close();
			}
		} catch (Exception e) {
			// A missing file and a failed read both give null.
			return null;
		}
	}

	public static boolean writeData(String name, byte[] data, int len) {
		try {
			FileOutputStream fs = Hub.MainContext.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				// Only the first len bytes are written; MODE_PRIVATE replaces the file's old
				// content.
				fs.write(data, 0, len);
			} finally {
				fs.close();
			}
			return true;
		} catch (Exception e) {
			Hub.LogError("Error writing file: " + name);
			return false;
		}
	}

	public static int getNewsCode(String name) {
		byte[] data = readData(name);
		// A file shorter than 4 bytes gives 0; longer files are read from their first 4 bytes.
		return (data == null || data.length < 4) ? 0 : intFromByteArr(data, 0);
	}

	public static void saveNewsCode(int code, String name) {
		byte[] data = new byte[4];
		intIntoByteArr(code, data, 0);
		writeData(name, data, 4);
	}

	//////////////////////////////////////////////////////
	// Byte packing
	//////////////////////////////////////////////////////

	public static int intIntoByteArr(int v, byte[] arr, int pos) {
		// 0x01020304 is stored as 01 02 03 04.
		arr[pos] = (byte)(v >>> 24);
		arr[pos + 1] = (byte)(v >>> 16);
		arr[pos + 2] = (byte)(v >>> 8);
		arr[pos + 3] = (byte)v;
		return 4;
	}

	public static int intFromByteArr(byte[] arr, int pos) {
		// Masking with 0xFF stops negative bytes from spreading their sign into the higher bits.
		return (arr[pos] & 0xFF) << 24 | (arr[pos + 1] & 0xFF) << 16 | (arr[pos + 2] & 0xFF) << 8 | (arr[pos + 3] & 0xFF);
	}

	public static int int16FromByteArr(byte[] arr, int pos) {
		return (arr[pos] & 0xFF) << 8 | (arr[pos + 1] & 0xFF);
	}

	public static int charIntoByteArr(char c, byte[] arr, int pos) {
		arr[pos] = (byte)(c >>> 8);
		arr[pos + 1] = (byte)c;
		return 2;
	}

	public static char charFromByteArr(byte[] arr, int pos) {
		return (char)int16FromByteArr(arr, pos);
	}

	/**
	 * A digit of the device id to its 4-bit value.
	 */
	public static byte charToFourBites(char c) {
		// A char that is not a hex digit makes Character.digit return -1, which becomes 15 here.
		return (byte)(Character.digit(c, 16) & 0x0F);
	}

	/**
	 * Writes n bytes as 2*n hexadecimal chars.
	 */
	public static void bytesToChars(byte[] bytes, char[] chars, int n) {
		for (int i = 0; i < n; i++) {
			// >> spreads the sign of a negative byte; the mask keeps only its high four bits.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
	}

	/**
	 * Reads n bytes back from the hexadecimal chars that begin at char index from.
	 */
	public static void charsToBytes(char[] chars, int from, byte[] bytes, int n) {
		for (int i = 0; i < n; i++) {
			// Reads 2*n chars, upper or lower case.
			bytes[i] = (byte)(Character.digit(chars[from + 2 * i], 16) << 4 | Character.digit(chars[from + 2 * i + 1], 16));
		}
	}

	public static void charsToBytes(char[] chars, byte[] bytes, int n) {
		charsToBytes(chars, 0, bytes, n);
	}

	//////////////////////////////////////////////////////
	// Checksums and the request key
	//////////////////////////////////////////////////////

	/**
	 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the first len bytes.
	 */
	public static int crc16(byte[] arr, int len) {
		// For the bytes of "123456789" the result is 0x29B1.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (arr[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			// Kept to 16 bits after each byte, as the shifts push bits above it.
			crc &= 0xFFFF;
		}
		return crc;
	}

	public static int crc32(byte[] arr, int from, int len) {
		CRC32 crc = new CRC32();
		crc.update(arr, from, len);
		// The low 32 bits as an int, so the result may be negative.
		return (int)crc.getValue();
	}

	public static void genNewKey(byte[] key) {
		sRandom.nextBytes(key);
	}

	/**
	 * Each byte is mixed with the key byte of its position and then shifted by the position.
	 */
	public static void encodeByteArray(byte[] arr, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			// Wraps within the byte. decodeByteArray undoes it in the reverse order: byte 0x10,
			// key 0x01 at i = 2 gives 0x11 + 2 = 0x13, and 0x13 - 2 = 0x11, ^ 0x01 = 0x10. An
			// empty key throws ArithmeticException.
			arr[i] = (byte)((arr[i] ^ key[i % key.length]) + i);
		}
	}

	public static void decodeByteArray(byte[] arr, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			arr[i] = (byte)((arr[i] - i) ^ key[i % key.length]);
		}
	}

	//////////////////////////////////////////////////////
	// Server calls
	//////////////////////////////////////////////////////

	/**
	 * POSTs body to the server whose address is the string resource urlId.
	 * @return the reply body, or null on any failure
	 */
	private static byte[] post(int urlId, byte[] body, int from, int len) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(Hub.MainContext.getString(urlId)).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// Exactly len bytes are sent, with their length declared up front.
			con.setFixedLengthStreamingMode(len);
			OutputStream os = con.getOutputStream();
			os.write(body, from, len);
			os.close();
			// Any status but 200 counts as failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = con.getInputStream();
			try {
				return readAll(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Hub.LogError("Server call failed: " + e);
			return null;
		} finally {
			// Runs on every path, success or failure.
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Sends the news request.
	 * @return the reply body, empty when there is no news, null on any failure
	 */
	public static byte[] SendByteDataToNews(byte[] data, int from, int len) {
		return post(R.string.news_server, data, from, len);
	}

	/**
	 * Sends the len chars of buf as the profile request and puts the reply chars into buf.
	 * @return the length of the reply, 0 on failure
	 */
	public static int SendDataTo(char[] buf, int len) {
		// Chars go out and come back in the platform's default charset; a reply longer than buf is
		// cut to its length.
		byte[] body = new String(buf, 0, len).getBytes();
		byte[] reply = post(R.string.profile_server, body, 0, body.length);
		if (reply == null) return 0;
		String text = new String(reply);
		int n = Math.min(text.length(), buf.length);
		text.getChars(0, n, buf, 0);
		return n;
	}
}
