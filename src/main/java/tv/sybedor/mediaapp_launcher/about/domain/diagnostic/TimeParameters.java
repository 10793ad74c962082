/*
 * Supplies clock values for a diagnostic screen: a live time string and the short name of the
 * device's time zone.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeParameters {

  private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

  /**
   * Emits the current time as HH:mm:ss right away and then once a second. Formatting runs on the
   * computation scheduler, results are delivered on the Android main thread, and emission
   * continues until the subscriber disposes.
   */
  public Observable<String> getCurrentTime() {
    return Observable.interval(0, 1, TimeUnit.SECONDS)
        .map(tick -> System.currentTimeMillis())
        .map(timeFormatter::format)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread());
  }

  public String getTimeZone() {
    TimeZone timeZone = TimeZone.getDefault();
    // Chooses the daylight or the standard short name depending on whether daylight time is in
    // effect right now.
    return timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
  }
}
