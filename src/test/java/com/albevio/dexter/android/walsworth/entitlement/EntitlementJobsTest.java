/*
 * Robolectric tests that drive the app from its home collection through the paywall, a refused
 * purchase, metering, native and web sign-in and sign-out, against one local content server for
 * the whole class. The server serves a temporary copy of the example content, and tests change
 * behaviour by rewriting files in that copy. The copy is shared across tests, so a test that needs
 * a setting such as webSignIn.enabled sets it at its own start. Each test reaches the screen it
 * needs by tapping views found by type and text, idling the main looper until a condition holds.
 * The web sign-in form is posted directly over HTTP, and the resulting redirect is handed to the
 * web view's client.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.paywall.OfferItemView;
import com.albevio.dexter.android.walsworth.collectionview.view.ArticleView;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallView;
import com.albevio.dexter.android.walsworth.start.AppHost;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import android.net.Uri;
import android.preference.PreferenceManager;

import contentserver.ContentServer;

/**
 * The entitlement jobs from the app's start, against the content server on a copy of the example
 * content: the copy's entitlement settings are changed by each test (the server reads them on
 * every request). The server grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementJobsTest {

	/**
	 * Started once in startServer and stopped in stopServer; submitWebSignIn and the web sign-in
	 * test build their URLs from its base URL.
	 */
	private static ContentServer _server;
	/**
	 * Temporary directory holding the content copy: the server reads from it, and
	 * setEntitlementData, editArticle and restoreArticle write into it.
	 */
	private static File _content;

	/**
	 * Runs before any test of the class: ends any app process left by earlier classes, copies the
	 * default content tree into a new temporary directory, then starts the server on that copy at
	 * the port read from the settings file.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// endProcess is an instance method, so a throwaway instance is made just to call it from
		// this static hook.
		new EntitlementJobsTest().endProcess();
		_content = Files.createTempDirectory("entitlement-content").toFile();
		final Path from = new File(ContentServer.DEFAULT_CONTENT_DIR).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// The cast turns the stream into an Iterable so the loop body may throw IOException,
			// which a forEach lambda could not; Files.walk visits a directory before its entries,
			// so each directory exists before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The root relativizes to an empty path and resolves to _content itself, which
				// createDirectories accepts although it already exists; for example
				// from/entitlement/service.properties maps to
				// _content/entitlement/service.properties.
				Path to = _content.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		_server = ContentServer.start(ContentServer.portFromSettings(new File(ContentServer.SETTINGS_FILE)), _content);
	}

	/**
	 * Stops the server first, then deletes the copy; reverse path order puts every entry before
	 * its parent directory, so each directory is already empty when it is deleted.
	 */
	@AfterClass
	public static void stopServer() throws IOException {
		_server.stop();
		try (Stream<Path> files = Files.walk(_content.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Ends the app's "process" after each test (and before the first, after other classes): the
	 * sandbox keeps the app's statics, so OrmLite's open helper, the one-helper count and the
	 * models' DAOs would carry one test's database into the next.
	 */
	@After
	public void endProcess() throws Exception {
		AppHost.endProcess();
	}

	/** Sets one key of the copy's entitlement/NAME.properties. */
	private static void setEntitlementData(String name, String key, String value) throws IOException {
		// The whole file is read, one key changed and the whole file written back, so other keys
		// survive; the file must already exist or newInputStream throws. Because the server reads
		// these files per request, the next request sees the change.
		File file = new File(_content, "entitlement/" + name + ".properties");
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			p.load(in);
		}
		p.setProperty(key, value);
		// Properties.store writes the keys in no fixed order and adds a timestamp comment, so the
		// file's layout changes even when only one value does.
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
	}

	// Paywall and purchase -------------------------------------------------------------------------

	@Test
	public void protectedArticleShowsThePaywallWithItsOffersAndFreeArticlesOpenWithout() throws Exception {
		// startAtHome returns only once authentication is set up, so the paywall can already
		// decide whether to offer sign-in.
		final CollectionActivity activity = startAtHome();
		final View root = activity.getWindow().getDecorView();

		// waitFor accepts a PaywallView with the offer text anywhere among its descendants, not
		// only in its own text.
		tapCard(activity, "A protected article");
		waitFor(activity, PaywallView.class, "Buy this article");
		// A null text makes find return the first visible PaywallView of any content.
		View paywall = find(root, PaywallView.class, null);
		// The offer from the server's data, at the store's price.
		assertNotNull(AppHost.viewTree(activity), find(paywall, OfferItemView.class, "$0.99"));
		// Signed out in a project with sign in: the paywall offers it.
		assertNotNull(AppHost.viewTree(activity), paywall.findViewById(R.id.paywall_sign_in));
		// Checks visibility too, since findViewById also finds hidden views.
		assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_sign_in).getVisibility());

		// Returns to home before tapping the free article; settle gives the app time with a budget
		// of 10000.
		activity.onBackPressed();
		AppHost.settle(activity, 10000);
		tapCard(activity, "An HTML article");
		waitFor(activity, ArticleView.class, "An HTML article");
		AppHost.settle(activity, 10000);
		// With a null text, any visible PaywallView at all would fail this assertion.
		assertNull(AppHost.viewTree(activity), find(root, PaywallView.class, null));
	}

	@Test
	public void buyingAnOfferIsRefusedByTheStoreAndTheArticleStaysLocked() throws Exception {
		final CollectionActivity activity = startAtHome();
		final View root = activity.getWindow().getDecorView();
		tapCard(activity, "A protected article");
		// Waits for the offer row itself, the view that is clicked next.
		waitFor(activity, OfferItemView.class, "Buy this article");

		find(root, OfferItemView.class, "Buy this article").performClick();
		final String refusal = activity.getString(R.string.alert_billing_unavailable);
		// Polls the latest dialog until its message equals the billing-unavailable string; the
		// null checks cover "no dialog yet" and a dialog without a standard message view.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.app.Dialog dialog = ShadowDialog.getLatestDialog();
				TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
				return message != null && refusal.equals(message.getText().toString());
			}
		}, 20000));
		AppHost.settle(activity, 5000);
		// The paywall is still shown after the refusal.
		assertNotNull(AppHost.viewTree(activity), find(root, PaywallView.class, "Buy this article"));
		EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// The service still holds an entitlement for the product id, which must exist yet grant
		// nothing.
		Entitlement entitlement = service.getExistingEntitlement(java.util.Arrays.asList("com.example.protected"));
		assertNotNull(entitlement);
		assertFalse(entitlement.isEntitlement());
	}

	@Test
	public void meteredArticleMeetsThePaywallWhenNoPreviewIsLeft() throws Exception {
		// The server's data: metering on (it leaves no preview), the protected article metered.
		setEntitlementData("service", "metering.enabled", "true");
		// editArticle asserts the original text is present, so a changed article file fails here
		// rather than silently leaving the article protected.
		editArticle("protected-article", "\"accessState\": \"protected\"", "\"accessState\": \"metered\"");
		// The finally block restores metering and the article even when an assertion fails, so
		// later tests see the original data.
		try {
			final CollectionActivity activity = startAtHome();
			// Confirms the app read metering from the server before the tap, so reaching the
			// paywall is attributable to metering.
			assertTrue(MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).isMeteringEnabled());
			tapCard(activity, "A protected article");
			waitFor(activity, PaywallView.class, "Buy this article");
		} finally {
			setEntitlementData("service", "metering.enabled", "false");
			restoreArticle("protected-article");
		}
	}

	/** Replaces text in the copy's article entity. */
	private static void editArticle(String name, String from, String to) throws IOException {
		// Reads the entity as UTF-8, asserts it contains the text (printing the JSON on failure)
		// and replaces every occurrence, not just the first.
		File file = new File(_content, "example/article/" + name + ".json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(json, json.contains(from));
		Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static void restoreArticle(String name) throws IOException {
		// Copies the untouched file from the default content directory back over the edited copy.
		Files.copy(new File(ContentServer.DEFAULT_CONTENT_DIR, "example/article/" + name + ".json").toPath(),
				new File(_content, "example/article/" + name + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// Sign in and out ------------------------------------------------------------------------------

	@Test
	public void signInThroughTheNativeAndTheWebDialogIsRefused() throws Exception {
		// With web sign-in off at start, the drawer's sign-in item opens the native dialog.
		setEntitlementData("service", "webSignIn.enabled", "false");
		final CollectionActivity activity = startAtHome();
		final AuthenticationModel auth = authenticationModel(activity);

		// Native dialog, from the drawer's sign-in item.
		tapDrawerItem(activity, "Sign In");
		// The native dialog is found by its fragment tag; the later steps read its window's views.
		final DialogFragment dialog = fragment(activity, "AuthDialog");
		assertNotNull(AppHost.viewTree(activity), dialog);
		View window = dialog.getDialog().getWindow().getDecorView();
		final TextView error = window.findViewById(R.id.auth_error_text);
		EditText id = window.findViewById(R.id.auth_edit_id);
		EditText password = window.findViewById(R.id.auth_edit_password);
		View signIn = window.findViewById(R.id.auth_button_positive);

		// Empty fields: their own messages, and no sign in starts.
		signIn.performClick();
		idle();
		assertEquals("Please enter your user name.", error.getText().toString());
		assertNull(auth.getCurrentStateChangingOperation());
		// With only the user name filled, the password message follows.
		id.setText("nobody@example.com");
		signIn.performClick();
		idle();
		assertEquals("Please enter your password.", error.getText().toString());
		assertNull(auth.getCurrentStateChangingOperation());

		// Credentials the server doesn't know: the progress dialog, then the refusal.
		password.setText("wrong");
		signIn.performClick();
		// Executing pending transactions adds the progress dialog synchronously, so it can be
		// found before any idling lets the refusal arrive.
		activity.getFragmentManager().executePendingTransactions();
		assertNotNull(fragment(activity, "AuthProgressDialog"));
		// Idles until the error text is non-empty, meaning the server's answer reached the dialog.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return error.getText().length() > 0;
			}
		}, 20000));
		assertEquals("The user name or password is not correct.", error.getText().toString());
		// After the refusal the progress dialog is gone, the sign-in dialog stays open, and the
		// user is still signed out.
		assertNull(fragment(activity, "AuthProgressDialog"));
		assertTrue(dialog.isAdded());
		assertFalse(auth.isSignedIn());
		dialog.dismiss();
		idle();

		// Web-view dialog: the server's project info now names its sign-in page.
		setEntitlementData("service", "webSignIn.enabled", "true");
		// The project info is fetched again so the app sees the new setting; the fetch runs off
		// the main thread, as in the app.
		refreshProjectInfo();
		assertTrue(auth.isAuthenticationUsingWebView());
		tapDrawerItem(activity, "Sign In");
		DialogFragment web = fragment(activity, "WebViewAuthenticationFragment");
		assertNotNull(AppHost.viewTree(activity), web);
		WebView webView = web.getView().findViewById(R.id.authentication_view);
		// The shadow records the URL the web view was asked to load; the page must be the server's
		// sign-in path with a query.
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(_server.getBaseUrl() + "/entitlement/webSignIn?"));

		// What the page does: its form posts the credentials, and the server redirects to the
		// app's callback address with the refusal.
		String location = submitWebSignIn(page, "nobody@example.com", "wrong");
		assertTrue(location, location.startsWith("aemm://auth?errorCode=InvalidCredentials"));
		// Passing the redirect to the web view's client acts as if the view navigated there; the
		// client must close the web fragment and show the web error dialog.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		idle();
		assertFalse(web.isAdded());
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.authenticationWebError), message.getText().toString());
		assertFalse(auth.isSignedIn());
	}

	@Test
	public void signOutFromTheDrawer() throws Exception {
		// The sign-in test leaves webSignIn on in the shared copy, so this test sets it off
		// itself.
		setEntitlementData("service", "webSignIn.enabled", "false");
		// A signed-in state set by the test alone: the app's own stored token (the server knows none).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("EntitlementAuthToken", "test-only-token").commit();
		final CollectionActivity activity = startAtHome();
		final AuthenticationModel auth = authenticationModel(activity);
		final EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// The stored token alone makes the model report signed in.
		assertTrue(auth.isSignedIn());

		tapDrawerItem(activity, "Sign Out");
		// Sign-out completes asynchronously: first the model's state clears, then the service's
		// token is gone, and finally the drawer offers a clickable "Sign In" again.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !auth.isSignedIn();
			}
		}, 20000));
		assertNull(service.getAssociatedToken());
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(activity.findViewById(R.id.drawer_layout), "Sign In") != null;
			}
		}, 10000));
	}

	// Helpers --------------------------------------------------------------------------------------

	private static CollectionActivity startAtHome() throws Exception {
		// Starts the home activity through AppHost with no target, then idles until the
		// authentication model has its authentication, so every test begins from the same settled
		// state.
		final CollectionActivity activity = AppHost.start(CollectionActivity.class, AppHost.intentFor(null), 100).get();
		final AuthenticationModel auth = authenticationModel(activity);
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return auth.hasAuthentication();
			}
		}, 30000));
		return activity;
	}

	/** The activity's own (singleton) authentication model. */
	private static AuthenticationModel authenticationModel(CollectionActivity activity) throws Exception {
		// Reads the private field by reflection; renaming that field in CollectionActivity makes
		// this throw NoSuchFieldException.
		java.lang.reflect.Field field = CollectionActivity.class.getDeclaredField("_authenticationModel");
		field.setAccessible(true);
		return (AuthenticationModel) field.get(activity);
	}

	private static void refreshProjectInfo() throws Exception {
		final EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// Runs the blocking refresh through background so the main looper keeps turning while it
		// works.
		background(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				service.refreshProjectInfo();
				return null;
			}
		});
	}

	/** Runs blocking app code off the main thread, as the app does, idling the main looper meanwhile. */
	private static void background(Callable<Void> work) throws Exception {
		// Each call makes its own single-thread executor. idleUntil turns the main looper while
		// the work runs, so work that posts to the main thread can finish; its result is not
		// checked, and get then waits for the work and rethrows its failure wrapped in
		// ExecutionException.
		final java.util.concurrent.Future<Void> done = java.util.concurrent.Executors.newSingleThreadExecutor().submit(work);
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.isDone();
			}
		}, 20000);
		done.get();
	}

	private static void idle() {
		// Runs every task already due on the main looper, without advancing the clock.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static DialogFragment fragment(Activity activity, String tag) {
		// Returns null when no fragment has the tag; a non-dialog fragment under the tag throws
		// ClassCastException.
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static void openDrawer(Activity activity) throws Exception {
		final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Opening without animation lets a single idle leave the drawer fully open.
		drawer.openDrawer(Gravity.LEFT, false);
		idle();
	}

	/** Opens the drawer and taps its item with that text. */
	private static void tapDrawerItem(final Activity activity, final String text) throws Exception {
		openDrawer(activity);
		final View root = activity.findViewById(R.id.drawer_layout);
		// findText matches only exact, clickable text, so plain labels with the same words are not
		// tapped.
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(root, text) != null;
			}
		}, 10000));
		findText(root, text).performClick();
		idle();
	}

	/** Taps the home browse page's card that shows the text. */
	private static void tapCard(final Activity activity, final String text) throws Exception {
		// Waits for a visible card with the text, then clicks the first such card in tree order.
		final View root = activity.getWindow().getDecorView();
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(root, CardView.class, text) != null;
			}
		}, 30000));
		find(root, CardView.class, text).performClick();
		idle();
	}

	/** The first visible view of the type that shows the text somewhere inside (any, when null). */
	/** Idles until the activity shows a view of that type showing that text. */
	private static void waitFor(final Activity activity, final Class<?> type, final String text) throws Exception {
		// Searches the decor view again on each poll, so views added after the call are found.
		assertTrue(AppHost.viewTree(activity), AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(activity.getWindow().getDecorView(), type, text) != null;
			}
		}, 30000));
	}

	/**
	 * Depth-first, parent before children: an invisible or gone view prunes its whole subtree, and
	 * a matching parent is returned before any child is looked at. The text test through shows
	 * does not check visibility, so text in a hidden descendant still counts.
	 */
	static View find(View view, Class<?> type, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view) && (text == null || shows(view, text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Substring match: true when this view, or any descendant, is a TextView whose text contains
	 * the given text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike find, the match is exact on the whole text and needs a clickable view; invisible
	 * subtrees are skipped the same way.
	 */
	static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isClickable()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Loads the sign-in page as the web view would, posts its form, and returns where the server sends the view. */
	private static String submitWebSignIn(String pageUrl, String user, String password) throws IOException {
		// Fetches the page first, as the web view would, and asserts it carries a password field
		// before posting.
		HttpURLConnection get = (HttpURLConnection) new URL(pageUrl).openConnection();
		String html = new String(readAll(get.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("name=\"password\""));
		Uri page = Uri.parse(pageUrl);
		// Posts back the uuid and redirectUrl from the page URL's query together with the
		// credentials, each URL-encoded; a page URL without uuid makes encode throw a
		// NullPointerException.
		String form = "uuid=" + URLEncoder.encode(page.getQueryParameter("uuid"), "UTF-8")
				+ "&redirectUrl=" + URLEncoder.encode(page.getQueryParameter("redirectUrl"), "UTF-8")
				+ "&emailAddress=" + URLEncoder.encode(user, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8");
		HttpURLConnection post = (HttpURLConnection) new URL(_server.getBaseUrl() + "/entitlement/webSignIn").openConnection();
		// Redirect following is off so the 302 response and its Location header are read directly.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.setRequestMethod("POST");
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		return post.getHeaderField("Location");
	}

	/**
	 * Copies the stream in 8192-byte chunks until read reports end, and closes it through the try
	 * block whether or not reading fails.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		try (InputStream i = in) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = i.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
