package com.albevio.dexter.android.walsworth.content.overlays;

import static com.albevio.dexter.android.walsworth.start.AppHost.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.content.CrossfadeView;
import com.albevio.dexter.android.walsworth.content.FixedLayoutArticle;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * The overlays of the example fixed-layout article that act on a finger: the image shows, the
 * hyperlink opens its article, the button changes the multi-state's state, the multi-state and
 * the image sequence step on a swipe or tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayActionJobsTest extends ExampleServerTest {

	private static final String HTML_ARTICLE = ContentServer.DEFAULT_CONTENT_DIR + "/example/article/html-article/index.html";
	private static final String OVERLAY_IMAGES = ContentServer.DEFAULT_CONTENT_DIR + "/example/article/fixed-layout/overlays/";

	private FixedLayoutArticle _open;

	@Before
	public void open() throws Exception {
		_open = FixedLayoutArticle.open();
	}

	@Test
	public void imageShowsItsImage() throws Exception {
		final IOverlayView image = overlay(IOverlayView.class, "image1");
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(image.getView(), "image.png");
			}
		}, 10000));
	}

	@Test
	public void hyperlinkTapOpensItsArticle() throws Exception {
		hideHud();
		_open.tap(overlay(ButtonOverlayView.class, "link1"));
		// the article in view is now the HTML article: its web view, on screen, loads its downloaded page
		final String page = new String(Files.readAllBytes(new File(HTML_ARTICLE).toPath()), StandardCharsets.UTF_8);
		assertTrue(AppHost.viewTree(_open.activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (WebView web : all(_open.activity.getWindow().getDecorView(), WebView.class)) {
					int[] at = new int[2];
					web.getLocationOnScreen(at);
					String url = shadowOf(web).getLastLoadedUrl();
					if (web.isShown() && at[0] == 0 && url != null && url.startsWith("file:") && page.equals(
							new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8))) {
						return true;
					}
				}
				return false;
			}
		}, 20000));
	}

	@Test
	public void buttonTapMovesTheMultiStateToItsNextState() throws Exception {
		final MultiStateOverlayView states = overlay(MultiStateOverlayView.class, "states1");
		assertTrue(shows(states, "state1.png"));
		hideHud();
		_open.tap(overlay(ButtonOverlayView.class, "nextStateButton"));
		assertEquals("s2", states.getCurrentStateId());
		assertTrue(shows(states, "state2.png"));
	}

	@Test
	public void multiStateSwipeChangesItsState() throws Exception {
		MultiStateOverlayView states = overlay(MultiStateOverlayView.class, "states1");
		_open.swipe(states, -states.getWidth() / 2, 0);
		assertEquals("s2", states.getCurrentStateId());
		assertTrue(shows(states, "state2.png"));
		// circular: the next swipe on comes back round to the first state
		_open.swipe(states, -states.getWidth() / 2, 0);
		assertEquals("s1", states.getCurrentStateId());
		assertTrue(shows(states, "state1.png"));
	}

	@Test
	public void imageSequenceStepsOnSwipeAndPlaysOnTap() throws Exception {
		final ImageSequenceOverlayView sequence = overlay(ImageSequenceOverlayView.class, "sequence1");
		assertEquals(-1, sequence.getCurrentDrawnFrame());
		_open.swipe(sequence, -sequence.getWidth() / 2, 0);
		assertTrue(AppHost.idleUntil(showsFrame(sequence), 5000));
		// a tap plays the sequence: it goes on through its frames
		final int swiped = sequence.getCurrentDrawnFrame();
		_open.tap(sequence);
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return sequence.getCurrentDrawnFrame() != swiped && showsFrame(sequence).call();
			}
		}, 5000));
		// and a second tap stops it where it is
		_open.tap(sequence);
		int stopped = sequence.getCurrentDrawnFrame();
		AppHost.frames(_open.activity, 500);
		assertEquals(stopped, sequence.getCurrentDrawnFrame());
	}

	/** A touch on an empty spot of the page (its middle, between the video and the audio) hides the bar over its top. */
	private void hideHud() throws Exception {
		View page = AppHost.first(_open.article, CrossfadeView.class);
		_open.tap(page);
		assertTrue(AppHost.first(_open.activity.getWindow().getDecorView(), AppBarLayout.class)
				.getVisibility() != View.VISIBLE);
	}

	/** Whether the frame the sequence is on is the one it draws (each frame is one colour). */
	private static Callable<Boolean> showsFrame(final ImageSequenceOverlayView sequence) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int frame = sequence.getCurrentDrawnFrame();
				return frame >= 0 && shows(sequence, "seq" + (frame + 1) + ".png");
			}
		};
	}

	/** Whether the view draws, at its middle, the colour of that one-colour example image. */
	private static boolean shows(View view, String image) {
		Bitmap expected = BitmapFactory.decodeFile(OVERLAY_IMAGES + image);
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2) == expected.getPixel(0, 0);
	}

	/** The overlay view of the given kind whose overlay has the given id. */
	private <T extends IOverlayView> T overlay(Class<T> kind, String id) {
		for (T view : all(_open.article, kind)) {
			if (id.equals(view.getData().id)) {
				return view;
			}
		}
		throw new AssertionError(kind.getSimpleName() + " " + id + "\n" + AppHost.viewTree(_open.activity));
	}
}
