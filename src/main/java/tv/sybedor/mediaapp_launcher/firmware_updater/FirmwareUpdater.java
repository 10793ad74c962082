/*
 * Checks a remote firmware update list, verifies its signature with a public key bundled as an
 * asset, and picks the entry that matches this device. It then applies the user-fraction and MAC
 * filters, downloads the firmware and hands it to a platform-specific BoxUpdater chosen by the
 * entry's method string. The check runs as a CheckUpdate task on the AsyncTask thread pool.
 * mState, guarded by synchronizing on this instance, lets only one check run at a time. Each
 * finished check stores its Result in mLastState and emits it to subscribers of getResult(). The
 * firmware info file at mFirmwareInfoFilePath is reread by the query methods and by prepare() to
 * clean up after an applied update.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareSignatureChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesInspector;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesParser;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUserFractionChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box213Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box313MAUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater.Box905W2Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.ShinyweUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.TTK213L20170605Updater;
import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareUpdater {

	public static final String COMPONENT = "FirmwareUpdater";

	/**
	 * mState holds STATE_CHECKING from the moment checkUpdate starts a task until that task's
	 * onPostExecute sets it back to STATE_IDLE.
	 */
	private static final int STATE_IDLE = 1;
	private static final int STATE_CHECKING = 2;

	/**
	 * These strings are matched against FirmwareInfo.method() in createBoxUpdater; an info file
	 * carrying any other value gets no updater.
	 */
	private static final String METHOD_BOX313MA = "box313ma";
	private static final String METHOD_BOX213 = "box213";
	private static final String METHOD_TTKBOX213L_20170605_HACK = "ttkbox213L-20170605-hack";
	private static final String METHOD_SHINYWE = "shinywe";
	private static final String METHOD_BOX905W2 = "box905w2";

	/**
	 * Asset name of the key that getPublicKey reads to verify the signature of the update list.
	 */
	private static final String PUBLIC_KEY = "n3_public.der";

	private final Context mContext;
	private String mName = "";
	private final Loader mLoader;
	private String mUpdateUrl = "";
	private String mFirmwareUpdatesUrl = "";
	private String mFirmwareSignatureUrl = "";
	public String mFirmwareInfoFilePath;
	/**
	 * -1 marks an unknown version, either from an unrecognised device or a build string that did
	 * not parse; deleteFirmwareFileAfterUpdating then skips the version comparison.
	 */
	private int mInstalledVersion = -1;
	/**
	 * Set by CheckUpdate on a background thread and stays null until a check reaches method
	 * selection; startUpdate does nothing while it is null.
	 */
	private BoxUpdater mBoxUpdater;
	private int mState = STATE_IDLE;
	/**
	 * Last progress value logged by OnBytesLoaded; it is never reset, so it carries over between
	 * checks.
	 */
	private float mPrevPrintedPercent = 0.0f;
	private MainActivity mActivity = null;
	private FirmwareUserFractionChecker mFirmwareUserFractionChecker;
	/**
	 * A BehaviorSubject replays the most recent result to each new subscriber as well as emitting
	 * later ones.
	 */
	private final BehaviorSubject<Result> resultSubj = BehaviorSubject.create();
	/**
	 * Result of the last finished check, NOT_READY until one completes; isReadyToUpdate reads it.
	 */
	private Result mLastState;
	private final MacFilterLoader mMacFilterLoader;

	public FirmwareUpdater(Context context,
	                       OkHttpClient httpClient,
	                       FirmwareUserFractionChecker firmwareUserFractionChecker) {

		mContext = context;
		mFirmwareUserFractionChecker = firmwareUserFractionChecker;
		mName = "FIRMWARE UPDATER";

		// Must be computed before prepare() at the end of the constructor, because the post-update
		// cleanup compares the stored version against it.
		mInstalledVersion = getInstalledFirmwareVersion();

		mUpdateUrl = "http://fw-updates.example/firmware";
		// The list URL gets ".sig" appended to form the signature URL, so both files sit side by
		// side under mUpdateUrl.
		mFirmwareUpdatesUrl = mUpdateUrl + "/firmware_updates_2.json";
		mFirmwareSignatureUrl = mFirmwareUpdatesUrl + ".sig";
		mFirmwareInfoFilePath = context.getFilesDir().getPath() + "/firmware_info.json";

		mLoader = new Loader(httpClient, "example:android_stb_launcher");
		mLoader.setFirmwareLoaderListener(
				(percent) -> ScreenLog.message(COMPONENT, String.format("progress: %d", percent))
		);
		// Both loaders append the shared query parameters from UrlQueryParameters to each URL and
		// pass any reported free-space value back to it.
		mLoader.setQueryDecorator(new Loader.QueryDecorator() {
			@Override
			public String addParameters(String url) {
				return UrlQueryParameters.addQuery(url);
			}
			@Override
			public void setFreeSpace(String freeSpace) {
				UrlQueryParameters.setStorageFreeSpace(freeSpace);
			}
		});

		mMacFilterLoader = new MacFilterLoader(httpClient, "example:android_stb_launcher");
		mMacFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
			@Override
			public String addParameters(String url) {
				return UrlQueryParameters.addQuery(url);
			}
			@Override
			public void setFreeSpace(String freeSpace) {
				UrlQueryParameters.setStorageFreeSpace(freeSpace);
			}
		});

		// prepare() runs as the last construction step, so cleanup from an earlier update happens
		// as soon as the updater exists.
		mLastState = Result.NOT_READY;
		prepare();
	}

	public void setActivity(MainActivity activity) {
		this.mActivity = activity;
	}

	public Observable<Result> getResult() {
		return resultSubj;
	}

	/**
	 * The Box905W2 updater takes mActivity rather than the context, so it receives null unless
	 * setActivity was called first.
	 */
	private BoxUpdater createBoxUpdater(Context context, String method) {
		if(TextUtils.isEmpty(method))
			return null;

		switch (method) {
			case METHOD_BOX905W2:
				return new Box905W2Updater(mActivity);
			case METHOD_BOX313MA:
				return new Box313MAUpdater(context);
			case METHOD_BOX213:
				return new Box213Updater(context);
			case METHOD_TTKBOX213L_20170605_HACK:
				return new TTK213L20170605Updater(context);
			case METHOD_SHINYWE:
				return new ShinyweUpdater(context);
			default:
				return null;
		}
	}

	public void setName(String name) {
		mName = name;
	}

	public void prepare() {
		ScreenLog.message(COMPONENT, "prepare firmware updater");
		deleteFirmwareFileAfterUpdating();
	}

	/**
	 * The test and the set of mState sit in one synchronized block, so two callers cannot both
	 * start a task; the second caller gets false.
	 */
	public boolean checkUpdate() {
		synchronized (this) {
			if (mState == STATE_CHECKING)
				return false;
			mState = STATE_CHECKING;
		}

		new CheckUpdate(this)
				.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR
				);

		return true;
	}

	public boolean isChecking() {
		synchronized (this) {
			return mState == STATE_CHECKING;
		}
	}

	/**
	 * For Box905W2 this path flags the updater to close the ask-update dialog before updating; any
	 * other updater, or none, goes through startUpdate, which checks for null.
	 */
	public void startUpdateFromAskUpdate() {
		if (mBoxUpdater instanceof Box905W2Updater) {
			showLogBeforeStartUpdate();
			Box905W2Updater boxUpdater = (Box905W2Updater) mBoxUpdater;
			boxUpdater.setIsNeedCloseAskUpdate(true);
			boxUpdater.onUpdate();
		}
		else {
			startUpdate();
		}
	}

	public void startUpdate() {
		showLogBeforeStartUpdate();

		if (mBoxUpdater != null) {
			mBoxUpdater.onUpdate();
		}
	}

	/**
	 * Each call rereads the info file; only the TTK hack method is reported as having no user
	 * dialog.
	 */
	public boolean hasUserDialog() {
		FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
		return !METHOD_TTKBOX213L_20170605_HACK.equals(firmwareInfo.method());
	}

	public boolean isReadyToUpdate() {
		return mLastState == Result.READY_TO_UPDATE;
	}

	public boolean isForcedUpdate() {
		FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
		return firmwareInfo.isForced();
	}

	public long getFirmwareVersion() {
		FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
		return firmwareInfo.firmwareVersion();
	}

	/**
	 * Changes mLastState without emitting on resultSubj, so subscribers are not told;
	 * isReadyToUpdate returns false afterwards.
	 */
	public void setDownloadAgainState() {
		mLastState = Result.DOWNLOAD_AGAIN;
	}

	public void deleteFirmwareInfoFile() {
		File firmwareInfoFile = new File(mFirmwareInfoFilePath);
		firmwareInfoFile.delete();
	}

	private void showLogBeforeStartUpdate() {
		String nameOfUpdater = "";
		if (!mName.isEmpty()) {
			nameOfUpdater = mName + " ";
		}
		ScreenLog.message(COMPONENT, nameOfUpdater + "start update");
	}

	/**
	 * An invalid info file means the method is unknown, so onPostUpdate runs for the TTK, 213 and
	 * 313MA updaters in turn. A valid file with an unknown installed version is left alone.
	 * Otherwise cleanup runs only when the stored version equals the installed one, meaning the
	 * update was applied. For example, stored 120 with installed 120 runs the method's
	 * onPostUpdate, while installed 119 skips it.
	 */
	private void deleteFirmwareFileAfterUpdating() {
		FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
		if (!firmwareInfo.isValid() || mInstalledVersion == -1) {
			if (!firmwareInfo.isValid()) {
				for (String method: new String[]{METHOD_TTKBOX213L_20170605_HACK, METHOD_BOX213, METHOD_BOX313MA}) {
					BoxUpdater updater = createBoxUpdater(mContext, method);
					if (updater != null) {
						updater.onPostUpdate();
					}
				}
			}
			return;
		}

		if (firmwareInfo.firmwareVersion() == mInstalledVersion) {

			BoxUpdater updater = createBoxUpdater(mContext, firmwareInfo.method());

			if (updater != null)
				updater.onPostUpdate();
		}
	}

	/**
	 * The version is the third space-separated token of Build.DISPLAY; for example "x y 1234"
	 * gives 1234. Fewer than three tokens, a non-integer token, or a device that none of the
	 * KnownDevices checks matches gives -1.
	 */
	private int getInstalledFirmwareVersion() {
		boolean isFromKnownManufacturer = KnownDevices.isSmotreshkaBox();
		isFromKnownManufacturer |= KnownDevices.isMTSBox();
		isFromKnownManufacturer |= KnownDevices.isOTVBox();
		isFromKnownManufacturer |= KnownDevices.isTTKBox();
		isFromKnownManufacturer |= KnownDevices.isVirginBox();

		if (!isFromKnownManufacturer)
			return -1;

		int firmwareVersion;
		String build = Build.DISPLAY;

		String version[] = build.split(" ");
		if (version.length >= 3) {
			try {
				firmwareVersion = Integer.parseInt(version[2].trim());
			} catch (Exception e) {
				firmwareVersion = -1;
				e.printStackTrace();
			}
		} else
			firmwareVersion = -1;
		return firmwareVersion;

	}

	/**
	 * Returns null if the asset cannot be opened or read; the stream is closed in every case.
	 */
	private byte[] getPublicKey() {
		AssetManager assets = mContext.getAssets();
		byte[] result = null;

		InputStream inputStream = null;
		try {
			inputStream = assets.open(PUBLIC_KEY);
			result = FileUtilities.inputStreamToBytes(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Throwable t) {
					// ignore
				}
		}

		return result;
	}

	/**
	 * Runs on an inner instance that reads and writes the outer updater's fields (mBoxUpdater,
	 * mLastState, mState) from both the background and the main thread.
	 */
	private class CheckUpdate extends AsyncTask<String, String, Result> implements FileUtilities.BytesLoadedListener {

		/**
		 * The same FirmwareUpdater whose monitor checkUpdate locks, so onPostExecute resets mState
		 * under that same lock.
		 */
		private FirmwareUpdater mUpdater = null;

		public CheckUpdate(FirmwareUpdater updater) {
			mUpdater = updater;
		}

		@Override
		protected Result doInBackground(String... params) {

			String nameOfUpdater = mName;
			if (!nameOfUpdater.equals(""))
				nameOfUpdater += " ";

			// Seconds since the epoch, used only in the log line.
			long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

			ScreenLog.message(COMPONENT, String.format(nameOfUpdater + "Started update check at %d...", timeStamp));

			FirmwareSignatureChecker firmwareSignatureChecker = new FirmwareSignatureChecker.Builder()
					.loader(mLoader)
					.signatureChecker(new SignatureChecker(message -> {}))
					.versionFileUrl(mFirmwareUpdatesUrl)
					.signatureFileUrl(mFirmwareSignatureUrl)
					.publicKey(getPublicKey())
					.build();

			// The list is parsed only after its signature verifies; getDownloadedData then
			// supplies the verified bytes.
			if (!firmwareSignatureChecker.check()) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "firmware signature is not valid");
				return Result.SIGNATURE_NOT_VALID;
			}

			// new String uses the platform default charset to decode the downloaded bytes.
			List<FirmwareUpdateItem> firmwareUpdateItems = FirmwareUpdatesParser.createFromJson(new String(firmwareSignatureChecker.getDownloadedData()));
			if (firmwareUpdateItems.isEmpty()) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "firmware update list is empty!");
				return Result.FIRMWARE_UPDATES_EMPTY;
			}

			// Describes this device so the inspector and fraction checker can match it against the
			// list entries.
			FirmwareUpdateItem deviceFirmware = new FirmwareUpdateItem.Builder()
					.brandedModel(KnownDevices.getBrandedModel())
					.model(KnownDevices.getModel().toString())
					.fromFirmwareVersion(KnownDevices.getFirmwareVersion())
					.launcherKey("default")
					.build();

			Result fwUpdateInspectorResult = new FirmwareUpdatesInspector(firmwareUpdateItems, deviceFirmware, mFirmwareInfoFilePath).check();
			// Only these two inspector results stop the check; any other, including
			// DOWNLOAD_AGAIN, continues, and DOWNLOAD_AGAIN is used below to discard files already
			// on disk.
			if (fwUpdateInspectorResult == Result.FIRMWARE_NOT_FOUND_IN_LIST
					|| fwUpdateInspectorResult == Result.FIRMWARE_INFO_NOT_VALID) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "Suitable update not found in firmware_updates_2.json");
				return fwUpdateInspectorResult;
			}

			// With no fraction checker supplied, every device passes this step.
			if (mFirmwareUserFractionChecker != null ) {
				if (! mFirmwareUserFractionChecker.isUpdateAvailable(firmwareUpdateItems, deviceFirmware)) {
					return Result.FIRMWARE_UPDATE_UNAVAILABLE_FOR_DEVICE;
				}
			}

			// The info file is read after the inspector has run, and its method picks the updater
			// while its filter file names feed the MAC check.
			FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
			mBoxUpdater = createBoxUpdater(mContext, firmwareInfo.method());
			if (mBoxUpdater == null) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "Suitable update method not found in firmware_updates_2.json");
				return Result.UPDATE_METHOD_NOT_SUPPORTED;
			}

			MacInfo macInfo = new MacInfo();

			MacChecker macChecker = new MacChecker.Builder()
					.loader(mMacFilterLoader)
					.baseUrl(mUpdateUrl)
					.ethMacFilterFile(firmwareInfo.getEthMacFilterFile())
					.wifiMacFilterFile(firmwareInfo.getWifiMacFilterFile())
					.ethMac(macInfo.getEthMacAddress())
					.wifiMac(macInfo.getWifiMacAddress())
					.logger(str -> {
						ScreenLog.message(COMPONENT, str);
					})
					.build();
			if (!macChecker.check()) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "Update discarded by mac-filter.");
				return Result.HAS_OTHER_MAC;
			}

			Result firmwareLoaderResult;

			// The box updater describes which firmware files to fetch under the app's files
			// directory.
			Firmware firmware = mBoxUpdater.onPreLoad(mContext.getFilesDir());

			ScreenLog.message(COMPONENT, firmware.toString());

			if (fwUpdateInspectorResult == Result.DOWNLOAD_AGAIN) {
				firmware.deleteAll();
			}

			firmwareLoaderResult = new FirmwareLoader(
					mLoader,
					mUpdateUrl,
					mFirmwareInfoFilePath,
					firmware,
					(String str) -> {
						ScreenLog.message(COMPONENT, str);
					}).start();

			// On a checksum mismatch both the saved info and the downloaded files are removed, so
			// the next check starts from scratch.
			if (firmwareLoaderResult == Result.FIRMWARE_MD5_ERROR) {
				ScreenLog.message(COMPONENT, nameOfUpdater + "FIRMWARE_MD5_ERROR received while downloading");
				FirmwareInfo.deleteSavedData(mFirmwareInfoFilePath);
				firmware.deleteAll();
			}
			else if (firmwareLoaderResult == Result.READY_TO_UPDATE) {
				ScreenLog.message(COMPONENT, "prepare box updater");
				mBoxUpdater.onPreUpdate();
			}

			return firmwareLoaderResult;
		}

		@Override
		protected void onPostExecute(Result result) {
			String nameOfUpdater = mName;
			if (!nameOfUpdater.equals(""))
				nameOfUpdater += " ";

			ScreenLog.message(
					COMPONENT,
					nameOfUpdater + String.format("Update check finished with the result: %s", result.toString())
			);

			// Runs on the main thread; mLastState is set before mState is released and the result
			// emitted, so a subscriber that calls isReadyToUpdate sees the new result.
			mLastState = result;

			synchronized (mUpdater) {
				mState = STATE_IDLE;
			}

			resultSubj.onNext(result);
		}

		@Override
		public void OnBytesLoaded(int percent) {

			// Logs only when progress passes the last logged value by more than five points: from
			// 0, a value of 5 is skipped and 6 is logged, after which a value above 11 is needed.
			if (percent > mPrevPrintedPercent + 5.0f) {
				String nameOfUpdater = mName;
				if (!nameOfUpdater.equals(""))
					nameOfUpdater += " ";

				ScreenLog.message(
						COMPONENT, String.format(nameOfUpdater + "Loading firmware: %d%%", percent)
				);
				mPrevPrintedPercent = percent;
			}
		}
	}
}
