/*
 * Checks the device environment in the background: connectivity, then an HTTP fetch of a server
 * timestamp, then whether the device clock is within a day of it. check() starts at most one Check
 * AsyncTask at a time, guarded by mState under a lock on this EnvCheck. onPostExecute stores the
 * result and publishes it through a BehaviorSubject, so late subscribers to getResult() still see
 * the latest value. The server time is kept as seconds plus the elapsedRealtime at which it
 * arrived, so currentTime() can advance it without relying on the wall clock.
 */
package tv.sybedor.mediaapp_launcher.envcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.SystemClock;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

public class EnvCheck {
	public static final int RESULT_ALL_OK = 1;
	public static final int RESULT_ERROR_WRONG_TIME = 2;
	public static final int RESULT_ERROR_NO_INTERNET = 3;
	public static final int RESULT_ERROR_NO_SERVICE = 4;
	public static final int RESULT_UNCHECKED = 11;

	private static final double WRONG_TIME_FAILURE_RATIO = 0;
	private static final double NO_INTERNET_FAILURE_RATIO = 0;
	private static final double NO_SERVICE_FAILURE_RATIO = 0;

	private static final int STATE_IDLE = 1;
	private static final int STATE_CHECKING = 2;

	private int mState = STATE_IDLE;
	private int mResult = RESULT_UNCHECKED;
	/**
	 * elapsedRealtime in milliseconds at the moment mTimestamp was parsed; currentTime() measures
	 * elapsed time from here.
	 */
	private long mTimestampBase = 0;
	private double mTimestamp = 0;

	private final Context mContext;
	private String mTimestampUrl;
	private final BehaviorSubject<Integer> mResultSubj;
	private final AppStatistics mAppStatistics;

	public EnvCheck(Context context, String timestampUrl) {
		mContext = context;
		mTimestampUrl = timestampUrl;
		mResultSubj = BehaviorSubject.create();
		mAppStatistics = new AppStatistics();
	}

	public Observable<Integer> getResult() {
		return mResultSubj;
	}

	/**
	 * Returns false without starting a task if one is already running; the state is tested and set
	 * under the lock so two callers cannot both start one, and it goes back to idle only in
	 * onPostExecute.
	 */
	public boolean check() {
		synchronized (this) {
			if (mState == STATE_CHECKING)
				return false;
			mState = STATE_CHECKING;
		}
		new Check(this).execute();
		return true;
	}

	public boolean isChecking() {
		synchronized (this) {
			return mState == STATE_CHECKING;
		}
	}

	public int result() {
		return mResult;
	}

	// Device clock is accepted if it differs from the server time by at most one day
	public boolean checkCurrentTime() {
		// Compared in seconds: a device time of 1000090000 s against an extrapolated server time
		// of 1000000000 s gives a delta of 90000, above 86400, so the clock is rejected.
		double currentTimestamp = System.currentTimeMillis();
		currentTimestamp /= 1000;
		double delta = Math.abs(currentTimestamp - currentTime());
		if (delta > 3600*24)
			return false;
		return true;
	}

	public double timestamp() {
		return mTimestamp;
	}

	private double currentTime() {
		// Milliseconds since the timestamp arrived, converted to seconds and added to the server
		// value: 500.0 received at elapsed 10000 ms gives 503.0 at 13000 ms.
		double expectedTimestamp = SystemClock.elapsedRealtime() - mTimestampBase;
		expectedTimestamp /= 1000;
		expectedTimestamp += mTimestamp;
		return expectedTimestamp;
	}

	static String resultToString(int result) {
		String msg = "";
		switch (result) {
			case RESULT_ALL_OK:
				msg = "RESULT_ALL_OK";
				break;
			case RESULT_ERROR_WRONG_TIME:
				msg = "RESULT_ERROR_WRONG_TIME";
				break;
			case RESULT_ERROR_NO_INTERNET:
				msg = "RESULT_ERROR_NO_INTERNET";
				break;
			case RESULT_ERROR_NO_SERVICE:
				msg = "RESULT_ERROR_NO_SERVICE";
				break;
			case RESULT_UNCHECKED:
				msg = "RESULT_UNCHECKED";
				break;
		}
		return msg;
	}

	private class Check extends AsyncTask<String, String, Integer> {
		private final EnvCheck mEnvCheck;

