/*
 * Builds a diagnostic screen that shows device, version, time, network, MAC, user and speed-test
 * details. Views and data sources are bound in onCreateView. onResume fills the fixed values and
 * subscribes to several streams, gathering every subscription into one container that onPause
 * clears, so updates arrive only while the fragment is resumed. Each network-parameter emission
 * refreshes the address and MAC rows. The same stream, debounced, also starts speed measurements,
 * whose reports appear in up to three rows as "OK" or as a colored list of failed checks.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.TimeParameters;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.Check;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestGroup;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.MediaAppData;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.User;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DiagnosticItemView;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DotsProgressBar;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.common.ResourceHelper;
import tv.sybedor.mediaapp_launcher.network.ConnectionType;
import tv.sybedor.mediaapp_launcher.network.NetworkParameters;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.dorlanex.R;

public class DiagnosticFragment extends Fragment {


    /**
     * Text shown for a report whose failed-check list is null or empty.
     */
    private static final String OK = "OK";

    private DiagnosticItemView stbModelView;
    private DiagnosticItemView androidVersionView;
    private DiagnosticItemView currentTimeView;
    private DiagnosticItemView timeZoneView;
    private DiagnosticItemView ipAddressView;
    private DiagnosticItemView gatewayAddressView;
    private DiagnosticItemView dns1AddressView;
    private DiagnosticItemView dns2AddressView;
    private DiagnosticItemView mediaAppVersionView;
    private DiagnosticItemView launcherVersionView;
    private DiagnosticItemView firmwareVersionView;
    private DiagnosticItemView ethernetMacView;
    private DiagnosticItemView wifiMacView;
    private DiagnosticItemView connectionTypeView;
    private DiagnosticItemView testGroup1View;
    private DiagnosticItemView testGroup2View;
    private DiagnosticItemView testGroup3View;
    private DiagnosticItemView userLoginView;
    private DiagnosticItemView userOperatorView;

    private MediaAppData mediaAppData;
    private DeviceInfo deviceInfo;
    private TimeParameters timeParameters;
    private MacInfo macInfo;
    private CurrentVersions currentVersions;
    private NetworkStateObserver networkStateObserver;
    private SpeedTestController speedTestController;
    private CompositeDisposable compositeDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here instead of in onResume: onPause only clears it, so the same container
        // takes new subscriptions on every resume.
        compositeDisposable = new CompositeDisposable();
        timeParameters = new TimeParameters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic, container, false);

        // Assumes the application object is a LauncherApp. The network observer and the speed-test
        // controller come from the application, while the other data sources are created anew with
        // each view.
        LauncherApp app = (LauncherApp) getActivity().getApplication();
        mediaAppData = new MediaAppData(getActivity());
        deviceInfo = new DeviceInfo();
        macInfo = new MacInfo();
        networkStateObserver = app.getNetworkStateObserver();
        currentVersions = new CurrentVersions(getActivity());

        stbModelView = view.findViewById(R.id.DiagnosticStbModel);
        androidVersionView = view.findViewById(R.id.DiagnosticAndroidVersion);
        currentTimeView = view.findViewById(R.id.DiagnosticCurrentTime);
        timeZoneView = view.findViewById(R.id.DiagnosticTimeZone);
        ipAddressView = view.findViewById(R.id.DiagnosticIpAddress);
        gatewayAddressView = view.findViewById(R.id.DiagnosticGatewayAddress);
        dns1AddressView = view.findViewById(R.id.DiagnosticDns1Address);
        dns2AddressView = view.findViewById(R.id.DiagnosticDns2Address);
        mediaAppVersionView = view.findViewById(R.id.DiagnosticMediaAppVersion);
        launcherVersionView = view.findViewById(R.id.DiagnosticLauncherVersion);
        firmwareVersionView = view.findViewById(R.id.DiagnosticFirmwareVersion);
        ethernetMacView = view.findViewById(R.id.DiagnosticEthernetMac);
        wifiMacView = view.findViewById(R.id.DiagnosticWifiMac);
        connectionTypeView = view.findViewById(R.id.DiagnosticConnectionType);
        // These three rows are generic slots. Which test group each one shows is decided in
        // initSpeedTestViews by sorted group order, not by these view IDs.
        testGroup1View = view.findViewById(R.id.DiagnosticDnsSpeed);
        testGroup2View = view.findViewById(R.id.DiagnosticConnectionTime);
        testGroup3View = view.findViewById(R.id.DiagnosticDownloadingSpeed);
        userLoginView = view.findViewById(R.id.DiagnosticUserLogin);
        userOperatorView = view.findViewById(R.id.DiagnosticUserOperator);

        speedTestController = app.getSpeedTestController();

        return view;
    }

    /**
     * Subscribe to some data sources
     */
    @Override
    public void onResume() {
        super.onResume();
        // MACs are shown at once here and shown again on each network emission below.
        showMacAddresses();

        stbModelView.setValue(deviceInfo.getModel());
        androidVersionView.setValue(deviceInfo.getAndroidVersion());
        timeZoneView.setValue(timeParameters.getTimeZone());
        mediaAppVersionView.setValue(currentVersions.getMediaAppVersion());
        launcherVersionView.setValue(currentVersions.getLauncherVersion());
        firmwareVersionView.setValue(deviceInfo.getFirmwareVersion());
        firmwareVersionView.setValueMarquee();

        // Errors are swallowed, so on failure the user rows keep whatever they showed before.
        Disposable userDataDisposable = mediaAppData.checkUserData().subscribe(this::showUserData, throwable -> {});

        Disposable currentTimeDisposable = timeParameters
                .getCurrentTime()
                .subscribe(currentTimeView::setValue, throwable -> {}, () -> {});

        Disposable networkDisposable = networkStateObserver
                .getNetworkParameters()
                .subscribe(
                        networkParameters -> {
                            showNetworkParameters(networkParameters);
                            showMacAddresses();
                        },
                        throwable -> {},
                        () -> {});
        // Report subscriptions are set up before the measurement subscription below, so the rows
        // are already listening and showing progress when measuring starts.
        CompositeDisposable speedTestViewsDisposable = initSpeedTestViews();

        // Several emissions within 200 ms collapse into the last one. The connected flag is not
        // used by flatMap, so measureAll runs for every debounced emission, connected or not.
        // Because flatMap merges, a new run does not cancel an earlier one. Every item a run emits
        // resets the visible rows to progress bars.
        Disposable measureDisposable = networkStateObserver
                .getNetworkParameters()
                .map(NetworkParameters::isConnected)
                .debounce(200, TimeUnit.MILLISECONDS)
                .flatMap(isConnected -> speedTestController.measureAll())
                .subscribe(
                        (result) -> showProgressBars(),
                        (throwable) -> {},
                        () -> {});

        // All five subscriptions share one container so that onPause can end them together.
        compositeDisposable.addAll(userDataDisposable,
                currentTimeDisposable,
                networkDisposable,
                speedTestViewsDisposable,
                measureDisposable);
    }



    /**
     * Dispose subscriptions in this fragment
     */
    @Override
    public void onPause() {
        super.onPause();
        // clear disposes every subscription and empties the container while keeping it usable for
        // the next onResume.
        compositeDisposable.clear();
    }

    private void showNetworkParameters(NetworkParameters networkParameters) {
        ipAddressView.setValue(networkParameters.getIp());
        gatewayAddressView.setValue(networkParameters.getGateway());
        dns1AddressView.setValue(networkParameters.getDns1());
        dns2AddressView.setValue(networkParameters.getDns2());
        ConnectionType connectionType = networkParameters.getConnectionType();
        connectionTypeView.setValue(connectionType.toString());
    }

    private void showUserData(User user) {
        String login = user.getLogin();
        boolean isLoginEmpty = login.isEmpty();
        // The login row is hidden when the login is empty, or when LauncherApp's build check is
        // true and DefaultAppUpdater reports that the native package is not the default app.
        boolean isValidAppBuild = LauncherApp.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp();

        userLoginView.setVisibility(isLoginEmpty || isValidAppBuild ? View.GONE : View.VISIBLE);
        // "-" is written even when the row is hidden, so an earlier login is not left in the view.
        userLoginView.setValue(isLoginEmpty || isValidAppBuild ? "-" : login);

        String operator = user.getOperator();
        boolean isOperatorEmpty = operator.isEmpty();

        // Unlike the login, the operator row is hidden only when the operator is empty.
        userOperatorView.setVisibility(isOperatorEmpty ? View.GONE : View.VISIBLE);
        userOperatorView.setValue(isOperatorEmpty ? "-" : operator);
    }

    /**
     * A report either asks for the progress indicator or carries the final list of failed checks.
     * An empty or null list is shown as OK.
     */
    private void showReport(SpeedTestController.Report report, DiagnosticItemView viewToShow) {
        if (report.showProgressBar) {
            viewToShow.showProgressBar();
        } else {
            SpannableString errorString = createDiagnosticMsg(report.failedChecks);
            viewToShow.setValue(errorString, true);
        }
    }

    /**
     * Any level other than ERROR gets the warning color and marker. For example, an ERROR check
     * titled "DNS" followed by a WARNING titled "Slow" gives "EDNS, WSlow": the first part in the
     * error color, the second in the warning color, and the separator uncolored.
     */
    private SpannableString createDiagnosticMsg(List<Check> checks) {
        if (checks == null || checks.isEmpty()) {
            return new SpannableString(OK);
        } else {
            SpannableStringBuilder errorBuilder = new SpannableStringBuilder();
            for (int i = 0; i < checks.size(); i++) {
                Check check = checks.get(i);
                int colorIdRes = Check.SeverityLevel.ERROR.equals(check.getLevel()) ? R.color.diagnostic_error : R.color.diagnostic_warning;
                errorBuilder.append(createDiagnosticMessage(check.getLevel().equals(Check.SeverityLevel.ERROR), check.getTitle(), colorIdRes));
                if (i != checks.size() - 1) {
                    errorBuilder.append(", ");
                }
            }
            // Copies the built text and its spans into a SpannableString for setValue.
            return SpannableString.valueOf(errorBuilder);
        }
    }

    private SpannableString createDiagnosticMessage(boolean isError, String errorMessage, int colorIdRes) {
        // The marker is joined to the title with no space between them.
        String errorMarker = isError ? "E" : "W";
        String fullMsg = errorMarker + errorMessage;
        SpannableString ss = new SpannableString(fullMsg);
        int color = getResources().getColor(colorIdRes);
        // The span covers the whole string, marker included.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
        return ss;
    }

    /**
     * Assigns the sorted test groups to the three rows in order and subscribes each row to its
     * group's reports. For example, with two groups, the first sorted group goes to testGroup1View
     * and the second to testGroup2View, while testGroup3View is left over and made invisible.
     * Groups beyond the third are ignored. The returned container lets the caller dispose all
     * report subscriptions together.
     */
    private CompositeDisposable initSpeedTestViews() {
        // Clears values left from the previous resume before new reports arrive.
        testGroup1View.setValue("");
        testGroup2View.setValue("");
        testGroup3View.setValue("");
        CompositeDisposable localCompositeDisposable = new CompositeDisposable();
        Queue<DiagnosticItemView> diagnosticItemViewQueue = new ArrayDeque<>();
        diagnosticItemViewQueue.add(testGroup1View);
        diagnosticItemViewQueue.add(testGroup2View);
        diagnosticItemViewQueue.add(testGroup3View);
        List<TestGroup> testGroups = speedTestController.getTestGroup();
        // Sorts the list returned by the controller itself, in TestGroup's natural order.
        Collections.sort(testGroups);
        for (TestGroup testGroup : testGroups) {
            if (diagnosticItemViewQueue.isEmpty()) {
                break;
            } else {
                DiagnosticItemView viewToShow = diagnosticItemViewQueue.remove();
                viewToShow.setVisibility(View.VISIBLE);
                // The group's title is used as the name of a string resource, not as display text.
                String testGroupTitle = ResourceHelper.getStringResourceByName(
                        getActivity(),
                        testGroup.getTitle(),
                        "string");
                viewToShow.setTitle(testGroupTitle);
                // Each call makes a new progress bar for the row, so a resume does not reuse one
                // from an earlier cycle.
                DotsProgressBar progressBar = new DotsProgressBar(getActivity());
                viewToShow.setProgressBar(progressBar);
                viewToShow.showProgressBar();
                // Each lambda captures its own row, so reports for this group ID reach only the
                // row assigned to it.
                Disposable disposable = speedTestController
                        .getReportByGroup(testGroup.getId())
                        .subscribe(
                                report -> showReport(report, viewToShow),
                                throwable -> {},
                                () -> {});
                localCompositeDisposable.add(disposable);
            }
        }
        // Rows left without a group become INVISIBLE, not GONE, so they keep their space in the
        // layout.
        for (DiagnosticItemView viewToHide : diagnosticItemViewQueue) {
            viewToHide.setVisibility(View.INVISIBLE);
        }
        return localCompositeDisposable;
    }

    /**
     * Only rows that were made visible, meaning those assigned a test group, get the progress bar.
     * Unused rows stay hidden.
     */
    private void showProgressBars() {
        if (testGroup1View.getVisibility() == View.VISIBLE) {
            testGroup1View.showProgressBar();
        }
        if (testGroup2View.getVisibility() == View.VISIBLE) {
            testGroup2View.showProgressBar();
        }
        if (testGroup3View.getVisibility() == View.VISIBLE) {
            testGroup3View.showProgressBar();
        }
    }

    private void showMacAddresses() {
        String ethMac = formatMacAddress(macInfo.getEthMacAddress());
        ethernetMacView.setValue(ethMac);
        String wifiMac = formatMacAddress(macInfo.getWifiMacAddress());
        wifiMacView.setValue(wifiMac);
    }

    private String formatMacAddress(String mac) {
        // Null and empty addresses are both shown as "-".
        return mac == null || mac.isEmpty() ? "-" : mac;
    }

}
