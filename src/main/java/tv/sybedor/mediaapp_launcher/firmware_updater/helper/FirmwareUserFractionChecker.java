/*
 * Decides whether a matching update is offered to this device by comparing a per-device random
 * number, kept in the app's SharedPreferences, with each update's fraction_of_users. The number is
 * created once and reused, so the device stays in the same rollout group across checks.
 * isUpdateAvailable creates it on demand before reading it.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.Utils;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUserFractionChecker {
    private static final String FRACTION_OF_USERS = "fraction_of_users";

    private final Context m_context;

    public FirmwareUserFractionChecker(Context context) {
        this.m_context = context;
    }

    public void generateFractionOfUsers() {
        if (m_context == null) {
            return;
        }
        SharedPreferences preferences = ((LauncherApp) m_context.getApplicationContext()).getPreferences();

        if (!preferences.contains(FRACTION_OF_USERS)) {
            Random random = new Random();
            SharedPreferences.Editor editor = preferences.edit();
            // Stores a value from [0,1), rounded with Utils.round to three places. It is written
            // only when no value exists yet, so later calls never change it.
            editor.putFloat(FRACTION_OF_USERS, Utils.round(random.nextFloat(), 3));
            editor.apply();
        }
    }

    public boolean isUpdateAvailable(List<FirmwareUpdateItem> updates,
                                     FirmwareUpdateItem currentFirmware) {
        if (m_context == null) {
            return false;
        }
        if (updates == null || updates.isEmpty()) {
            return false;
        }

        if (currentFirmware == null) {
            return false;
        }

        for (FirmwareUpdateItem device : updates) {
            if (device.equals(currentFirmware)) {
                // Entries whose from and to versions are equal are skipped, and the loop moves on.
                if (device.getFromFirmwareVersion() != device.getToFirmwareVersion()) {
                    SharedPreferences preferences = ((LauncherApp) m_context.getApplicationContext()).getPreferences();

                    generateFractionOfUsers();

                    Float userFraction = preferences.getFloat(FRACTION_OF_USERS, -1.0f);
                    // -1 is the default when nothing is stored. An out-of-range stored value also
                    // returns false at once, without checking later entries.
                    if (!isValidFraction(userFraction) || userFraction.equals(-1.0f)) {
                        return false;
                    }

                    float currentFraction = device.getFractionOfUsers();

                    if (!isValidFraction(currentFraction)) {
                        return false;
                    }

                    // A fraction of zero turns the update off for every device.
                    if (Math.signum(currentFraction) == 0.0) {
                        return false;
                    }
                    // The update is offered when the device value is at or below the fraction.
                    // With a stored 0.250, a fraction of 0.3 returns true, while 0.2 falls through
                    // to the next matching entry.
                    if (userFraction < currentFraction || userFraction.equals(currentFraction)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isValidFraction(float fraction) {
        return !(fraction < 0.0f || fraction > 1.0f);
    }
}
