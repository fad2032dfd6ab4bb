/*
 * Application entry point. The annotation sets ACRA to send crash reports as JSON by PUT, show a
 * toast, and read its settings from the private "global_preferences" file. There ACRA finds the
 * acra.enable switch that SDMService.updateAcraState writes. onCreate starts ACRA first, handles a
 * one-time debug-run flag, and then creates the shared SdmContext.
 */
package eu.lorvebex.sdm;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import info.i07bd.i12e4d.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender.Method;
import org.acra.sender.HttpSender.Type;
import eu.lorvebex.sdm.tools.Logger;

@ReportsCrashes(sharedPreferencesName = "global_preferences", additionalSharedPreferences = "global_preferences", customReportContent = {ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME,
		ReportField.FILE_PATH, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.BUILD,
		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.BUILD_CONFIG, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
		ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField
		.USER_COMMENT, ReportField.USER_EMAIL, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.LOGCAT, ReportField
		.INSTALLATION_ID,
		ReportField.ENVIRONMENT, ReportField.SHARED_PREFERENCES}, resToastText = R.string.dont_worry,
		 sharedPreferencesMode = Context.MODE_PRIVATE, httpMethod = Method.PUT, reportType = Type.JSON, formUri = "http://reports.example/", mailTo = "", formUriBasicAuthLogin = "ACRA_LOGIN_PLACEHOLDER", formUriBasicAuthPassword = "ACRA_PASSWORD_PLACEHOLDER", mode = ReportingInteractionMode.TOAST)
public class SDMaid extends Application {

	@Override
	public void onCreate() {
		// Runs first so that a crash in the rest of startup is still reported.
		ACRA.init(this);
		if (this.getSharedPreferences("global_preferences", MODE_PRIVATE).getBoolean("debug.debugrun", false)) {
			// The flag is cleared synchronously before acting on it, so only this one launch runs
			// in debug mode.
			this.getSharedPreferences("global_preferences", MODE_PRIVATE).edit().putBoolean("debug.debugrun", false).commit();
			// The level is raised only if the logger is not already enabled, so an existing level
			// is kept.
			if(!Logger.isEnabled())
				Logger.setLevel(Log.VERBOSE);
			Logger.reset();
		}
		super.onCreate();
		// Creates the shared context early, so services and activities find it ready.
		SdmContext.getInstance(this.getApplicationContext());
		Logger.info("SDM:SDMaid", "SDMContext is ready (✿◠‿◠)");
	}
}
