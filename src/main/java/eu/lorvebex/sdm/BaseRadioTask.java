/*
 * Sends device and install details to a server and applies what the reply says. When BaseRadio
 * reports that a briefing is due, it sends a full Briefing and stores its JSON. Otherwise it sends
 * a short Hello at most once an hour, and that reply sets the crash-report permission, the
 * update-available preferences and any contingency message. runTask queues this task right behind
 * BaseInitTask on a pool cut to one thread, so it starts once that task has finished and restored
 * the pool size.
 */
package eu.lorvebex.sdm;

import android.content.SharedPreferences;
import android.os.Build;

import eu.lorvebex.sdm.baseradio.BaseRadio;
import eu.lorvebex.sdm.baseradio.Briefing;
import eu.lorvebex.sdm.baseradio.Hello;
import eu.lorvebex.sdm.tools.DeviceId;
import eu.lorvebex.sdm.tools.DeviceInfo;
import eu.lorvebex.sdm.tools.Logger;

import java.util.Locale;

import org.json.JSONException;

final class BaseRadioTask implements Runnable {

	final SDMService service;

	BaseRadioTask(SDMService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Logger.info("SDM:Service", "Running coms");
		BaseRadio baseRadio = new BaseRadio(service.getSDMContext());
		// Collect the device details for the briefing
		final String briefingId = DeviceId.get(baseRadio.sdmContext.context);
		final Briefing briefing;
		// Without a device id nothing is built or sent on either path, because the hello path asks
		// the same source for its id.
		if (briefingId == null) {
			briefing = null;
		} else {
			briefing = new Briefing("https://api.example:3000/api/v1/baseradio/enlist");
			briefing.id = briefingId;
			briefing.apiVersion = 1;
			briefing.installInfo = baseRadio.getInstallInfo();
			String installerPackageName = baseRadio.sdmContext.context.getPackageManager().getInstallerPackageName(baseRadio.sdmContext.context.getPackageName());
			briefing.installer = installerPackageName == null ? "unknown" : installerPackageName;
			briefing.versionCode = baseRadio.sdmContext.getVersion();
			briefing.versionName = baseRadio.sdmContext.getVersionName();
			briefing.sdkInt = Build.VERSION.SDK_INT;
			briefing.release = Build.VERSION.RELEASE;
			briefing.device = Build.DEVICE;
			briefing.model = Build.MODEL;
			briefing.cpuAbi = Build.CPU_ABI;
			briefing.fingerprint = Build.FINGERPRINT;
			briefing.deviceDescription = DeviceInfo.describe();
			briefing.rootInfo = baseRadio.sdmContext.getRootInfo();
			briefing.binaryInfo = baseRadio.sdmContext.getBinaryInfo(false);
			briefing.locale = Locale.getDefault().toString();
		}
		if (briefing != null) {
			// A briefing replaces the hello on this run, so the hourly hello timer and the update
			// fields are left untouched.
			if (baseRadio.needsBriefing(briefing)) {
				// Reset the update fetch flag
				service.getSDMContext().getPreferences().edit().putBoolean("server.opdetails.update", false).apply();

				Logger.info("SDM:Service", "Sending briefing");
				BaseRadio.send(briefing);
				// A null response means no usable reply: nothing is stored and the crash-report
				// state keeps its previous value.
				if (briefing.response != null) {
					try {
						baseRadio.sdmContext.getPreferences().edit().putString("last_briefing", briefing.toJson().toString()).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SDMService.updateAcraState(service, briefing.response.acraAllowed);
				}

			} else {
				long lastHello = baseRadio.sdmContext.getPreferences().getLong("baseradio.lasthello", 0);
				// The window is 1000*60*60 = 3,600,000 ms. With the default 0 the first check
				// always passes. A hello sent at T and a check at T+30 min gives 1,800,000, which
				// is not above the limit, so that check is skipped.
				boolean needHello = System.currentTimeMillis() - lastHello > (1000 * 60 * 60);
				if (needHello) {
					final String helloId = DeviceId.get(baseRadio.sdmContext.context);
					final Hello helloOnly;
					if (helloId == null) {
						helloOnly = null;
					} else {
						helloOnly = new Hello("https://api.example:3000/api/v1/baseradio/hello");
						helloOnly.id = helloId;
					}
					if (helloOnly != null) {
						Logger.info("SDM:Service", "hello");
						BaseRadio.send(helloOnly);
						if (helloOnly.response != null) {
							// The timestamp is stored only after a reply, so a failed hello is
							// tried again on the next run instead of waiting an hour.
							baseRadio.sdmContext.getPreferences().edit().putLong("baseradio.lasthello", System.currentTimeMillis()).commit();
							SDMService.updateAcraState(service, helloOnly.response.acraAllowed);

							// Either branch rewrites all three update keys, so stale location and
							// name values are dropped once the server stops reporting an update.
							if (helloOnly.response.updateAvailable) {
								// New update
								Logger.info("SDM:Service", "An update is available");
								SharedPreferences.Editor editor = service.getSDMContext().getPreferences().edit();
								editor.putBoolean("server.opdetails.update", true);
								editor.putString("server.opdetails.updatelocation", helloOnly.response.updateLocation);
								editor.putString("server.opdetails.updatename", helloOnly.response.updateName);
								editor.apply();
							} else {
								SharedPreferences.Editor editor = service.getSDMContext().getPreferences().edit();
								editor.putBoolean("server.opdetails.update", false);
								editor.remove("server.opdetails.updatelocation").apply();
								editor.remove("server.opdetails.updatename");
								editor.apply();
							}
							// The URL is stored only together with a message. A reply without a
							// message leaves earlier contingency values in place.
							if (helloOnly.response.contingencyMessage != null) {
								service.getSDMContext().getPreferences().edit().putString("contingency.message", helloOnly.response.contingencyMessage).apply();
								if (helloOnly.response.contingencyUrl != null) {
									service.getSDMContext().getPreferences().edit().putString("contingency.url", helloOnly.response.contingencyUrl).apply();
								}
							}
						}
					}
				}
			}
		}
	}
}
