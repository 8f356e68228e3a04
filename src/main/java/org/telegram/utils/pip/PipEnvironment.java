package org.telegram.utils.pip;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;

/**
 * System capabilities around Picture-in-Picture.
 */
public final class PipEnvironment {
	private PipEnvironment() {}

	/**
	 * Whether the user granted the "Display over other apps" permission.
	 */
	public static boolean canDrawOverlays(Context context) {
		return Settings.canDrawOverlays(context);
	}

	/**
	 * Whether the system picture-in-picture mode is available: the device
	 * supports it and the "Picture in picture" app permission is allowed.
	 */
	public static boolean canUseSystemPip(Context context) {
		// The PiP APIs and the PiP app-op only exist from API 26 (O).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			return false;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
		// MODE_DEFAULT or MODE_IGNORED means unavailable.
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	private static AppOpsManager.OnOpChangedListener opListener;

	/**
	 * Watches the permissions that control pip availability ("Display over
	 * other apps" and "PIP") for this package - {@code onChanged} runs on the
	 * UI thread when either changes. Only the first call starts watching.
	 */
	public static void startWatching(Context context, Runnable onChanged) {
		// The listener is static, so the first onChanged is kept for the process and later ones
		// are ignored.
		if (opListener != null) {
			// Already started watching.
			return;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		String packageName = context.getPackageName();
		opListener = (op, changedPackage) -> {
			// The callback may arrive off the UI thread and may report other packages. Only
			// changes for this package are forwarded, and they are posted to the UI thread.
			if (packageName.equals(changedPackage)) {
				AndroidUtilities.runOnUIThread(onChanged);
			}
		};
		// On failure the listener stays set, so later calls do not retry.
		try {
			appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName, opListener);
			// OPSTR_PICTURE_IN_PICTURE exists only from API 26.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appOps.startWatchingMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, packageName, opListener);
			}
		} catch (Exception e) {
			FileLog.e(e);
		}
	}

	/**
	 * Whether {@link android.app.PictureInPictureParams.Builder#setAutoEnterEnabled(boolean)}
	 * is available.
	 */
	public static boolean useAutoEnter() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}
}
