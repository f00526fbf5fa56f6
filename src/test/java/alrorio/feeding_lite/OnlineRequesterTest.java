/*
 * Checks that an emergency all-profiles reply that claims more records than it carries fails the
 * whole request. serve frames the reply as NewsServer does: the data is encoded in place with a
 * fixed key, followed by the key, then a CRC-16 over data and key. This is sent as hex text from a
 * server bound to the host, port and path of the app's profile_server string. The test then drives
 * a fresh OnlineRequester directly, outside Hub.Net.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import alrorio.engine.Utils;

/** The profile requests against a server where the app's profile_server setting points. */
public class OnlineRequesterTest extends GameTest {
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Answers every profile request with data, encoded with its key and CRC-16 as OnlineRequester reads them. */
	private void serve(byte[] data) throws Exception {
		// Eight extra bytes, four for the key and four for the CRC. For example, 10 data bytes
		// give 18 bytes: the key at 10 to 13 and the CRC at 14 to 17.
		byte[] reply = Arrays.copyOf(data, data.length + 8);
		byte[] key = {1, 2, 3, 4};
		// Only the first data.length bytes are encoded, leaving the zeroed tail free for the key
		// and the CRC.
		Utils.encodeByteArray(reply, key, data.length);
		System.arraycopy(key, 0, reply, data.length, 4);
		// The CRC covers the encoded data plus the key, so it must be computed after both are in
		// place.
		Utils.intIntoByteArr(Utils.crc16(reply, data.length + 4), reply, data.length + 4);
		// Each byte becomes two characters, so the body is twice the length of the reply.
		char[] hex = new char[reply.length * 2];
		Utils.bytesToChars(reply, hex, reply.length);
		byte[] body = new String(hex).getBytes();
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.profile_server));
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), ex -> {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	@Test
	public void emergencyProfilesThatDoNotAllReadFailTheRequest() throws Exception {
		bare();
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		p.view = "v".repeat(100);
		p.name = "n".repeat(100);
		// The record is serialized by Hub.Data itself, so its layout is the one getProfiles reads
		// back.
		byte[] record = Hub.Data.serializeProfile(p);
		// six records claimed; five are sent, and of the sixth its first byte only
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Layout: one type byte, a 4-byte record count, then the records.
		data.write(OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES);
		byte[] count = new byte[4];
		Utils.intIntoByteArr(6, count, 0);
		data.write(count);
		for (int i = 0; i < 5; i++) data.write(record);
		data.write(100);
		serve(data.toByteArray());

		OnlineRequester net = new OnlineRequester();
		OnlineRequester.MsgStruct msg = new OnlineRequester.MsgStruct();
		msg.type = OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES;
		msg.imei = Hub.Imei;
		net.processMessage(msg);
		// processMessage queues the request and processRequest runs it. One short record fails
		// everything.
		assertEquals(OnlineRequester.STATUS_FAILED, net.processRequest());
		DataHolder.SaveDataProfile[] profiles = new DataHolder.SaveDataProfile[6];
		for (int i = 0; i < profiles.length; i++) profiles[i] = new DataHolder.SaveDataProfile();
		// Zero profiles come back: even the five whole records are not handed out.
		assertEquals(0, net.getProfiles(profiles));
	}
}
