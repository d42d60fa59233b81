package com.albevio.dexter.android.walsworth.start;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, run by {@link Start}: launches the app as the launcher intent (or the target in
 * -Dstart.target) would, prints the screen's view tree (and a showing dialog's) and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void show() throws Exception {
		String target = System.getProperty("start.target", "");
		long timeout = Long.getLong("start.timeout", 60000L);
		Activity activity = AppHost.start(AppHost.activityFor(target), AppHost.intentFor(target), timeout).get();
		Map<WebView, String> finished = new IdentityHashMap<WebView, String>();
		do {
			AppHost.frames(activity, 1000);
			AppHost.settle(activity, timeout);
		} while (finishPages(activity, finished));
		System.out.println("== " + activity.getClass().getName());
		System.out.print(AppHost.viewTree(activity));
		Dialog dialog = AppHost.shownDialog();
		if (dialog != null) {
			System.out.println("== " + dialog.getClass().getName());
			System.out.print(AppHost.viewTree(dialog.getWindow().getDecorView()));
		}
		File png = new File("target/start.png");
		AppHost.screenshot(activity, png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	/** What a device's WebView does: reports each page it was given as started and finished, once. */
	private static boolean finishPages(Activity activity, Map<WebView, String> finished) {
		boolean any = false;
		for (WebView web : AppHost.all(activity.getWindow().getDecorView(), WebView.class)) {
			String url = shadowOf(web).getLastLoadedUrl();
			WebViewClient client = web.getWebViewClient();
			if (url != null && client != null && !url.equals(finished.put(web, url))) {
				client.onPageStarted(web, url, null);
				client.onPageFinished(web, url);
				any = true;
			}
		}
		return any;
	}
}
