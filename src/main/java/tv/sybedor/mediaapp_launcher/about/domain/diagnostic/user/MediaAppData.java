/*
 * Reads user and launcher data from another app's content provider, and writes launcher key/value
 * pairs to it. Each call builds its URI from ProviderContract's base URI plus a path segment. User
 * data is loaded asynchronously through RxJava. The startup-behaviour read and the insert run
 * synchronously on the caller's thread, and both swallow exceptions.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import static tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract.BASE_CONTENT_URI;
import static tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract.PATH_LAUNCHER_DATA;
import static tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract.PATH_USER_DATA;

public class MediaAppData {

    private static final String USER_LOGIN = "user_login";
    private static final String USER_OPERATOR = "user_operator";
    private static final String LAUNCHER_STARTUP_BEHAVIOR = "launcher_startup_behavior";

    private final ContentResolver contentResolver;


    public MediaAppData(@NonNull Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Emits a User from the first row of the user path. If the provider returns no cursor or zero
     * rows, it emits a User with empty login and operator.
     */
    @NonNull
    public Single<User> checkUserData() {
        return Single.fromCallable(() -> {
            final Uri uri = buildUri(PATH_USER_DATA);
            final Cursor cursor = contentResolver.query(uri, null, null, null, null);

            final User user;

            if (cursor == null || cursor.getCount() == 0) {
                user = new User();
            } else {
                cursor.moveToFirst();
                final String login = cursor.getString(cursor.getColumnIndex(USER_LOGIN));
                final String operator = cursor.getString(cursor.getColumnIndex(USER_OPERATOR));
                user = new User(login, operator);
                cursor.close();
            }

            return user;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Blocking call that returns the startup-behaviour column of the first launcher row. It
     * returns "" when there is no cursor, there are no rows, moveToFirst fails, or any exception
     * is thrown.
     */
    @NonNull
    public String getStartupBehavior() {
        try {
            final Uri uri = buildUri(PATH_LAUNCHER_DATA);
            final Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }

            if (cursor.moveToFirst()) {
                final String startupBehavior = cursor.getString(cursor.getColumnIndex(LAUNCHER_STARTUP_BEHAVIOR));
                cursor.close();
                return startupBehavior;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Inserts a single column named by key into the launcher path. A null or empty key or value
     * makes this a no-op.
     */
    public void insertLauncherInfo(@NonNull String key, @NonNull String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            final Uri uri = buildUri(PATH_LAUNCHER_DATA);

            ContentValues cv = new ContentValues();
            cv.put(key, value);
            contentResolver.insert(uri, cv);
            cv.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * For example, relativePath "user" gives the base content URI with "/user" appended.
     */
    @NonNull
    private Uri buildUri(@NonNull String relativePath) {
        return BASE_CONTENT_URI.buildUpon().appendPath(relativePath).build();
    }
}
