package alrorio.news;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import alrorio.engine.Utils;

/**
 * Stand-in for the maker's news server, which can't be had. It answers the game's news request
 * (Utils.SendByteDataToNews) on this machine, where the app's news_server setting points: it
 * checks the request's CRC-16, decodes it with the key the request carries, and answers with
 * the news item it was given when that item's code is newer than the code asked with, else with
 * an empty body. The reply is the layout NewsHolder.check reads, encoded with a fresh key, then
 * the key and the CRC-16, as OnlineRequester reads them.
 *
 * Run: NewsServer CODE TEXT LINK1 LINK2 [PICTURE.png]; -Dport= when not 18465.
 */
public class NewsServer {
	public static final int PORT = 18465;
	private static final byte REQTYPE_NEWS = 24;
	private static final byte NEWS_WITH_BUTTON = 0;

	private final HttpServer server;
	private final byte[] payload;
	private final int code;

	public NewsServer(int port, int code, String text, String link1, String link2, byte[] picture) throws Exception {
		this.code = code;
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		byte[] b4 = new byte[4];
		p.write(REQTYPE_NEWS);
		Utils.intIntoByteArr(code, b4, 0);
		p.write(b4);
		p.write(NEWS_WITH_BUTTON);
		for (String s : new String[] {text, link1, link2}) {
			p.write(s.length() >> 8);
			p.write(s.length());
			byte[] c = new byte[2];
			for (char ch : s.toCharArray()) {
				Utils.charIntoByteArr(ch, c, 0);
				p.write(c);
			}
		}
		Utils.intIntoByteArr(picture.length, b4, 0);
		p.write(b4);
		p.write(picture);
		payload = p.toByteArray();

		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/news", ex -> {
			byte[] reply = answer(readAll(ex.getRequestBody()));
			ex.sendResponseHeaders(reply == null ? 400 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
			if (reply != null && reply.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(reply);
				}
			}
			ex.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the reply, empty when there is nothing newer, null for a request that fails its check
	 */
	byte[] answer(byte[] req) {
		int n = req.length;
		if (n < 18 || Utils.crc16(req, n - 4) != Utils.intFromByteArr(req, n - 4)) return null;
		byte[] key = {req[n - 8], req[n - 7], req[n - 6], req[n - 5]};
		Utils.decodeByteArray(req, key, n - 8);
		if (Utils.intFromByteArr(req, 0) != REQTYPE_NEWS) return null;
		int lastCode = Utils.intFromByteArr(req, 4);
		if (code <= lastCode) return new byte[0];

		byte[] reply = new byte[payload.length + 8];
		System.arraycopy(payload, 0, reply, 0, payload.length);
		Utils.genNewKey(key);
		Utils.encodeByteArray(reply, key, payload.length);
		System.arraycopy(key, 0, reply, payload.length, 4);
		Utils.intIntoByteArr(Utils.crc16(reply, payload.length + 4), reply, payload.length + 4);
		return reply;
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		byte[] picture = args.length > 4 ? Files.readAllBytes(Paths.get(args[4])) : new byte[0];
		int port = Integer.getInteger("port", PORT);
		new NewsServer(port, Integer.parseInt(args[0]), args[1], args[2], args[3], picture);
		System.out.println("news stand-in: item " + args[0] + " on port " + port);
	}
}
