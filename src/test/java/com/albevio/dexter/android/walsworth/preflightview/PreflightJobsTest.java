/*
 * Runs the preflight build with a shadow on Resources that makes R.bool.isPreflight read true,
 * against a content server started once for the class over a temporary copy of the example
 * content. The first case goes from the launcher prompt through sign-in, the project drawer, a
 * project's collection and the profile to a confirmed sign-out. Each next screen is reached
 * through follow, which takes the intent the previous activity started and starts it through
 * AppHost. The second case moves accounts/permissions.json aside, signs in and expects the
 * drawer's error text with no project rows, then restores the file. Views are found by id and
 * counted by type with two recursive helpers.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.start.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The preview build from its start: sign-in, the projects from the accounts service, a project's
 * collection, the profile and sign-out; and the error view when there are no accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreflightJobsTest.PreflightBuild.class)
public class PreflightJobsTest {

	/**
	 * The preview build: the app's own read of R.bool.isPreflight answers true, as the pom's
	 * preflight profile (res overlay src/preflight/res) makes it; every other value is read as is.
	 */
	@Implements(Resources.class)
	public static class PreflightBuild extends ShadowResources {
		/**
		 * The real Resources object, needed to reach the unshadowed getBoolean.
		 */
		@RealObject Resources _resources;

		@Implementation
		protected boolean getBoolean(int id) {
			return id == R.bool.isPreflight || reflector(ResourcesReflector.class, _resources).getBoolean(id);
		}

		@ForType(Resources.class)
		interface ResourcesReflector {
			@Direct
			boolean getBoolean(int id);
		}
	}

	/**
	 * Shared by both cases: started in startServer and stopped in stopServer.
	 */
	private static ContentServer _server;
	/**
	 * The root of the temporary copy; noAccountsShowsTheErrorView edits it, never the original
	 * content directory.
	 */
	private static Path _content;

	@BeforeClass
	public static void startServer() throws Exception {
		// a copy of the example content, so one case can take the accounts away
		_content = Files.createTempDirectory("preflight-content");
		Path source = Paths.get(ContentServer.DEFAULT_CONTENT_DIR);
		// Files.walk lists each directory before its entries, so each directory is copied, as an
		// empty one, before any file goes into it; the try closes the stream.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, _content.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The port comes from ContentServer.SETTINGS_FILE, and the server serves the copy rather
		// than DEFAULT_CONTENT_DIR.
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)), _content.toFile());
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	@Test
	public void signsInListsPermittedProjectsOpensOneShowsProfileAndSignsOut() throws Exception {
		// No project chosen yet: the launcher says so and its OK leads to sign-in.
		ActivityController<CollectionActivity> launcher = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100);
		// Idling the main looper lets the launcher show its prompt before the latest dialog is
		// read.
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityController<PreflightLoginActivity> login = follow(launcher, PreflightLoginActivity.class);

		login.get().findViewById(R.id.button_sign_in).performClick();
		ActivityController<PreflightDrawerActivity> drawerController = follow(login, PreflightDrawerActivity.class);
		final Activity drawer = drawerController.get();
		// Waits until project_logo has a drawable whose class is in the com.bumptech.glide
		// package, so the projects have loaded and the logo went through Glide.
		assertTrue(AppHost.viewTree(drawer), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView logo = (ImageView) find(drawer.getWindow().getDecorView(), R.id.project_logo);
				return logo != null && logo.getDrawable() != null
						&& logo.getDrawable().getClass().getName().startsWith("com.bumptech.glide");
			}
		}, 30000));
		String projects = AppHost.viewTree(drawer);
		assertTrue(projects, projects.contains("#account_name \"Example account\""));
		assertTrue(projects, projects.contains("#project_name \"Example Publication\""));
		// The viewer-only project must stay out of the list, so only permitted projects appear.
		assertFalse(projects, projects.contains("Viewer-only Publication"));

		((View) find(drawer.getWindow().getDecorView(), R.id.project_name).getParent()).performClick();
		final Activity collection = follow(drawerController, CollectionActivity.class).get();
		assertTrue(AppHost.viewTree(collection), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// At least five visible CardViews and the HTML article's title must be present.
				return count(collection.getWindow().getDecorView(), CardView.class) >= 5
						&& AppHost.viewTree(collection).contains("An HTML article");
			}
		}, 30000));

		// the drawer's profile row opens the profile, whose sign-out (confirmed) signs out and closes it
		((View) find(drawer.getWindow().getDecorView(), R.id.drawer_profile_name).getParent()).performClick();
		// The profile is started from the drawer, which stays open.
		Activity profile = follow(drawerController, PreflightProfileActivity.class).get();
		assertTrue(AppHost.viewTree(profile), AppHost.viewTree(profile).contains("#profile_name_text_view \"Preflight User\""));
		profile.findViewById(R.id.sign_out).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed sign-out run, after which the profile is finishing and the
		// shared auth manager reports no session.
		ShadowLooper.idleMainLooper();
		assertTrue(profile.isFinishing());
		assertFalse(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());
	}

	@Test
	public void noAccountsShowsTheErrorView() throws Exception {
		Path accounts = _content.resolve("accounts/permissions.json");
		Path away = _content.resolve("accounts/permissions.json.away");
		// The file is moved rather than deleted, so the finally block can put it back.
		Files.move(accounts, away);
		try {
			// Starts the login screen directly, without going through the launcher prompt.
			ActivityController<PreflightLoginActivity> login = AppHost.start(PreflightLoginActivity.class, new Intent(), 100);
			login.get().findViewById(R.id.button_sign_in).performClick();
			final Activity drawer = follow(login, PreflightDrawerActivity.class).get();
			final String error = drawer.getString(R.string.preflight_error_no_accounts);
			assertTrue(AppHost.viewTree(drawer), AppHost.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return AppHost.viewTree(drawer).contains("#error_description \"" + error + "\"");
				}
			}, 30000));
			// No project rows may be shown alongside the error.
			assertFalse(AppHost.viewTree(drawer).contains("#project_name"));
		} finally {
			// The file is restored even when an assertion fails, since _content is shared with the
			// other case.
			Files.move(away, accounts);
		}
	}

	/** Starts the activity that the given one started, as the system would, and ends it if it finished. */
	private static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> expected)
			throws Exception {
		// Idling first makes sure any queued startActivity call has been made.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		// Fails the test when the activity started is not the expected one.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		ActivityController<T> controller = AppHost.start(expected, next, 100);
		// An activity that finished is driven through pause, stop and destroy as the system would;
		// one still open, like the drawer, is left running.
		if (from.get().isFinishing()) {
			from.pause().stop().destroy();
		}
		return controller;
	}

	/**
	 * Depth-first search for the first view with the given id; returns null when none matches.
	 */
	private static View find(View view, int id) {
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A view counts if it is of the type and itself VISIBLE; ancestors are not checked, so a
	 * visible card inside a GONE container still counts.
	 */
	private static int count(View view, Class<?> type) {
		int n = type.isInstance(view) && view.getVisibility() == View.VISIBLE ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += count(((ViewGroup) view).getChildAt(i), type);
			}
		}
		return n;
	}
}
