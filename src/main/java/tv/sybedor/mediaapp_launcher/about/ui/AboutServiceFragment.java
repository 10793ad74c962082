package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import tv.dorlanex.R;

public class AboutServiceFragment extends Fragment {
    private static final String YEAR_MARKER = "%CURRENT_YEAR%";
    private static final int FIRST_RELEASE_YEAR = 2017;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_service, container, false);

        TextView copyRightView = view.findViewById(R.id.AboutCopyright);
        String copyRight = copyRightView.getText().toString();
        // The text is rewritten only when the layout's string contains the marker, and replace()
        // substitutes every occurrence.
        if (copyRight.contains(YEAR_MARKER)) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // A device clock set to a year before FIRST_RELEASE_YEAR shows FIRST_RELEASE_YEAR
            // instead.
            year = (year < FIRST_RELEASE_YEAR) ? FIRST_RELEASE_YEAR : year;
            // Formatting uses the default locale, so the digits follow the device's locale.
            String yearStr = String.format(Locale.getDefault(), "%d", year);
            copyRight = copyRight.replace(YEAR_MARKER, yearStr);
            copyRightView.setText(copyRight);
        }

        return view;
    }

}
