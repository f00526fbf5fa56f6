/*
 * Tests the news request sent at start and the news panel on the menu. NewsServer or a raw
 * HttpServer listens on the port taken from the app's news_server string. startRequest polls
 * Hub.Net.processRequest every 50 ms for up to ten seconds while it reports busy. newsShown
 * samples one screen pixel where the panel is drawn. @After stops whichever server the test
 * started, which frees the port for the next test.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import alrorio.engine.Utils;
import alrorio.news.NewsServer;

/** The news request at start against the stand-in server, and the news panel on the menu. */
public class NewsTest extends GameTest {
	/**
	 * The panel colour that newsShown expects at (20, 430), compared through near rather than
	 * exactly.
	 */
	private static final int NEWS = 0xFF1A237E;
	private NewsServer server;
	private HttpServer broken;

	private static int port() throws Exception {
		// Only the port is taken from the URL; both servers bind localhost themselves.
		return new URL(RuntimeEnvironment.getApplication().getString(R.string.news_server)).getPort();
	}

	private void serve(int code) throws Exception {
		// NewsServer answers with this item only when code is above the code in the request, and
		// with an empty body otherwise.
		server = new NewsServer(port(), code, "Two new camps are out!", "https://news.example/7", "https://news.example/more", new byte[0]);
	}

	@After
	public void stopServers() {
		if (server != null) server.stop();
		// stop(0) closes at once, without waiting for open exchanges.
		if (broken != null) broken.stop(0);
	}

	/** main is created, which sends the news request; returns the request's outcome. */
	private int startRequest() throws Exception {
		bare();
		long end = System.currentTimeMillis() + 10000;
		int status;
		while ((status = Hub.Net.processRequest()) == OnlineRequester.STATUS_BUSY && System.currentTimeMillis() < end) Thread.sleep(50);
		// After a timeout this is still STATUS_BUSY, so a stuck request fails the caller's
		// assertEquals instead of hanging the test.
		return status;
	}

	private boolean newsShown() {
		return near(phone.screen().getPixel(20, 430), NEWS);
	}

	/** The menu with the stand-in's news, which takes taps three seconds after it shows. */
	private void toMenuWithNews() throws Exception {
		serve(7);
		toMenu();
		waitFor("news shown", 10, this::newsShown);
		phone.waitSeconds(3);
	}

	@Test
	public void aGoodReplyIsStoredWithItsCode() throws Exception {
		serve(7);
		assertEquals(OnlineRequester.STATUS_SUCCESS_HAVE_NEWS, startRequest());
		// The item's code, 7, is stored apart from the item, and a later request sends it back.
		assertEquals(7, Utils.getNewsCode("news_code.dat"));
		NewsHolder news = new NewsHolder();
		news.check();
		assertTrue(news.isActive());
	}

	@Test
	public void aDamagedReplyIsRefused() throws Exception {
		// This binds the same port, so the game's request reaches it. Sixteen junk bytes are
		// expected to be refused as a whole, with news.dat never written.
		broken = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
		broken.createContext("/news", ex -> {
			byte[] junk = "0123456789abcdef".getBytes();
			ex.sendResponseHeaders(200, junk.length);
			ex.getResponseBody().write(junk);
			ex.close();
		});
		broken.start();
		assertEquals(OnlineRequester.STATUS_FAILED, startRequest());
		assertEquals(null, Utils.readData("news.dat"));
	}

	@Test
	public void anEmptyReplyMeansNoNews() throws Exception {
		serve(0);
		// With code 0 the server replies empty to any request whose code is 0 or more, so the
		// status is "no news".
		assertEquals(OnlineRequester.STATUS_SUCCESS_NO_NEWS, startRequest());
		assertEquals(null, Utils.readData("news.dat"));
	}

	@Test
	public void theMenuShowsTheNewsItsButtonOpensTheLinkAndTheNextStartHasNone() throws Exception {
		toMenuWithNews();
		// The news button opens the first link given to serve, and the panel then goes away.
		phone.tap(277, 451);
		waitFor("news link", 5, () -> phone.links.contains("https://news.example/7"));
		waitFor("news gone", 5, () -> !newsShown());
		// On the next start the stored code is 7 and the server's code is 7; since 7 <= 7 it
		// answers empty, so no news shows.
		phone.leave();
		waitForPromos();
		phone.tap(70, 180);
		waitForLevel("menu");
		phone.waitSeconds(1);
		assertFalse(newsShown());
	}

	@Test
	public void theNewsCloseAreaDropsTheNews() throws Exception {
		toMenuWithNews();
		// The close area drops the stored news without opening any link.
		phone.tap(296, 380);
		waitFor("news gone", 5, () -> !newsShown());
		assertTrue(phone.links.isEmpty());
		assertEquals(null, Utils.readData("news.dat"));
	}
}
