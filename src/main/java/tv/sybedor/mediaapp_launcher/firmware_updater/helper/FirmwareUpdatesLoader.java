/*
 * Fetches the update list text through the injected Loader from the URL set at construction, then
 * hands it to FirmwareUpdatesParser. A failed fetch gives an empty list rather than an exception.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesLoader {
    private final Loader loader;
    private final String firmwareUpdatesUrl;

    public FirmwareUpdatesLoader(Loader loader, String firmwareUpdatesUrl) {
        this.loader = loader;
        this.firmwareUpdatesUrl = firmwareUpdatesUrl;
    }

    /**
     * load firmwares list from server
     *
     * @return list of firmwares if success, else - empty list
     */
    public List<FirmwareUpdateItem> downloadFirmwaresData() {
        String body;
        try {
            body = loader.loadFirmwareUpdatesFile(firmwareUpdatesUrl);
        } catch (IOException | IllegalArgumentException e) {
            // Both loader failures become an empty list, so callers cannot tell a failed fetch
            // from a server offering no updates.
            return new ArrayList<>();
        }

        return FirmwareUpdatesParser.createFromJson(body);
    }
}
