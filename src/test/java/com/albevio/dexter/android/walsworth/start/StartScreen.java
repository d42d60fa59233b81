package com.albevio.dexter.android.walsworth.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start, run by {@link Start}: launches the app as the launcher intent (or the target in
 * -Dstart.target) would, prints the screen's view tree and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void show() throws Exception {
		String target = System.getProperty("start.target", "");
		Activity activity = AppHost.start(AppHost.activityFor(target), AppHost.intentFor(target),
				Long.getLong("start.timeout", 60000L)).get();
		System.out.println("== " + activity.getClass().getName());
		System.out.print(AppHost.viewTree(activity));
		File png = new File("target/start.png");
		AppHost.screenshot(activity, png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}
}
