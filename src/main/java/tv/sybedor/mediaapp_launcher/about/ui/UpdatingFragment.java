/*
 * Shows an update screen for the media app, the launcher and the firmware, each with its installed
 * version next to either an "available version" label with a visible update button or a "newest
 * version" label with the button hidden. onCreateView finds the views and draws all three sections
 * once. onResume subscribes to the three updaters' result streams and the app update receiver so
 * that a section redraws when they emit, and onPause disposes those subscriptions. After a redraw
 * the show methods can call the inner focus controller's updateFocus, which moves D-pad focus off
 * a button that has just been hidden. Center or touch on a button posts an update command to the
 * shared Router, and pressing up leaves the button row.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.ui.customview.CustomVersionTextView;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.dorlanex.R;

/**
 * Implements IHasFocusController so the hosting screen can get the D-pad controller through
 * getFocusController and feed it key events.
 */
public class UpdatingFragment extends Fragment implements IHasFocusController {
    private static final String TAG = UpdatingFragment.class.getName();

    private Router router;
    private UpdateFocusController mFocusController;
    private TextView mCurrentApplicationVersionView;
    private TextView mCurrentLauncherVersionView;
    private TextView mCurrentFirmwareVersionView;
    private CustomVersionTextView mAvailableApplicationVersionView;
    private CustomVersionTextView mAvailableLauncherVersionView;
    private CustomVersionTextView mAvailableFirmwareVersionView;
    private View mApplicationDividerView;
    private View mLauncherDividerView;
    private View mFirmwareDividerView;
    private TextView mUpdateLauncherView;
    private TextView mUpdateAppView;
    private TextView mUpdateFirmwareView;
    private CurrentVersions currentVersions;

    /**
     * All four start as empty disposables, so an onPause before the first onResume disposes
     * nothing harmful; each onResume replaces them with live subscriptions.
     */
    private Disposable launcherDisp = Disposables.empty();
    private Disposable mediaappDisp = Disposables.empty();
    private Disposable firmwareDisp = Disposables.empty();
    private Disposable appReceiverDisp = Disposables.empty();

    private LauncherApp launcherApp;
    /**
     * Both labels are read from resources once in onCreateView and reused by every redraw; the
     * available text is followed by a space and the version name.
     */
    private String newVersionIsAvailableText;
    private String itIsTheLastVersionText;

