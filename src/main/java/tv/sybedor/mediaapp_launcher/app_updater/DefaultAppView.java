/*
 * Lets the user pick the default app from the configured candidates that are installed. show()
 * resolves each candidate: with none installed it closes the choice, with one it applies that app
 * directly, and with several it opens a dialog of radio buttons sorted by package name. Applying a
 * choice writes it through DefaultAppData, then calls SetDefaultApp on the activity's
 * DefaultAppUpdater, which reads it back. hide and processKeyUp do nothing.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.dorlanex.R;

public class DefaultAppView implements IFragmentView {

    private MainActivity m_activity;
    private ArrayList<AppConfiguration.PackageDefaultAppData> m_defaultAppsList = new ArrayList<>();

    public void SetActivity(MainActivity activity) {
        m_activity = activity;
    }

    public void SetDefaultAppsList(ArrayList<AppConfiguration.PackageDefaultAppData> appsList) {
        m_defaultAppsList = appsList;
    }

    @Override
    public String getTag() {
        return this.getClass().getName();
    }

    @Override
    public void show() {

        // An empty candidate list returns without closing the choice, unlike the no-installed-app
        // case below.
        if (m_defaultAppsList.isEmpty()) {
            return;
        }

        final ArrayList<InstalledApplication> apps = new ArrayList<>();
        for (AppConfiguration.PackageDefaultAppData appData : m_defaultAppsList) {
            InstalledApplication app = InstalledApplicationsList.app(m_activity, appData.packageId);
            if (app != null) {
                apps.add(app);
            }
        }

        if (apps.isEmpty()) {
            m_activity.closeDefaultAppChoice();
            return;
        } else if (apps.size() == 1) {

            // Writing and reapplying happen only when the app differs from the current default.
            if (!MediaAppPackage.GetPackageName().equals(apps.get(0).packageName())) {
                DefaultAppData.writePackageNameAndLabelToFile(apps.get(0), m_activity);
                m_activity.getDefaultAppUpdater().SetDefaultApp();
            }
            m_activity.closeDefaultAppChoice();
            return;
        }

        // Ordered by package name, not by the label shown on each button.
        Collections.sort(apps, (o1, o2) -> o1.packageName().compareTo(o2.packageName()));

        Context dialogContext = new ContextThemeWrapper(m_activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        LayoutInflater inflater = m_activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_default_app, null, false);

        final RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        final TextView selectMainAppView = view.findViewById(R.id.select_main_app);

        ContextThemeWrapper ctw = new ContextThemeWrapper(m_activity, R.style.DefaultAppRadioButton);

        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        // The window is sized after show(); measure(0, 0) passes unspecified specs, so the dialog
        // width is the heading text's natural width.
        alertDialog.show();

        selectMainAppView.measure(0, 0);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setLayout(selectMainAppView.getMeasuredWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Cancelling the dialog, e.g. with Back, also closes the choice.
        alertDialog.setOnCancelListener(dialog -> m_activity.closeDefaultAppChoice());

        for (InstalledApplication app : apps) {

            RadioButton radioButton = new RadioButton(ctw);

            // Apps with an empty label are listed by package name.
            if (TextUtils.isEmpty(app.label())) {
                radioButton.setText(app.packageName());
            } else {
                radioButton.setText(app.label());
            }

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            radioButton.setLayoutParams(layoutParams);
            radioGroup.addView(radioButton);

            // The current default starts checked and focused.
            if (MediaAppPackage.GetPackageName().equals(app.packageName())) {
                radioButton.setChecked(true);
                radioButton.requestFocus();
            }

            radioButton.setBackground(m_activity.getResources().getDrawable(R.drawable.radio_button));

            // Unchecks every other button in the group before applying the clicked app, so only
            // one shows as checked.
            radioButton.setOnClickListener(clickedView -> {

                RadioButton rb = (RadioButton) clickedView;
                int count = radioGroup.getChildCount();
                for (int i = 0; i < count; ++i) {
                    View o = radioGroup.getChildAt(i);
                    if (o instanceof RadioButton && o != rb) {
                        ((RadioButton) o).setChecked(false);
                    }
                }

                // Clicking the current default skips the write and only closes the dialog.
                if (!MediaAppPackage.GetPackageName().equals(app.packageName())) {
                    DefaultAppData.writePackageNameAndLabelToFile(app, m_activity);
                    m_activity.getDefaultAppUpdater().SetDefaultApp();
                }

                m_activity.closeDefaultAppChoice();
                alertDialog.dismiss();
            });
        }
    }

    @Override
    public void hide() {

    }

    /**
     * Every key is reported as unhandled.
     */
    @Override
    public boolean processKeyUp(int keyCode) {
        return false;
    }
}
