/*
 * Makes sure a firmware image with the expected MD5 is on disk before an update. start reads the
 * FirmwareInfo stored at firmwareInfoPath and reuses the existing real firmware file when its MD5
 * matches. Otherwise it downloads the named file through the Loader into the save location given
 * by the local Firmware, then checks that file's MD5. Outcomes come back as a Result, and problems
 * are written through the LogCallback.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

public class FirmwareLoader {
    private final Loader loader;
    private final String firmwareUrl;
    private final String firmwareInfoPath;
    private final Firmware firmware;
    private final LogCallback logCallback;

    public FirmwareLoader(Loader loader, String firmwareUrl, String firmwareInfoPath,
                          Firmware localFirmware, LogCallback logCallback) {
        this.loader = loader;
        this.firmwareUrl = firmwareUrl;
        this.firmwareInfoPath = firmwareInfoPath;
        this.firmware = localFirmware;
        this.logCallback = logCallback;
    }

    public Result start() {
        FirmwareInfo serverVersionFile = FirmwareInfo.createFromFile(firmwareInfoPath);
        // An unreadable or invalid saved info file gives NETWORK_ERROR, the same result as a
        // failed download.
        if (!serverVersionFile.isValid()) {
            return Result.NETWORK_ERROR;
        }

        File realFirmwareFile = firmware.getRealFirmware();
        // The download is skipped when the existing image already hashes to the expected MD5; a
        // missing file or a mismatch falls through to a fresh download.
        if (realFirmwareFile != null && realFirmwareFile.exists()) {
            //already exists;
            String realFirmwareFileMd5 = calculateMD5ofFile(realFirmwareFile, logCallback);

            if (realFirmwareFileMd5.equals(serverVersionFile.firmwareMd5())) {
                return Result.READY_TO_UPDATE;
            }
        }

        File firmwareFile = firmware.getFileToSaveFirmware();

        try {
            // The file name is appended to the base with one slash, so base "srv/fw" and file
            // "a.bin" give "srv/fw/a.bin".
            String url = firmwareUrl + "/" + serverVersionFile.firmwareFile();
            logCallback.onLog("try to load firmware file: " + url);

            loader.loadFirmwareFile(url, firmwareFile);
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            logCallback.onLog("load firmware file. exception: " + e.toString());
            return Result.NETWORK_ERROR;
        }

        String md5 = calculateMD5ofFile(firmwareFile, logCallback);
        // An empty hash means hashing failed, so it is rejected before the comparison; any
        // mismatch gives FIRMWARE_MD5_ERROR.
        if (!md5.isEmpty() && md5.equals(serverVersionFile.firmwareMd5())) {
            return Result.READY_TO_UPDATE;
        } else {
            logCallback.onLog(String.format("Wrong md5, for file: %s, in serverVersionFile: %s", md5, serverVersionFile.firmwareMd5()));
            return Result.FIRMWARE_MD5_ERROR;
        }
    }

    /**
     * Streams the file through an MD5 digest in 8192-byte chunks and returns lowercase hex text,
     * 32 characters for the 16-byte digest. Returns an empty string when file or logger is null,
     * or when reading or creating the digest fails.
     */
    private String calculateMD5ofFile(File file, LogCallback logger) {
        String result = "";
        if (file == null || logger == null) {
            return result;
        }
        try (FileInputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            //Using MessageDigest update() method to provide input
            byte[] buffer = new byte[8192];
            int numOfBytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((numOfBytesRead = is.read(buffer, 0, buffer.length)) > 0) {
                md.update(buffer, 0, numOfBytesRead);
            }

            byte[] digest = md.digest();

            StringBuilder stringBuilder = new StringBuilder();
            for (byte aDigest : digest) {
                // %02x pads each byte to two digits and prints negative bytes unsigned, so 10
                // becomes "0a" and -1 becomes "ff".
                stringBuilder.append(String.format("%02x", aDigest));
            }

            result = stringBuilder.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.onLog("can't calculate md5 of firmware: " + e.toString());
        }

        return result;
    }
}
