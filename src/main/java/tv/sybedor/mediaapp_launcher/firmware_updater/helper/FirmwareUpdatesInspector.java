/*
 * Picks the update entry that matches the device from a list and compares it with the FirmwareInfo
 * saved at firmwareInfoPath. check turns the first matching entry that changes the version into a
 * FirmwareInfo and validates it. When the saved file is invalid or differs, check overwrites it
 * and answers DOWNLOAD_AGAIN; an identical saved file gives TRY_DOWNLOAD_FIRMWARE.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesInspector {
    private final List<FirmwareUpdateItem> list;
    private final FirmwareUpdateItem expectedItem;
    private final String firmwareInfoPath;

    public FirmwareUpdatesInspector(List<FirmwareUpdateItem> list, FirmwareUpdateItem device,
                                    String firmwareInfoPath) {
        this.list = list;
        this.expectedItem = device;
        this.firmwareInfoPath = firmwareInfoPath;
    }

    public Result check() {
        // An empty list gives the same result as a list with no usable match.
        if (list.isEmpty()) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        FirmwareInfo firmwareInfo = null;
        for (FirmwareUpdateItem firmwareUpdate : list) {
            // Matching uses FirmwareUpdateItem.equals against the expected device item. A match
            // whose from and to versions compare equal is skipped, and the search continues.
            if (firmwareUpdate.equals(expectedItem)) {
                if (firmwareUpdate.getFromFirmwareVersion() != firmwareUpdate.getToFirmwareVersion()) {
                    firmwareInfo = new FirmwareInfo();

                    firmwareInfo.setFirmwareVersion(firmwareUpdate.getToFirmwareVersion());
                    firmwareInfo.setFirmwareFile(firmwareUpdate.getFirmwareFilePath());
                    firmwareInfo.setFirmwareMd5(firmwareUpdate.getFirmwareFileMd5());
                    firmwareInfo.setMethod(firmwareUpdate.getUpdateMethod());
                    firmwareInfo.setForced(firmwareUpdate.isForced());
                    firmwareInfo.setEthMacFilterFile(firmwareUpdate.getEthMacFilterFile());
                    firmwareInfo.setWifiMacFilterFile(firmwareUpdate.getWifiMacFilterFile());
                    break;
                }
            }
        }

        if (firmwareInfo == null) {
            return Result.FIRMWARE_NOT_FOUND_IN_LIST;
        }

        if (!firmwareInfo.isValid()) {
            return Result.FIRMWARE_INFO_NOT_VALID;
        }

        FirmwareInfo currentInfo = FirmwareInfo.createFromFile(firmwareInfoPath);
        // With no valid saved info yet, the new info is written, so the file now describes the
        // chosen entry.
        if (!currentInfo.isValid()) {
            //first download
            firmwareInfo.saveToFile(firmwareInfoPath);
            return Result.DOWNLOAD_AGAIN;
        }

        // Identical info leaves the file as it is; only a difference reaches the rewrite below.
        if (firmwareInfo.equals(currentInfo)) {
            return Result.TRY_DOWNLOAD_FIRMWARE;
        }

        // saved info is outdated, replace it
        firmwareInfo.saveToFile(firmwareInfoPath);
        return Result.DOWNLOAD_AGAIN;
    }
}
