/*
 * Installs an A/B firmware package, kept as ota.zip in the app's files directory, through the
 * system UpdateEngine and shows its progress in an overlay view. onUpdate adds the view, then
 * after a delay scans the zip for the uncompressed payload.bin and the lines of
 * payload_properties.txt, and hands their location to applyPayload with the callback bound. Status
 * callbacks draw the first positive download percentage directly and queue every later one.
 * processProgressQueue takes one queued value per call and reboots once it takes 100. Completion
 * errors set an error text and then delete the package and go back, reboot, or only go back,
 * depending on the code.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.dorlanex.R;

public class Box905W2Updater implements BoxUpdater {
    private static final String TAG = Box905W2Updater.class.getSimpleName();
    /**
     * Delay in onUpdate between adding the overlay and starting the zip scan and install.
     */
    private static final long UPDATE_DELAY = 2000L;
    private static final long DELAY_MILLIS_REBOOT = 3000L;
    private static final long DELAY_MILLIS_REMOVE_VIEW = 5000L;
    /**
     * Wait before each queue read in processProgressQueue.
     */
    private static final long OBTAIN_FROM_PROGRESS_QUEUE_DELAY = 1000L;
    /**
     * Percentage that ends the install; taken from the queue, it triggers reboot instead of a
     * progress update.
     */
    private static final int PROGRESS_COMPLETE = 100;
    private static final String OTA_NAME = "ota.zip";
    /**
     * Appended to the package's own properties so update_engine skips the post-install step.
     */
    private static final String PROPERTY_SKIP_POST_INSTALL = "RUN_POST_INSTALL=0";
    private static final String PAYLOAD_BINARY_FILE_NAME = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE_NAME = "payload_properties.txt";
    private final UpdateEngine m_updateEngine;
    private final MainActivity m_activity;
    private final File m_firmwareFile;
    /**
     * Percentages from the engine callback waiting to be shown; filled in onStatusUpdate, drained
     * one value per processProgressQueue call, cleared at each onUpdate.
     */
    private final BlockingQueue<Integer> m_progressQueue = new LinkedBlockingDeque<>();
    private Box905W2UpdaterView m_box905W2UpdaterView;
    /**
     * When true, onUpdate closes an AskUpdate view on top, and deleteFirmwareAndGoBack skips the
     * fragment reload.
     */
    private boolean m_isNeedCloseAskUpdate = false;
    /**
     * False until the first positive download percentage has been drawn directly; after that,
     * percentages go through m_progressQueue.
     */
    private boolean m_isNeedAddInQueue = false;

    public Box905W2Updater(MainActivity activity) {
        this.m_activity = activity;
        LauncherApp app = (LauncherApp) activity.getApplicationContext();
        // May be null; updateEngineApplyPayload then returns without installing.
        this.m_updateEngine = app.getUpdateEngine();
        m_firmwareFile = new File(activity.getFilesDir() + File.separator + OTA_NAME);
    }

    /**
     * Both Firmware arguments are the fixed ota.zip file; targetDirectory is not used, so the path
     * does not depend on the directory passed in.
     */
    @Override
    public Firmware onPreLoad(final File targetDirectory) {
        return new Firmware(m_firmwareFile, m_firmwareFile);
    }

    /**
     * Nothing runs here; all setup happens in onUpdate.
     */
    @Override
    public void onPreUpdate() {

    }

    @Override
    public void onUpdate() {
        // The top view is removed only when it is the AskUpdate one, so an unrelated view is left
        // in place.
        if (m_isNeedCloseAskUpdate && m_activity.isViewInTop(AskUpdate.class.getName())) {
            m_activity.removeView();
        }
        m_box905W2UpdaterView = new Box905W2UpdaterView(m_activity, this);
        Box905W2UpdaterConfigLayersParser box905W2UpdaterConfigParser = new Box905W2UpdaterConfigLayersParser(m_activity);
        List<Box905W2UpdaterConfigLayersParser.LayerParams> layerParams = box905W2UpdaterConfigParser.getLayerParams();
        m_box905W2UpdaterView.setLayerParams(layerParams);
        m_activity.addView(m_box905W2UpdaterView);
        // Reset per run: the first positive percentage is drawn directly again, and values left
        // from an earlier run are not replayed.
        m_isNeedAddInQueue = false;
        m_progressQueue.clear();
        // The Handler uses the calling thread's looper, so onUpdate must run on a thread that has
        // one; if the zip scan throws, the error only reaches ScreenLog, applyPayload is never
        // called and the overlay stays.
        new Handler().postDelayed(() -> {
            try {
                PayloadSpec payload = getPayload();
                updateEngineApplyPayload(payload);
            } catch (Exception e) {
                ScreenLog.message("FirmwareUpdater", "install exception: " + e.toString());
            }
        }, UPDATE_DELAY);
    }

    @Override
    public void onPostUpdate() {
        // Also reached from deleteFirmwareAndGoBack after a failed install.
        if (m_firmwareFile.exists()) {
            m_firmwareFile.delete();
        }
    }

    public void setIsNeedCloseAskUpdate(boolean isNeedCloseAskUpdate) {
        this.m_isNeedCloseAskUpdate = isNeedCloseAskUpdate;
    }

    /**
     * Handles exactly one queued value per call, after a one-second delay, so it must be called
     * again for each further value; before onUpdate has created the view it does nothing.
     */
    public void processProgressQueue() {
        if (m_box905W2UpdaterView == null) {
            return;
        }
        new Handler().postDelayed(() -> {
            try {
                // Blocks this Handler's looper thread for up to ten seconds; on timeout poll
                // returns null, its unboxing throws, and the catch below prints it, so nothing is
                // shown for that call.
                int value = m_progressQueue.poll(10, TimeUnit.SECONDS);
                // Any 100 taken, whether queued on UPDATED_NEED_REBOOT or from a DOWNLOADING
                // percentage of 1.0, reboots rather than updating the bar.
                if (value == PROGRESS_COMPLETE) {
                    reboot();
                } else {
                    m_box905W2UpdaterView.setUpdateProgress(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, OBTAIN_FROM_PROGRESS_QUEUE_DELAY);
    }

    /**
     * Walks the entries in order, summing local header and data sizes to find where payload.bin's
     * bytes start, and collects payload_properties.txt line by line; throws IOException if
     * payload.bin is absent or compressed.
     */
    private PayloadSpec getPayload() throws IOException {
        List<String> properties = new ArrayList<>();
        long offset = 0;
        long size = 0;
        boolean payloadFound = false;
        ZipFile zip = new ZipFile(m_firmwareFile);
        try {
            long offsetForSearch = 0;
            for (Enumeration<? extends ZipEntry> zipEntries = zip.entries(); zipEntries.hasMoreElements(); ) {
                final ZipEntry entry = zipEntries.nextElement();
                final String name = entry.getName();
                // Example: payload_properties.txt first, 22 chars, no extra, compressed size 150,
                // reaches 52 here and 202 after its data; payload.bin next adds 30 + 11, giving an
                // offset of 243.
                long extraSizeInLocalHeader = entry.getExtra() == null ? 0 : entry.getExtra().length;
                // 30 bytes is the fixed part of a zip local file header
                offsetForSearch += 30 + name.length() + extraSizeInLocalHeader;
                // A directory's header is counted, but its data size is not added because the
                // continue skips that step.
                if (entry.isDirectory()) {
                    continue;
                }
                // Compressed size is the number of bytes the entry occupies in the file, so it
                // advances the offset and, for a stored entry, equals the payload length.
                final long payloadLength = entry.getCompressedSize();
                if (PAYLOAD_BINARY_FILE_NAME.equals(name)) {
                    offset = offsetForSearch;
                    size = payloadLength;
                    payloadFound = true;
                    // applyPayload reads the raw bytes at offset and size, so the payload must be
                    // stored uncompressed; offset is set before this check but never used when it
                    // throws.
                    if (entry.getMethod() != ZipEntry.STORED) {
                        throw new IOException("Invalid compression method.");
                    }
                } else if (PAYLOAD_PROPERTIES_FILE_NAME.equals(name)) {
                    // Each line is kept verbatim and later passed to applyPayload as one property
                    // string.
                    InputStream is = zip.getInputStream(entry);
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String propertyLine;
                        while ((propertyLine = reader.readLine()) != null) {
                            properties.add(propertyLine);
                        }
                    }
                }
                // Moves past this entry's data to the next local header.
                offsetForSearch += payloadLength;
            }
        } catch (Throwable e) {
            try {
                zip.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        zip.close();

        // A zip with no payload.bin ends here, so no install is attempted.
        if (!payloadFound) {
            throw new IOException("Failed to find payload entry in the given package.");
        }

        // url, offset and size point at payload.bin inside the zip itself, so the package is never
        // unpacked.
        return PayloadSpec.newBuilder()
                .url("file:///" + m_firmwareFile.getPath())
                .offset(offset)
                .size(size)
                .properties(properties)
                .build();
    }

    /**
     * Returns silently without an engine or payload.
     */
    private void updateEngineApplyPayload(PayloadSpec payload) {
        if (m_updateEngine == null || payload == null) {
            return;
        }
        // The new list takes the skip-post-install property, leaving the payload's own list
        // unchanged.
        final List<String> webserverProperties = new ArrayList<>(payload.getProperties());
        webserverProperties.add(PROPERTY_SKIP_POST_INSTALL);
        try {
            // The callback is bound before applyPayload so status and completion reports from this
            // install reach it; any exception is only printed.
            m_updateEngine.bind(m_updateEngineCallback);
            m_updateEngine.applyPayload(payload.getUrl(), payload.getOffset(), payload.getSize(),
                    webserverProperties.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three-second delay on the main looper leaves the last progress or error text on screen
     * before the device restarts.
     */
    private void reboot() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (m_activity == null) {
                return;
            }
            PowerManager powerManager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A null reason requests a plain reboot.
                powerManager.reboot(null);
            }
        }, DELAY_MILLIS_REBOOT);
    }

    /**
     * Order: stored firmware info is removed and the updater set to download again, ota.zip is
     * deleted, BACK is sent after five seconds, and unless m_isNeedCloseAskUpdate the reload
     * command goes out at once, before that BACK.
     */
    private void deleteFirmwareAndGoBack() {
        deleteFirmwareInfoFile();
        onPostUpdate();
        goBack();
        if (!m_isNeedCloseAskUpdate) {
            reloadUpdatingFragment();
        }
    }

    private void goBack() {
        // The five-second delay keeps the error text visible before the router handles BACK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            LauncherApp app = (LauncherApp) m_activity.getApplicationContext();
            app.getRouter().putCommand(Command.BACK);
        }, DELAY_MILLIS_REMOVE_VIEW);
    }

    private void reloadUpdatingFragment() {
        if (m_activity == null) {
            return;
        }
        LauncherApp app = (LauncherApp) m_activity.getApplicationContext();
        app.getRouter().putCommand(Command.RELOAD_UPDATING_FRAGMENT);
    }

    private void setErrorText(int errorResId, int errorCode) {
        // Does nothing before onUpdate has created the view.
        if (m_box905W2UpdaterView != null) {
            m_box905W2UpdaterView.setErrorText(errorResId, errorCode);
        }
    }

    private void deleteFirmwareInfoFile() {
        if (m_activity == null) {
            return;
        }
        // Clears the updater's stored firmware info and sets its download-again state.
        LauncherApp app = (LauncherApp) m_activity.getApplicationContext();
        FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();
        firmwareUpdater.deleteFirmwareInfoFile();
        firmwareUpdater.setDownloadAgainState();
    }

    /**
     * Bound in updateEngineApplyPayload; receives install status and the final result code.
     */
    UpdateEngineCallback m_updateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percentage) {
            // Reports arriving before onUpdate created the view are dropped.
            if (m_activity == null || m_box905W2UpdaterView == null) {
                return;
            }
            Log.d(TAG, "onStatusUpdate status: " + status);
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    // Queued and also drawn at once; taking it from the queue in
                    // processProgressQueue starts the reboot.
                    m_progressQueue.add(PROGRESS_COMPLETE);
                    m_box905W2UpdaterView.setUpdateProgress(PROGRESS_COMPLETE);
                    break;
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    // percentage runs 0 to 1; 0.427 truncates to 42, while 0.004 becomes 0 and is
                    // not drawn.
                    int progress = (int) (percentage * 100);
                    // Only the first positive value is drawn here; later ones wait in the queue
                    // and reach the view at processProgressQueue's pace.
                    if (m_isNeedAddInQueue) {
                        m_progressQueue.add(progress);
                    } else {
                        if (progress > 0) {
                            m_box905W2UpdaterView.setUpdateProgress(progress);
                            m_isNeedAddInQueue = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            switch (errorCode) {
                // Success only logs; the reboot after success comes from the 100 queued on
                // UPDATED_NEED_REBOOT.
                case UpdateEngine.ErrorCodeConstants.SUCCESS:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.SUCCESS");
                    break;
                case UpdateEngine.ErrorCodeConstants.ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.ERROR");
                    setErrorText(R.string.system_software_error_general,
                            UpdateEngine.ErrorCodeConstants.ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR");
                    setErrorText(R.string.system_software_error_delete,
                            UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE");
                    setErrorText(R.string.system_software_error_restart,
                            UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE");
                    setErrorText(R.string.system_software_error_nospace,
                            UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED");
                    setErrorText(R.string.system_software_error_restart,
                            UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR");
                    setErrorText(R.string.system_software_error_restart,
                            UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR);
                    reboot();
                    break;
                // Going back without deleting leaves ota.zip and its stored info in place.
                case UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR");
                    setErrorText(R.string.system_software_error_general,
                            UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR);
                    goBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR");
                    setErrorText(R.string.system_software_error_delete,
                            UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart,
                            UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart,
                            UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR");
                    setErrorText(R.string.system_software_error_general,
                            UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
                    goBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete,
                            UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete,
                            UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
                    setErrorText(R.string.system_software_error_delete,
                            UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR);
                    deleteFirmwareAndGoBack();
                    break;
                // Any other code leaves the overlay and the package as they are.
                default:
                    break;
            }
        }
    };
}
