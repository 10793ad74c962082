/*
 * Picks the first update item that fits the device's model, firmware and installed Google Services
 * version, then compares its download details with a record saved on disk. check() drives the
 * flow: it scans the list with isSuitableItem and stores the first match in suitableItem, which
 * getSuitableItem returns afterwards. The record file sits under the settings root folder and is
 * rewritten whenever nothing is read back or the stored record differs.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.File;
import java.util.List;

/**
 * This class inspect which item from the list will be used for installing Google Services
 * on the device.
 */
public class GSUpdateInspector {

    private final GSLocalInfo googleServiceInfo;
    private final List<GSUpdateItem> itemList;
    private final GSUpdaterSettings settings;
    /**
     * Null until a check finds a match; left unchanged when check returns early on invalid local
     * info or an empty list.
     */
    private GSUpdateItem suitableItem;

    public GSUpdateInspector(GSLocalInfo localInfo,
                             List<GSUpdateItem> updateItemList,
                             GSUpdaterSettings updaterSettings){
        googleServiceInfo = localInfo;
        itemList = updateItemList;
        settings = updaterSettings;
    }

    /**
     * Methods to check GoogleService and file with update information
     *
     * @return enum value meaning resolution of our check
     */
    public Result check() {
        if (!googleServiceInfo.isValid()){
            return Result.UNKNOWN_ERROR;
        }
        if (itemList.isEmpty()) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }
        // localInfo should not be null else we never reach this place
        suitableItem = null;
        // The first match in list order wins, so list order sets priority among suitable items.
        for (GSUpdateItem item : itemList) {
            if (isSuitableItem(item, googleServiceInfo)) {
                suitableItem = item;
                break;
            }
        }
        if (suitableItem == null) {
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        // Copies the fields describing the download into the record that is compared with the
        // saved one.
        GSUpdateInfo checkingInfo = new GSUpdateInfo.Builder()
                .newServicesVersion(suitableItem.getNewServicesVersion())
                .pathToNewServices(suitableItem.getPathToNewServices())
                .md5(suitableItem.getMd5())
                .forced(suitableItem.isForced())
                .build();

        String pathToFile = new File(settings.rootFolder,
                settings.GS_UPDATE_INFO).getPath();
        GSUpdateInfo comparingInfo = GSUpdateInfo.createFromFile(pathToFile);
        // Nothing read back: save the current record and report a normal download attempt.
        if (comparingInfo == null) {
            checkingInfo.saveToFile(pathToFile);
            return Result.TRY_DOWNLOAD_APK;
        }
        // An unchanged record keeps the normal download; a different one is saved first, so the
        // next check compares against it.
        if (checkingInfo.equals(comparingInfo)) {
            return Result.TRY_DOWNLOAD_APK;
        } else {
            checkingInfo.saveToFile(pathToFile);
            return Result.DOWNLOAD_AGAIN;
        }
    }

    /**
     * @return Suitable item for the device found by the last check
     */
    public GSUpdateItem getSuitableItem(){
        return suitableItem;
    }

    private boolean isSuitableItem(GSUpdateItem updateItem, GSLocalInfo localInfo) {
        String model = updateItem.getModel();
        // A null or empty model never matches, so it cannot act as a wildcard.
        if (model == null || model.isEmpty()) {
            return false;
        }
        if (!model.equals(localInfo.getModel())) {
            return false;
        }

        // Only strictly newer versions qualify, e.g. installed 12 rejects an offer of 12 but
        // accepts 13.
        if (localInfo.getGoogleServiceVersion() >= updateItem.getNewServicesVersion()) {
            return false;
        }

        // a missing list allows any version, an empty list allows none
        boolean firmwareVersionFound = false;
        if (updateItem.getFirmwareVersions() == null) {
            firmwareVersionFound = true;
        } else {
            for (int version : updateItem.getFirmwareVersions()) {
                if (version == googleServiceInfo.getFirmwareVersion()) {
                    firmwareVersionFound = true;
                    break;
                }
            }
        }
        if (!firmwareVersionFound) {
            return false;
        }

        // Same rule as firmware: null accepts any installed version, otherwise an exact entry is
        // needed, e.g. [10, 11] accepts 11 and rejects 12.
        boolean fromVersionFoundInArray = false;
        if (updateItem.getFromVersions() == null) {
            fromVersionFoundInArray = true;
        } else {
            for (int version : updateItem.getFromVersions()) {
                if (version == googleServiceInfo.getGoogleServiceVersion()) {
                    fromVersionFoundInArray = true;
                    break;
                }
            }
        }
        if (!fromVersionFoundInArray) {
            return false;
        }
        return true;
    }
}
