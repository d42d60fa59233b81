package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Writes the code coverage data of an instrumented (JaCoCo) build to coverage.ec in the app's
 * external files folder, beside the performance logs. The agent is reached by reflection, since
 * only an instrumented build carries it; other builds log that there is nothing to write.
 */
public class GenerateCoverageReport {

	public static final String COVERAGE_FILE_NAME = "coverage.ec";

	private static final String JACOCO_AGENT_CLASS = "org.jacoco.agent.rt.RT";

	public static void write() {
		Context context = MainApplication.getAppContext();
		File folder = context.getExternalFilesDir(null);
		if (folder == null) {
			folder = context.getFilesDir();
		}
		File file = new File(folder, COVERAGE_FILE_NAME);

		try {
			Object agent = Class.forName(JACOCO_AGENT_CLASS).getMethod("getAgent").invoke(null);
			Method getExecutionData = agent.getClass().getMethod("getExecutionData", boolean.class);
			byte[] data = (byte[]) getExecutionData.invoke(agent, false);

			FileOutputStream out = new FileOutputStream(file, false);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			DpsLog.i(DpsLogCategory.TEST, "Code coverage data written to %s", file.getAbsolutePath());
		} catch (ClassNotFoundException e) {
			DpsLog.w(DpsLogCategory.TEST, "No code coverage data: this build is not instrumented");
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.TEST, e, "Failed to write code coverage data to %s", file.getAbsolutePath());
		} catch (ReflectiveOperationException e) {
			DpsLog.e(DpsLogCategory.TEST, e, "Failed to read code coverage data");
		}
	}
}
