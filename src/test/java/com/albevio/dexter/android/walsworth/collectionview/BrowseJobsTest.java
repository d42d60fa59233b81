/*
 * Drives the browse page of CollectionActivity against a private ContentServer that serves a
 * temporary copy of the default content, so a test may rewrite the served files. Class setup ends
 * any app process, copies the content tree and starts the server; each test launches the activity
 * with launch, waits for cards with card, acts through tap, drag, search and openDrawer, and ends
 * the process afterwards. Cards are found by walking the view tree with all and keeping only those
 * onScreen returns. The fixed 360 by 800 dp screen sets the geometry that tap and onScreen compute
 * with. _content and _server are shared by every test in the class, so a test that changes either
 * restores it.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import static com.albevio.dexter.android.walsworth.start.AppHost.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.InAppBrowserActivity;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.browseview.view.ImageCardView;
import com.albevio.dexter.android.walsworth.browseview.view.UpdatePill;
import com.albevio.dexter.android.walsworth.collectionview.view.ArticleView;
import com.albevio.dexter.android.walsworth.library.settings.SettingsActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * The browse page, from the app's start on the example publication (served from a copy that a
 * test may change): cards, taps on them, updates, the drawer and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BrowseJobsTest {

	/**
	 * Titles of the cards expected on the home view; each must show and get a thumbnail.
	 */
	private static final String[] HOME = {"Welcome banner", "An HTML article", "A fixed-layout article",
			"A PDF article", "A nested collection", "A protected article"};

	/**
	 * The temporary content copy served for the whole class; publishHome rewrites files inside it.
	 */
	private static Path _content;
	/**
	 * Replaced when the server-down test restarts the server, so stopServer stops whichever server
	 * is current.
	 */
	private static ContentServer _server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Ends any app process still running before this class starts its own server.
		AppHost.endProcess();
		_content = Files.createTempDirectory("browse-content");
		final Path from = new File(ContentServer.DEFAULT_CONTENT_DIR).toPath();
		// Files.walk yields each directory before its entries, so a directory exists before any
		// file is copied into it.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			// The relative path is resolved as a string, so a path from the default file system
			// can be applied to the temporary directory.
			Path to = _content.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(to);
			} else {
				Files.copy(p, to);
			}
		}
		// The port is read from the shared settings file, the same way the restart in the
		// server-down test does it.
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
				_content.toFile());
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	@Test
	public void homeShowsItsCardsWithTitlesAndThumbnails() throws Exception {
		Activity activity = launch().get();
		for (String title : HOME) {
			ImageCardView card = card(activity, title);
			// Thumbnails may arrive after the card, so each one is polled; the title as the
			// assertion message names the card that failed.
			final ImageView thumbnail = (ImageView) card.findViewById(R.id.card_thumbnail);
			assertTrue(title, AppHost.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return thumbnail.getDrawable() != null;
				}
			}, 10000));
		}
	}

	@Test
	public void tapsOpenTheNestedCollectionAnArticleAndTheBannerLink() throws Exception {
		final Activity activity = launch().get();

		// Each card call waits for the card and throws if it never shows, so after each back press
		// it checks that the previous level is showing again.
		tap(activity, card(activity, "A nested collection"));
		tap(activity, card(activity, "An article in the nested collection"));
		assertTrue(AppHost.viewTree(activity), showing(activity, ArticleView.class, "An article in the nested collection"));
		activity.onBackPressed();
		card(activity, "An article in the nested collection");
		activity.onBackPressed();
		card(activity, "A nested collection");

		tap(activity, card(activity, "An HTML article"));
		assertTrue(AppHost.viewTree(activity), showing(activity, ArticleView.class, "An HTML article"));
		activity.onBackPressed();

		// The banner is a web link (banner/welcome.json): it opens in the in-app browser.
		tap(activity, card(activity, "Welcome banner"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertNotNull(browser);
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://www.example.com/", browser.getStringExtra("url"));
	}

	@Test
	public void refreshAndPullToRefreshBringTheServersUpdate() throws Exception {
		// The original home files are saved because the content copy is shared by the whole class;
		// finally writes them back.
		Path home = _content.resolve("example/view/home.json");
		Path elements = _content.resolve("example/view/home.elements");
		byte[] homeJson = Files.readAllBytes(home);
		byte[] homeElements = Files.readAllBytes(elements);
		// The real-animation switch is static, so it is turned off again in finally to keep it
		// from reaching later tests.
		ShadowView.setUseRealViewAnimations(true);
		try {
			final Activity activity = launch().get();
			// Waits for the home view to load before the server's copy changes.
			card(activity, "A protected article");

			// The refresh menu item: the update pill shows; tapped, the new card comes.
			publishHome("2", "article/inside-nested standard\n");
			tap(activity, activity.findViewById(R.id.refresh_button));
			assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The update pill appears as a new view in the tree.
					return !all(activity.getWindow().getDecorView(), UpdatePill.class).isEmpty();
				}
			}, 20000));
			tap(activity, all(activity.getWindow().getDecorView(), UpdatePill.class).get(0));
			card(activity, "An article in the nested collection");

			// Pull to refresh applies the update at once.
			publishHome("3", "article/pdf-article standard\n");
			View banner = card(activity, "Welcome banner");
			int[] at = new int[2];
			banner.getLocationOnScreen(at);
			// The drag starts 20 pixels inside the banner's top-left corner and moves down 400
			// pixels.
			drag(activity, at[0] + 20, at[1] + 20, 400);
			SwipeRefreshLayout refresh = all(activity.getWindow().getDecorView(), SwipeRefreshLayout.class).get(0);
			// Checked straight after the drag, before any frames run.
			assertTrue(refresh.isRefreshing());
			frames(activity, 1000);
			assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Two matching cards prove version 3 was applied.
					return countCards(activity, "A PDF article") == 2;
				}
			}, 20000));
		} finally {
			ShadowView.setUseRealViewAnimations(false);
			Files.write(home, homeJson);
			Files.write(elements, homeElements);
		}
	}

	@Test
	public void drawerListsTheTopLevelElementsAndSettingsAndOpensThem() throws Exception {
		final Activity activity = launch().get();
		// Waits for the home before opening the drawer.
		card(activity, "A protected article");

		final View drawer = openDrawer(activity);
		// item throws when the text is missing, so these calls also check that Home and Settings
		// are listed.
		TextView nested = item(drawer, "A nested collection");
		item(drawer, "Home");
		item(drawer, activity.getString(R.string.menu_settings));
		tap(activity, nested);
		frames(activity, 500);
		card(activity, "An article in the nested collection");
		// The protected article is on the home, so no card of it means the nested collection
		// replaced the home.
		assertTrue(AppHost.viewTree(activity), countCards(activity, "A protected article") == 0);

		tap(activity, item(openDrawer(activity), activity.getString(R.string.menu_settings)));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void searchShowsItsResultsAsCardsOrNoResultsFound() throws Exception {
		ActivityController<CollectionActivity> controller = launch();
		final Activity activity = controller.get();
		card(activity, "A protected article");

		search(controller, "nested article");
		card(activity, "An article in the nested collection");
		// The home's last card must be gone, so the results replaced it.
		assertEquals(AppHost.viewTree(activity), 0, countCards(activity, "A protected article"));

		search(controller, "nowhere to be found");
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// An empty result is detected through the dumped view tree, which has to contain
				// the no-results text.
				return AppHost.viewTree(activity).contains(activity.getString(R.string.no_results_found));
			}
		}, 20000));
	}

	// ---------------------------------------------------------------------------------------------

	@Test
	public void aFirstLoadWithTheServerDownSaysSoAndLoadsWhenTheScreenStartsAgain() throws Exception {
		// The server goes down before the launch, so the first load fails.
		_server.stop();
		ActivityController<CollectionActivity> controller = launch();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any toast passes; its text is not checked.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 30000));
		assertEquals(0, onScreen(controller.get(), ImageCardView.class).size());

		// Restarted on the same port and content copy and stored back in _server, so stopServer
		// stops this instance.
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)),
				_content.toFile());
		// Takes the screen through pause, stop, restart, start and resume, as when the user comes
		// back to it; the home must then load.
		controller.pause().stop().restart().start().resume();
		card(controller.get(), "A PDF article");
	}

	private static ActivityController<CollectionActivity> launch() throws Exception {
		return AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 20000);
	}

	/** Writes a new version of the home view, with one more element, on the server. */
	private static void publishHome(String version, String element) throws IOException {
		Path home = _content.resolve("example/view/home.json");
		String json = new String(Files.readAllBytes(home), StandardCharsets.UTF_8);
		// Only the first match of each pattern changes: a version field reading 1 becomes 2, and
		// so does the home;version=1 text.
		json = json.replaceFirst("\"version\": \"\\d+\"", "\"version\": \"" + version + "\"")
				.replaceFirst("home;version=\\d+", "home;version=" + version);
		Files.write(home, json.getBytes(StandardCharsets.UTF_8));
		// Appends to the file as it stands, so successive calls add up; callers pass an element
		// ending in a newline so each element stays on its own line.
		Files.write(_content.resolve("example/view/home.elements"),
				(new String(Files.readAllBytes(_content.resolve("example/view/home.elements")), StandardCharsets.UTF_8)
						+ element).getBytes(StandardCharsets.UTF_8));
	}

	/** Types the query into the toolbar's search view and submits it; the search intent comes back to the activity. */
	private static void search(ActivityController<CollectionActivity> controller, String query) throws Exception {
		Activity activity = controller.get();
		View searchItem = activity.findViewById(100);
		assertNotNull(AppHost.viewTree(activity), searchItem);
		tap(activity, searchItem);
		SearchView searchView = all(activity.findViewById(R.id.toolbar), SearchView.class).get(0);
		// Passing true submits the query, and the search view starts an ACTION_SEARCH intent that
		// Robolectric only records.
		searchView.setQuery(query, true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		// Hands the recorded search intent back to the activity, which is how the search reaches
		// the screen here.
		controller.newIntent(intent);
		AppHost.settle(activity, 10000);
	}

	private static View openDrawer(final Activity activity) throws Exception {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		View navigation = null;
		// The loop does not stop early, so the last visible ImageView among the toolbar's children
		// is taken as the drawer button.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageView && toolbar.getChildAt(i).getVisibility() == View.VISIBLE) {
				navigation = toolbar.getChildAt(i);
			}
		}
		assertNotNull("no drawer button\n" + AppHost.viewTree(activity), navigation);
		tap(activity, navigation);
		frames(activity, 500);
		return activity.findViewById(R.id.drawer_list_container);
	}

	private static TextView item(View drawer, String text) {
		for (TextView view : all(drawer, TextView.class)) {
			// contentEquals needs the whole text to match; the first matching view in tree order
			// is returned.
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		throw new AssertionError("no drawer item " + text);
	}

	/** The card of that title on screen, once it shows. */
	static ImageCardView card(final Activity activity, final String title) throws Exception {
		final ImageCardView[] found = new ImageCardView[1];
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Reset on each poll, so only a card present in the latest pass counts; if titles
				// repeat, the last one in tree order is kept.
				found[0] = null;
				for (ImageCardView card : onScreen(activity, ImageCardView.class)) {
					if (title.contentEquals(((TextView) card.findViewById(R.id.card_textfield_1)).getText())) {
						found[0] = card;
					}
				}
				return found[0] != null;
			}
		}, 20000);
		// The result of idleUntil is ignored; found decides, and the failure carries the view
		// tree.
		if (found[0] == null) {
			throw new AssertionError("no card " + title + "\n" + AppHost.viewTree(activity));
		}
		return found[0];
	}

	static int countCards(Activity activity, String title) {
		int n = 0;
		for (ImageCardView card : onScreen(activity, ImageCardView.class)) {
			// Only on-screen cards count; after the version 3 update this gives 2 for the PDF
			// article.
			n += title.contentEquals(((TextView) card.findViewById(R.id.card_textfield_1)).getText()) ? 1 : 0;
		}
		return n;
	}

	/** Whether a view of that type holding that text fills the screen. */
	private static boolean showing(final Activity activity, final Class<? extends View> type, final String text)
			throws Exception {
		return AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Returns at the first on-screen view of the type that has a TextView with exactly
				// that text.
				for (View view : onScreen(activity, type)) {
					for (TextView t : all(view, TextView.class)) {
						if (text.contentEquals(t.getText())) {
							return true;
						}
					}
				}
				return false;
			}
		}, 20000);
	}

	/** The visible views of that type whose left edge lies on the screen. */
	static <T extends View> List<T> onScreen(Activity activity, Class<T> type) {
		List<T> out = new ArrayList<>();
		// Only the left edge is checked against the decor width, so a page scrolled fully off to
		// either side is left out while vertical position is ignored.
		int width = activity.getWindow().getDecorView().getWidth();
		for (T view : all(activity.getWindow().getDecorView(), type)) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			if (at[0] >= 0 && at[0] < width) {
				out.add(view);
			}
		}
		return out;
	}

	static <T> List<T> all(View view, Class<T> type) {
		List<T> out = new ArrayList<>();
		// Visibility is checked on each view alone, not its parents, so a visible child inside a
		// hidden group is still collected.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return out;
	}

	/** A finger's tap on the middle of the view, through the activity's window. */
	static void tap(Activity activity, View view) throws Exception {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The middle of the view: a view at (0, 100) sized 360 by 200 is tapped at (180, 200).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Sent through the activity, so the window decides which view receives the touch; DOWN and
		// UP share the down time, 50 ms apart.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(activity, 400);
		// Gives the UI time to react before the caller inspects the screen.
		AppHost.settle(activity, 10000);
	}

	/** A finger pulled down by dy pixels from (x, y), in steps of one frame. */
	private static void drag(Activity activity, float x, float y, int dy) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves in 20 pixel steps, idling the main looper 16 ms before each, so a 400 pixel drag
		// sends 20 MOVE events; a dy below 20 sends none.
		for (int moved = 20; moved <= dy; moved += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + moved, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
