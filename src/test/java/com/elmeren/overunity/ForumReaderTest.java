/*
 * Starts the local forum server on a free port with the sample data, routes the app's HTTP traffic
 * to it through the proxy properties, and launches the start activity before each test. The tests
 * then walk the app's screens through StartApp's tap, press and pictures helpers and compare the
 * rows and page labels that result. After each test the server stops and the proxy properties are
 * cleared, so no later test sends requests to a closed port.
 */
package com.elmeren.overunity;

import static com.elmeren.overunity.StartApp.page;
import static com.elmeren.overunity.StartApp.pictures;
import static com.elmeren.overunity.StartApp.press;
import static com.elmeren.overunity.StartApp.pressAndScroll;
import static com.elmeren.overunity.StartApp.rows;
import static com.elmeren.overunity.StartApp.settle;
import static com.elmeren.overunity.StartApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;

/** Each job of the app, run through its activities against the forum stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
public class ForumReaderTest {

	HttpServer forum;
	String site;
	Activity start;

	@Before
	public void startForum() throws Exception {
		forum = ForumServer.start(0, "stubs/forum.txt");
		// The server writes this address into every link it serves, so the expected intent extras
		// are built from it; the port comes from the server because port 0 picks any free one.
		site = "http://localhost:" + forum.getAddress().getPort() + "/index.php";
		// As a proxy, the local server also receives the app's fixed index address.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + forum.getAddress().getPort());
		// settle waits until the progress dialog of the index download has closed.
		start = settle(Robolectric.buildActivity(overunity.class).setup().get());
	}

	@After
	public void stopForum() {
		forum.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void categoriesOpenTheirBoardsAndBoardsTheirTopics() {
		// Categories appear in the order of the data file.
		assertEquals(Arrays.asList("General", "Archive", "Research"), rows(start));

		// A category with no boards, followed by another header, opens an empty list.
		Activity boards = tap(start, 1);
		assertTrue(boards instanceof souscat);
		assertEquals(Arrays.asList(), rows(boards));

		// Boards are numbered across all categories, so here the first category's two boards are 1
		// and 2, and Magnets is board 3.
		boards = tap(start, 2);
		assertEquals(Arrays.asList("Magnets", "Coils"), rows(boards));
		Activity topics = tap(boards, 0);
		assertTrue(topics instanceof post);
		assertEquals("Magnets", ((TextView) topics.findViewById(R.id.tv)).getText().toString());
		// The ".0" is the offset of the first page.
		assertEquals(site + "?board=3.0", topics.getIntent().getStringExtra("lienpost"));
		assertEquals(Arrays.asList("Motor notes"), rows(topics));
	}

	@Test
	public void boardPagesGoFiftyTopicsAtATime() {
		Activity topics = tap(tap(start, 0), 0);
		// The board holds 55 topics: with 50 per page, (55 + 49) / 50 gives 2 pages.
		assertEquals("1/2", page(topics));
		assertEquals(50, rows(topics).size());
		assertEquals("Welcome", rows(topics).get(0));

		// Back on the first page opens nothing new and keeps page 1.
		assertSame(topics, press(topics, R.id.Button_back));
		assertEquals("1/2", page(topics));
		assertEquals("Welcome", rows(topics).get(0));

		// The list is scrolled while the next page loads.
		pressAndScroll(topics, R.id.Button_next, ((post) topics).nompost, 5);
		// Scrolling while the download runs must not change which rows end up shown.
		assertEquals("2/2", page(topics));
		assertEquals(Arrays.asList("Topic 51", "Topic 52", "Topic 53", "Topic 54", "Topic 55"), rows(topics));

		// Next on the last page stays on that page.
		press(topics, R.id.Button_next);
		assertEquals("2/2", page(topics));
		assertEquals(5, rows(topics).size());

		// A board page that cannot be fetched shows no topics and says so, and next keeps to its page.
		Activity boards = tap(start, 0);
		// With the server stopped, the board's first fetch fails.
		forum.stop(0);
		topics = tap(boards, 0);
		assertEquals(Arrays.asList(), rows(topics));
		assertEquals("Could not load the page", ShadowToast.getTextOfLatestToast());
		assertSame(topics, press(topics, R.id.Button_next));
		// The failed page gives no page links, so the label falls back to 1/1.
		assertEquals("1/1", page(topics));
	}

	@Test
	public void topicPagesGoFifteenPostsAtATime() {
		Activity posts = tap(tap(tap(start, 0), 0), 0);
		// The topic holds 32 posts: (32 + 14) / 15 gives 3 pages, and the last page shows posts 31
		// and 32.
		assertEquals("1/3", page(posts));
		List<String> first = rows(posts);
		assertEquals(15, first.size());
		// The post body reaches the WebView as HTML, tags included, and "pictures" shows because
		// this post has attachments.
		assertEquals("alice | 1 March 2026, 10:00 | <b>Welcome</b> to the forum, post 1 | pictures", first.get(0));
		assertEquals("carol | 1 March 2026, 10:14 | Post 2", first.get(1));

		press(posts, R.id.Button_next);
		assertEquals("2/3", page(posts));
		assertEquals("bob | 8 March 2026, 12:52 | Post 16", rows(posts).get(0));
		pressAndScroll(posts, R.id.Button_next, ((affichepost) posts).nom_personne, 2);
		assertEquals(Arrays.asList("bob | 15 March 2026, 15:37 | Post 31", "carol | 16 March 2026, 16:44 | Post 32"), rows(posts));

		press(posts, R.id.Button_back);
		assertEquals("2/3", page(posts));
		assertEquals("bob | 8 March 2026, 12:52 | Post 16", rows(posts).get(0));
		press(posts, R.id.Button_back);
		assertEquals("1/3", page(posts));
		// Going back reloads the first page with the same rows.
		assertEquals(first, rows(posts));

		// A page that cannot be fetched shows none of the page before it, and says so.
		forum.stop(0);
		// The label still moves to the next page even though its fetch fails.
		press(posts, R.id.Button_next);
		assertEquals("2/3", page(posts));
		assertEquals(Arrays.asList(), rows(posts));
		assertEquals("Could not load the page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void picturesOpenEachUnderItsIndexAndSkipOneThatCannotBeFetched() throws Exception {
		Activity posts = tap(tap(tap(start, 0), 0), 0);
		Activity shown = pictures(posts, 0);
		Intent intent = shown.getIntent();
		ArrayList<String> links = intent.getStringArrayListExtra("lienattach");
		assertEquals(Arrays.asList(site + "?action=dlattach;topic=1.0;attach=1;image",
				site + "?action=dlattach;topic=1.0;attach=2;image"), links);
		// Each picture is labelled with its position in the link list, at the 64x48 size the
		// server draws.
		assertEquals(Arrays.asList("0: 64x48", "1: 64x48"), rows(shown));

		int closed;
		// The socket closes at once, so nothing listens on this port and a fetch from it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		links.add(1, "http://localhost:" + closed + "/index.php?action=dlattach;attach=9;image");
		intent.putExtra("lienattach", links);
		// The failing link at position 1 is skipped, while the others keep their positions, 0 and
		// 2.
		assertEquals(Arrays.asList("0: 64x48", "2: 64x48"), rows(StartApp.open(intent)));
	}
}