    public UpdatingFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is kept because the show methods and onResume fetch the updaters
        // and the receiver from it on every call.
        launcherApp = (LauncherApp) getActivity().getApplication();
        router = launcherApp.getRouter();
    }

    @Override // fragment
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_updating, container,
                false);

        mCurrentApplicationVersionView = (TextView) view.findViewById(R.id.CurrentApplicationVersion);
        mCurrentLauncherVersionView = (TextView) view.findViewById(R.id.CurrentLauncherVersion);
        mCurrentFirmwareVersionView = (TextView) view.findViewById(R.id.CurrentFirmwareVersion);
        mAvailableApplicationVersionView = view.findViewById(R.id.AvailableApplicationVersion);
        mAvailableLauncherVersionView = view.findViewById(R.id.AvailableLauncherVersion);
        mAvailableFirmwareVersionView = view.findViewById(R.id.AvailableFirmwareVersion);
        mApplicationDividerView = view.findViewById(R.id.UpdateApplicationDivider);
        mLauncherDividerView = view.findViewById(R.id.UpdateLauncherDivider);
        mFirmwareDividerView = view.findViewById(R.id.UpdateFirmwareDivider);
        mUpdateLauncherView = (TextView) view.findViewById(R.id.UpdateLauncher);
        mUpdateAppView = (TextView) view.findViewById(R.id.UpdateApplication);
        mUpdateFirmwareView = (TextView) view.findViewById(R.id.UpdateFirmware);

        // On an unrecognised device model the firmware block is set to GONE, so it takes no space
        // in the layout.
        if(KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
            FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.UpdateFirmwareInfo);
            frameLayout.setVisibility(View.GONE);
        }

        // Must be created before the show methods below run, since each of them calls updateFocus
        // on this field.
        mFocusController = new UpdateFocusController();

        newVersionIsAvailableText = getString(R.string.update_has_new_version);
        itIsTheLastVersionText = getString(R.string.update_newest_version);

        // The current-version views are filled from this first instance; the show methods later
        // set them again from the reread instance created next.
        currentVersions = new CurrentVersions(getActivity());

        // Рисуем исходную версию приложения
        mCurrentApplicationVersionView.setText(currentVersions.getMediaAppVersion());
        // Рисуем исходную версию лаунчера
        mCurrentLauncherVersionView.setText(currentVersions.getLauncherVersion());
        // Рисуем исходную версию ПО
        mCurrentFirmwareVersionView.setText(currentVersions.getFirmwareVersion());

        // Перечитываем текущие версии
        currentVersions = new CurrentVersions(getActivity());

        // Draws the sections from whatever the updaters already hold; later changes reach the
        // screen only through the subscriptions made in onResume.
        showMediaAppVersions();
        showLauncherVersions();
        showFirmwareVersions();

        // Обновляем фокуснотролер с учетом новых вводных
        mFocusController.updateFocus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Error and completion handlers do nothing, so if a stream fails its subscription ends and
        // that section simply stops redrawing until the next onResume.
        launcherDisp = launcherApp.getLauncherUpdater()
                .getResult()
                .subscribe(
                        ignored -> showLauncherVersions(),
                        error -> {},
                        () -> {}
                );

        mediaappDisp = launcherApp.getMediaappUpdater()
                .getResult()
                .subscribe(
                        ignored -> showMediaAppVersions(),
                        error -> {},
                        () -> {}
                );

        firmwareDisp = launcherApp.getFirmwareUpdater()
                .getResult()
                .subscribe(
                        result -> showFirmwareVersions(),
                        error -> {},
                        () -> {}
                );

        // Changes reported by the app update receiver redraw the media app section, the same as a
        // result from the media app updater.
        appReceiverDisp = launcherApp.getAppUpdateReceiver()
                .getChanges()
                .subscribe(
                        report -> showMediaAppVersions(),
                        error -> {},
                        () -> {}
                );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disposing here pairs with the subscriptions in onResume, so no redraw runs while the
        // fragment is paused and resuming never stacks duplicate subscriptions.
        launcherDisp.dispose();
        mediaappDisp.dispose();
        firmwareDisp.dispose();
        appReceiverDisp.dispose();
    }

    @Override
    public BaseFocusController getFocusController() {
        return mFocusController;
    }




    private void showMediaAppVersions(){
        // Рисуем исходную версию приложения
        mCurrentApplicationVersionView.setText(currentVersions.getMediaAppVersion());

        // In this branch the updater is not consulted: the newest-version label is always shown,
        // the divider and button are hidden, and updateFocus is not called.
        if(LauncherApp.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp())
        {
            mAvailableApplicationVersionView.setText(itIsTheLastVersionText);
            mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
            mApplicationDividerView.setVisibility(View.INVISIBLE);
            mUpdateAppView.setVisibility(View.INVISIBLE);
        }
        else
        {
            Updater mediaappUpdater = launcherApp.getMediaappUpdater();
            // A null result means the media app is not installed, which is handled apart from a
            // version comparison.
            InstalledApplication apk = InstalledApplicationsList.mediaapp(getActivity());

            if(apk == null) {
                // Not installed but the updater knows a version, so the button is labelled as an
                // install rather than an update.
                if (mediaappUpdater.hasCurrentVersion()) {
                    String versionName = mediaappUpdater.currentVersionName();
                    mAvailableApplicationVersionView.setText(newVersionIsAvailableText + " " + versionName, true);
                    mUpdateAppView.setText(R.string.about_install);
                    mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
                    mApplicationDividerView.setVisibility(View.VISIBLE);
                    mUpdateAppView.setVisibility(View.VISIBLE);
                } else {
                    mAvailableApplicationVersionView.setVisibility(View.INVISIBLE);
                    mApplicationDividerView.setVisibility(View.INVISIBLE);
                    mUpdateAppView.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                // Example: installed versionCode 120 and updater versionCode 125 gives 120 < 125,
                // so the update button shows; an installed 125 or higher, or an updater with no
                // version, falls to the newest-version label.
                if (mediaappUpdater.hasCurrentVersion()
                        && apk.versionCode() < mediaappUpdater.currentVersionCode())
                {
                    String versionName = mediaappUpdater.currentVersionName();
                    mAvailableApplicationVersionView.setText(newVersionIsAvailableText + " " + versionName, true);
                    mUpdateAppView.setText(R.string.about_update);
                    mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
                    mApplicationDividerView.setVisibility(View.VISIBLE);
                    mUpdateAppView.setVisibility(View.VISIBLE);

                }
                else
                {
                    mAvailableApplicationVersionView.setText(itIsTheLastVersionText);
                    mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
                    mApplicationDividerView.setVisibility(View.INVISIBLE);
                    mUpdateAppView.setVisibility(View.INVISIBLE);
                }
            }
            mFocusController.updateFocus();
        }
    }





    private void showLauncherVersions() {
        // Рисуем исходную версию лаунчера
        mCurrentLauncherVersionView.setText(currentVersions.getLauncherVersion());

        Updater launcherUpdater = launcherApp.getLauncherUpdater();
        InstalledApplication launcherApk;
        // The launcher APK is looked up inside the condition, so the lookup happens only when the
        // updater has a version; if the package is not installed the result is false. Example:
        // installed 40, updater 41 gives true.
        final boolean isNewVersionAvailable =
                (launcherUpdater.hasCurrentVersion() &&
                        (launcherApk = InstalledApplicationsList.app(getActivity(), "tv.dorlanex")) != null &&
                        launcherApk.versionCode() < launcherUpdater.currentVersionCode());


        // The version name is passed even when no update is available; availableNewVersion then
        // ignores it and shows the newest-version label.
        availableNewVersion(
                mAvailableLauncherVersionView,
                mLauncherDividerView,
                mUpdateLauncherView,
                isNewVersionAvailable,
                launcherUpdater.currentVersionName()
        );

        mFocusController.updateFocus();
    }

    private void showFirmwareVersions() {
        // Рисуем исходную версию ПО
        mCurrentFirmwareVersionView.setText(currentVersions.getFirmwareVersion());

        FirmwareUpdater firmwareUpdater = launcherApp.getFirmwareUpdater();

        // An update is offered only when the firmware updater is both ready and has a user dialog;
        // either one false shows the newest-version label.
        final boolean isNewVersionAvailable =
                firmwareUpdater.isReadyToUpdate() &&
                firmwareUpdater.hasUserDialog();

        // The updater's firmware version is turned into a string and passed through the same
        // formatter CurrentVersions offers, so both version texts share one format.
        final String firmwareVersion =
                CurrentVersions.formatFirmwareVersion(String.valueOf(
                        firmwareUpdater.getFirmwareVersion()));

        availableNewVersion(
                mAvailableFirmwareVersionView,
                mFirmwareDividerView,
                mUpdateFirmwareView,
                isNewVersionAvailable,
                firmwareVersion
        );

        mFocusController.updateFocus();
    }

    /**
     * Shared by the launcher and firmware sections. An empty or null version name counts as no
     * update, so a call with true and an empty name still shows the newest-version label. Only the
     * divider and button visibility change here; the label view keeps its current visibility.
     */
    private void availableNewVersion(
            final CustomVersionTextView availableNewVersionView,
            final View dividerView,
            final View updateView,
            boolean isNewVersion, String availableVersion) {

        if (!isNewVersion || TextUtils.isEmpty(availableVersion)) {
            availableNewVersionView.setText(itIsTheLastVersionText, false);
            dividerView.setVisibility(View.INVISIBLE);
            updateView.setVisibility(View.INVISIBLE);
        } else {
            availableNewVersionView.setText(newVersionIsAvailableText + " " + availableVersion, true);
            dividerView.setVisibility(View.VISIBLE);
            updateView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Called only by the NO_FOCUS handler, which clears focusability of all three buttons before
     * handing focus back.
     */
    private void disableFocus() {
        mUpdateLauncherView.setFocusable(false);
        mUpdateAppView.setFocusable(false);
        mUpdateFirmwareView.setFocusable(false);
    }


    /**
     * Table-driven D-pad navigation over the three update buttons: state ids map to views, to key
     * handlers and to transition rows, with all the state bookkeeping kept in BaseFocusController.
     */
    private class UpdateFocusController extends BaseFocusController {
        // Event code for a touch/click on the focused view
        private static final int KEY_CODE_TOUCH = 1;

        /**
         * Plain holder for the state ids; NO_FOCUS (0) has a handler but no view, so it marks
         * focus having left the button row.
         */
        private abstract class State {
            static final int UPDATE_LAUNCHER = 1;
            static final int UPDATE_APPLICATION = 2;
            static final int UPDATE_FIRMWARE = 3;
            static final int NO_FOCUS = 0;
        }

        @Override
        public int[] getInitialState() {
            // This order, application then launcher then firmware, is also the fallback priority
            // that updateFocus walks when the focused button disappears.
            return new int[]{
                    State.UPDATE_APPLICATION,
                    State.UPDATE_LAUNCHER,
                    State.UPDATE_FIRMWARE,
            };
        }

        @Override
        public void initViewMap(Map<Integer, View> viewMap) {
            viewMap.put(State.UPDATE_APPLICATION, mUpdateAppView);
            viewMap.put(State.UPDATE_LAUNCHER, mUpdateLauncherView);
            viewMap.put(State.UPDATE_FIRMWARE, mUpdateFirmwareView);
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> eventHandlerMap) {
            // Each button handler acts only on center or touch; any other key code reaching it
            // does nothing.
            IEventHandler updateLauncherEventHandler = keyCode -> {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KEY_CODE_TOUCH) {
                    router.putCommand(Command.UPDATE_LAUNCHER);
                }
            };

            IEventHandler updateMediaAppEventHandler = keyCode -> {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KEY_CODE_TOUCH) {
                    router.putCommand(Command.UPDATE_MEDIAAPP);
                }
            };

            IEventHandler updateFirmwareEventHandler = keyCode -> {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KEY_CODE_TOUCH) {
                    router.putCommand(Command.UPDATE_FIRMWARE);
                }
            };

            // Unlike the button handlers, this one runs for any key code, so entering NO_FOCUS
            // always drops focusability and returns focus.
            IEventHandler returnFocusEventHandler = keyCode -> {
                disableFocus();
                returnFocus();
            };

            eventHandlerMap.put(State.UPDATE_LAUNCHER, updateLauncherEventHandler);
            eventHandlerMap.put(State.UPDATE_APPLICATION, updateMediaAppEventHandler);
            eventHandlerMap.put(State.UPDATE_FIRMWARE, updateFirmwareEventHandler);
            eventHandlerMap.put(State.NO_FOCUS, returnFocusEventHandler);
        }

        @Override
        public void initStateTable(List<TableRow> tableRows) {
            // The rows describe a row of buttons ordered application, launcher, firmware: right
            // from application lists launcher then firmware, and left from firmware lists launcher
            // then application.
            tableRows.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_RIGHT,
                    new int[]{State.UPDATE_LAUNCHER, State.UPDATE_FIRMWARE}));
            tableRows.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_UP,
                    new int[]{State.NO_FOCUS}));
            // Center and touch map a state to itself, so focus stays on the button while its
            // handler posts the update command.
            tableRows.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_CENTER,
                    new int[]{State.UPDATE_APPLICATION}));
            tableRows.add(new TableRow(State.UPDATE_APPLICATION, KEY_CODE_TOUCH,
                    new int[]{State.UPDATE_APPLICATION}));

            tableRows.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_RIGHT,
                    new int[]{State.UPDATE_FIRMWARE}));
            tableRows.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_LEFT,
                    new int[]{State.UPDATE_APPLICATION}));
            tableRows.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_UP,
                    new int[]{State.NO_FOCUS}));
            tableRows.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_CENTER,
                    new int[]{State.UPDATE_LAUNCHER}));
            tableRows.add(new TableRow(State.UPDATE_LAUNCHER, KEY_CODE_TOUCH,
                    new int[]{State.UPDATE_LAUNCHER}));

            tableRows.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_LEFT,
                    new int[]{State.UPDATE_LAUNCHER, State.UPDATE_APPLICATION}));
            tableRows.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_UP,
                    new int[]{State.NO_FOCUS}));
            tableRows.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_CENTER,
                    new int[]{State.UPDATE_FIRMWARE}));
            tableRows.add(new TableRow(State.UPDATE_FIRMWARE, KEY_CODE_TOUCH,
                    new int[]{State.UPDATE_FIRMWARE}));
        }

        /**
         * Called after each redraw that may have hidden the focused button.
         */
        public void updateFocus() {
            // Nothing to move when the controller lacks focus, when the current state has no view
            // (such as NO_FOCUS), or when the focused button is still visible.
            if (!hasFocus()) { return; }
            if (!views.containsKey(currentState)) { return; }
            View currStateView = views.get(currentState);
            if (currStateView.getVisibility() == View.VISIBLE) { return; }

            boolean focusSet = false;
            // Example: focus is on the launcher button, which was just hidden; the walk tries
            // application first, then skips launcher as the current view, then firmware, taking
            // the first one that is VISIBLE.
            for (int state : getInitialState()) {
                if (views.containsKey(state)) {
                    View v = views.get(state);
                    if ((v.getVisibility() == View.VISIBLE)
                            && (v != currStateView)) {
                        setFocus(state);
                        focusSet = true;
                        break;
                    }
                }
            }

            // When no other button is visible, focus is handed back out of this screen's button
            // row.
            if (!focusSet) {
                returnFocus();
            }
        }
    }

}
