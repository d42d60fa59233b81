/*
 * Taps the example article's video and audio overlays under Robolectric and checks the host's
 * media players, the full-screen activity, the background audio notification and the media focus
 * release. Before each test a create listener records every ShadowMediaPlayer the app makes into
 * _players, and playerIs polls the newest of them for a state. Each media uri is given a length
 * with lasts before the tap that plays it, so the host's player has media info for that source.
 * runStartedServices plays the system's part by starting BackgroundAudioService for each recorded
 * startService, and must run before the notification is read.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import static com.albevio.dexter.android.walsworth.start.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.content.FixedLayoutArticle;
import com.albevio.dexter.android.walsworth.content.IPlayableContent;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.start.ExampleServerTest;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The video and the audio overlay of the example fixed-layout article (page 1), opened from the
 * start and tapped. The media files are placeholders: the host's media player is told their length.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaOverlayJobsTest extends ExampleServerTest {

	/**
	 * Runs after every test in this class, once the test has opened the article.
	 */
	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	/** The host's media players, in the order the app creates them. */
	private final List<ShadowMediaPlayer> _players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * Installed before the test opens the article, so players made while opening are recorded too;
	 * _players keeps creation order, which playerIs relies on when it takes the last one.
	 */
	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				_players.add(shadow);
			}
		});
	}

	@Test
	public void videoPlaysInPlacePausesFromItsControlsAndGoesFullScreen() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		VideoOverlayView overlay = first(open.article, VideoOverlayView.class);
		Uri movie = overlay.getData().uri;
		// Registered before the first tap, since the tap is what has the app make a player for
		// this uri.
		lasts(movie, 10000);
		CustomVideoView video = (CustomVideoView) overlay.findViewById(R.id.videoView);
		View controls = overlay.findViewById(R.id.videoControls);

		open.tap(overlay);
		// The first tap starts playback in place; playerIs waits up to 5 s for the newest player
		// to reach STARTED.
		assertTrue(AppHost.viewTree(open.activity), playerIs(State.STARTED) && video.isShown());

		// playInContext with showControls: a tap on the playing video shows its controls
		open.tap(overlay);
		assertTrue(controls.isShown());
		open.tap(controls.findViewById(R.id.buttonTogglePlay));
		assertTrue(playerIs(State.PAUSED));
		open.tap(controls.findViewById(R.id.buttonTogglePlay));
		assertTrue(playerIs(State.STARTED));

		// Under the host the started activity is only recorded, so the test takes that intent and
		// builds FullscreenVideoActivity from it itself, through create, start and resume.
		open.tap(controls.findViewById(R.id.buttonFullscreen));
		Intent fullScreen = shadowOf(open.activity).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), fullScreen.getComponent().getClassName());
		FullscreenVideoActivity activity = Robolectric.buildActivity(FullscreenVideoActivity.class, fullScreen).setup().get();
		final CustomVideoView fullVideo = (CustomVideoView) activity.findViewById(R.id.videoView);
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fullVideo.isPlaying();
			}
		}, 5000));
		View content = activity.findViewById(android.R.id.content);
		// Full screen here means the video spans the width of the activity's content view.
		assertTrue(AppHost.viewTree(activity), fullVideo.isShown() && fullVideo.getWidth() == content.getWidth());
		assertEquals(movie, fullVideo.getDataUri());
		// playerIs reads only the newest player, so this checks whichever player was made last,
		// after the hand-off to full screen.
		assertTrue(playerIs(State.STARTED));
	}

	@Test
	public void focusedMediaRegainedAfterFullScreenIsReleasedWhenItsFragmentStops() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		CollectionFragment fragment = ((CollectionActivity) open.activity).getFocusCollectionFragment();
		MediaPlaybackManager media = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
		final List<String> calls = new ArrayList<String>();
		IPlayableContent video = new IPlayableContent() {
			@Override
			public IPlayable getPlayDelegate() {
				return new IPlayable() {
					public boolean play() { calls.add("play"); return true; }
					public boolean pause() { calls.add("pause"); return true; }
					public boolean reset() { calls.add("reset"); return true; }
					public void release() { calls.add("release"); }
					public PlayState getPlayState() { return PlayState.PLAYING; }
					public boolean changeVolume(float volume) { return true; }
					public float getVolume() { return 1; }
					public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) { }
				};
			}
		};
		// As a video does: focus while it plays in place, none while full screen, focus again back in place.
		media.setFocusContent(video, fragment);
		media.setFocusContent(null, null);
		media.setFocusContent(video, fragment);
		// Cleared so that only the calls made by onStop are compared.
		calls.clear();

		fragment.onStop();
		// Stopping the fragment must pause the content that regained focus and then release it, in
		// that order.
		assertEquals(Arrays.asList("pause", "release"), calls);
	}

	@Test
	public void audioPlaysOnATapWithItsBackgroundAudioNotification() throws Exception {
		FixedLayoutArticle open = FixedLayoutArticle.open();
		AudioOverlayView overlay = first(open.article, AudioOverlayView.class);
		// background="true" in the example: the sound goes on behind other screens, with a notification
		assertTrue(((AudioOverlay) overlay.getData()).continuePlayingInBackground);
		lasts(((AudioOverlay) overlay.getData()).uri, 10000);

		open.tap(overlay);
		assertTrue(playerIs(State.STARTED));
		runStartedServices();
		NotificationManager notifications = (NotificationManager) open.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The services are started just above, so whatever they post is in place when the manager
		// is read.
		Notification notification = shadowOf(notifications).getNotification(11);
		assertNotNull(notification);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Application app = RuntimeEnvironment.getApplication();
		// contentView is a RemoteViews; applying it inflates a real view so the title text can be
		// read.
		View shown = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("A fixed-layout article", ((TextView) shown.findViewById(R.id.audio_notification_article_title)).getText().toString());

		// A second tap on the same overlay pauses the same player rather than making a new one.
		open.tap(overlay);
		assertTrue(playerIs(State.PAUSED));
	}

	/** The host's part: the media file at that uri is ms long. */
	private static void lasts(Uri uri, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/** Whether the last media player the app made comes to that state. */
	private boolean playerIs(final State state) throws Exception {
		return AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// An empty list gives false, so the poll keeps waiting until the app has made a
				// player or 5 s pass.
				return !_players.isEmpty() && _players.get(_players.size() - 1).getState() == state;
			}
		}, 5000);
	}

	/** The host's part: the system starts the background audio service for each startService. */
	private static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<BackgroundAudioService> service = null;
		int startId = 0;
		// Drains every startService the app recorded; each one must target BackgroundAudioService.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			assertEquals(BackgroundAudioService.class.getName(), intent.getComponent().getClassName());
			// One controller is built from the first intent and reused, so repeated starts reach
			// one service instance with start ids 1, 2, and so on: two startService calls give one
			// create, then startCommand(0, 1) and startCommand(0, 2).
			if (service == null) {
				service = Robolectric.buildService(BackgroundAudioService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Idles 100 ms so work the service posted from onStartCommand runs before the caller
		// checks.
		AppHost.idle(100);
	}
}
