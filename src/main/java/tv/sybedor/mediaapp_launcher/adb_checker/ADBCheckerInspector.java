/*
 * Picks the first entry in a parsed version list whose model equals this device's model and whose
 * firmware list contains the current firmware version. check scans the list in order and stores
 * the match, or null, for getSuitableItem. It reports SUCCESS or UPDATES_NOT_FOUND_IN_LIST.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.util.List;

public class ADBCheckerInspector {

    private final List<ADBCheckItem> itemList;
    private final ADBCheckerSettings settings;
    private final String model;
    private final int firmwareVersion;
    private ADBCheckItem suitableItem;

    public ADBCheckerInspector(List<ADBCheckItem> itemList, ADBCheckerSettings settings, String model, int firmwareVersion) {
        this.itemList = itemList;
        this.settings = settings;
        this.model = model;
        this.firmwareVersion = firmwareVersion;
    }

    public Result check() {
        if (itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }
        ADBCheckItem item = null;
        for (ADBCheckItem candidate : itemList) {
            if (isSuitableItem(candidate)) {
                item = candidate;
                break;
            }
        }

        // Overwritten with null when nothing matches, so getSuitableItem reflects only the latest
        // check. Before any check it is null.
        suitableItem = item;

        return item == null ? Result.UPDATES_NOT_FOUND_IN_LIST : Result.SUCCESS;
    }

    public ADBCheckItem getSuitableItem() {
        return suitableItem;
    }

    private boolean isSuitableItem(ADBCheckItem item) {
        String model = item.getModel();
        // The model comparison is exact and case-sensitive. For example, an entry with versions
        // [5, 7] matches firmware 7 but not 6, while an entry with no version list matches any
        // firmware.
        if (model == null || model.isEmpty() || !model.equals(this.model)) {
            return false;
        } else {
            boolean contains = false;
            int[] versions = item.getFirmwareVersions();
            if (versions != null) {
                for (int n : versions) {
                    if (firmwareVersion == n) {
                        contains = true;
                        break;
                    }
                }
            } else {
                // No version list means any firmware matches
                contains = true;
            }
            return contains;
        }
    }
}
