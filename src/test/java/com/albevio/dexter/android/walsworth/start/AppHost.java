package com.albevio.dexter.android.walsworth.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: starts an activity as the launcher (or a navto://
 * intent) would, idles the main looper while the app's background work runs until the screen
 * settles, then prints the view tree and saves a screenshot.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Builds the launch intent: MAIN/LAUNCHER, a navto:// URI, or an activity class name. */
	public static Intent intentFor(String target) throws ClassNotFoundException {
		if (target == null || target.isEmpty()) {
			return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		if (target.contains("://")) {
			return new Intent("dps.action.NAVTO", Uri.parse(target));
		}
		return new Intent(Intent.ACTION_MAIN);
	}

	/** The activity class a target starts: CollectionActivity unless a class name is given. */
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityFor(String target) throws ClassNotFoundException {
		if (target == null || target.isEmpty() || target.contains("://")) {
			return CollectionActivity.class;
		}
		return (Class<? extends Activity>) Class.forName(target);
	}

	/** Starts the activity and idles until its view tree has not changed for settleMillis. */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, long timeoutMillis)
			throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle(controller.get(), timeoutMillis);
		return controller;
	}

	/** Idles the main looper while background threads work, until the screen stops changing. */
	public static void settle(Activity activity, long timeoutMillis) throws InterruptedException {
		long settleMillis = 2000;
		long deadline = System.currentTimeMillis() + timeoutMillis;
		String last = null;
		long stableSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			String tree = viewTree(activity);
			if (!tree.equals(last)) {
				last = tree;
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince >= settleMillis) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** Idles the main looper until the condition holds or the time runs out; returns the condition. */
	public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis)
			throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The visible view tree of the activity: class, id and text, one view a line. */
	public static String viewTree(Activity activity) {
		return viewTree(activity.getWindow().getDecorView());
	}

	/** The visible view tree under that view: class, id and text, one view a line. */
	public static String viewTree(View root) {
		StringBuilder out = new StringBuilder();
		append(out, root, 0);
		return out.toString();
	}

	private static void append(StringBuilder out, View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		for (int i = 0; i < depth; i++) {
			out.append("  ");
		}
		out.append(view.getClass().getName());
		if (view.getId() != View.NO_ID) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				out.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				append(out, group.getChildAt(i), depth + 1);
			}
		}
	}

	/**
	 * Ends the app's "process" between tests: the sandbox keeps the app's statics, so OrmLite's open
	 * helper, the models' DAOs and the app's static state would carry one test's database into the
	 * next. Call it in @BeforeClass (after other classes) and @After.
	 */
	public static void endProcess() throws Exception {
		com.j256.ormlite.android.apptools.OpenHelperManager.releaseHelper();
		com.j256.ormlite.dao.DaoManager.clearCache();
		java.lang.reflect.Field count = Class.forName("com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper")
				.getDeclaredField("_instanceCount");
		count.setAccessible(true);
		((java.util.concurrent.atomic.AtomicInteger) count.get(null)).set(0);
		setStatic("MainApplication", "_publication", null);
		setStatic("MainApplication", "_isFirstActivityLaunch", true);
		setStatic("collectionview.CollectionActivity", "_navToUri", null);
		for (String name : new String[] {"model.Article", "model.Banner", "model.CardTemplate", "model.Collection",
				"model.DynamicBanner", "model.FilteredCollectionData", "model.Layout", "model.PagedChunk",
				"model.Publication", "model.SharedResource", "model.preflight.MasterAccount",
				"model.joins.ArticleSharedResource", "model.joins.CollectionElement", "model.joins.DynamicBannerSharedResource",
				"model.joins.LayoutCardTemplate", "model.joins.UnversionedReference", "entitlement.Entitlement"}) {
			for (java.lang.reflect.Field field : Class.forName("com.albevio.dexter.android.walsworth." + name).getDeclaredFields()) {
				int m = field.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
						&& com.j256.ormlite.dao.Dao.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	private static void setStatic(String type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = Class.forName("com.albevio.dexter.android.walsworth." + type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The first visible view of that type in the tree. */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of that type in the tree, shown or not. */
	public static <T> T first(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Every view of that type in the tree, shown or not. */
	public static <T> List<T> all(View view, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The visible browse card that shows that text. */
	public static View card(View view, String text) {
		if (view instanceof CardView && view.getVisibility() == View.VISIBLE && hasText(view, text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = card(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Idles until the activity shows the browse card with that text, and returns it. */
	public static View waitForCard(final Activity activity, final String text) throws Exception {
		assertTrue(viewTree(activity), idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return card(activity.getWindow().getDecorView(), text) != null;
			}
		}, 30000));
		return card(activity.getWindow().getDecorView(), text);
	}

	public static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Lets the main looper's clock run. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets the clock run for that long, drawing the window every frame as a screen would (the
	 * host draws nothing by itself), so that view animations and transitions run to their end.
	 */
	public static void frames(Activity activity, long millis) throws Exception {
		View root = activity.getWindow().getDecorView();
		Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
		attachInfoField.setAccessible(true);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < millis; t += 16) {
			idle(16);
			Object attachInfo = attachInfoField.get(root);
			if (attachInfo != null) {
				Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
				drawingTime.setAccessible(true);
				drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
				root.draw(new Canvas(bitmap));
			}
		}
	}

	/** The dialog that is showing, or null. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Draws the activity's window, and a showing dialog's over it dimmed as a screen would, into a PNG. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