		private static final int FETCH_GOOGLE_OK = 1;
		private static final int FETCH_GOOGLE_ERROR = 2;
		private static final int RECEIVE_CURRENT_TIME_OK = 1;
		private static final int RECEIVE_CURRENT_TIME_INTERNET_ERROR = 2;
		private static final int RECEIVE_CURRENT_TIME_SERVER_ERROR = 3;

		public Check(EnvCheck envCheck) {
			mEnvCheck = envCheck;
		}

		/**
		 * Order matters: no active network means no internet; an exception during the timestamp
		 * request triggers a plain google.com fetch to tell lost internet from a down service; a
		 * non-200 status or a missing or unparsable header means no service; only a parsed
		 * timestamp leads to the clock check.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			ScreenLog.message("EnvCheck", "Starting env check...");
			if (!isOnline())
				return RESULT_ERROR_NO_INTERNET;

			int result = receiveCurrentTime();
			if (result == RECEIVE_CURRENT_TIME_INTERNET_ERROR) {
				int fetchGoogleResult = fetchGoogle();
				if (fetchGoogleResult == FETCH_GOOGLE_ERROR)
					return RESULT_ERROR_NO_INTERNET;
				return RESULT_ERROR_NO_SERVICE;
			} else if (result == RECEIVE_CURRENT_TIME_SERVER_ERROR)
				return RESULT_ERROR_NO_SERVICE;
			else if (result == RECEIVE_CURRENT_TIME_OK) {
				if (EnvCheck.this.checkCurrentTime() == false)
					return RESULT_ERROR_WRONG_TIME;
			}

			return RESULT_ALL_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ScreenLog.message("EnvCheck", String.format("Env check finished: %s", resultToString(result)));

			// Same lock as check() and isChecking(), so state and result change together;
			// onPostExecute runs on the main thread.
			synchronized (mEnvCheck) {
				mState = STATE_IDLE;
				mResult = result;
			}

			// Emitted after the state is idle, so a subscriber may call check() again right away.
			mResultSubj.onNext(result);
		}

		private boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) EnvCheck.this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null)
				return false;
			return netInfo.isConnected();
		}

		private int receiveCurrentTime() {
			// Connect timeout of 1 s and read timeout of 2 s bound how long the background check
			// can block.
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("lifestream:android_stb_launcher");
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 1000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 2000);

			try {
				// AppStatistics gives back the URL unchanged if it cannot add its parameters, so
				// the request still goes out.
				String url = UrlQueryParameters.addQuery(mTimestampUrl);
				url = mAppStatistics.addParameters(mContext, url);
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() != 200) {
					ScreenLog.message("EnvCheck", String.format("Env check failed time fetch with code: %d", response.getStatusLine().getStatusCode()));
					httpClient.close();
					return RECEIVE_CURRENT_TIME_SERVER_ERROR;
				}
				Header header = response.getFirstHeader("X-TIMESTAMP");
				if (header == null) {
					ScreenLog.message("EnvCheck", "Env check no X-TIMESTAMP header");
					httpClient.close();
					return RECEIVE_CURRENT_TIME_SERVER_ERROR;
				}

				try {
					// Read as seconds, fractions allowed; the base is taken right after parsing so
					// extrapolation starts from the arrival time.
					mTimestamp = Double.parseDouble(header.getValue());
					mTimestampBase = SystemClock.elapsedRealtime();
				} catch (Exception e) {
					ScreenLog.message("EnvCheck", String.format("Env check something is wrong: %s", e.getMessage()));
					httpClient.close();
					return RECEIVE_CURRENT_TIME_SERVER_ERROR;
				}
			} catch (Exception e) {
				ScreenLog.message("EnvCheck", String.format("Something is wrong: %s", e.getMessage()));
				httpClient.close();
				return RECEIVE_CURRENT_TIME_INTERNET_ERROR;
			}
			httpClient.close();
			return RECEIVE_CURRENT_TIME_OK;
		}

		int fetchGoogle() {
			AndroidHttpClient client = AndroidHttpClient.newInstance("lifestream:android_stb_launcher");
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 2000);

			try {
				HttpGet request = new HttpGet("https://google.com/");
				// Any HTTP response counts as reachable; the status code is not checked.
				client.execute(request);
			} catch (Exception e) {
				ScreenLog.message("EnvCheck", String.format("Something is wrong: %s", e.getMessage()));
				client.close();
				return FETCH_GOOGLE_ERROR;
			}

			client.close();
			return FETCH_GOOGLE_OK;
		}
	}
}
