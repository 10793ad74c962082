/*
 * Re-exports resource ids from the generated R class of another package under nested classes named
 * after R's own groups, so code in this package can write Resources.id.Clock instead of importing
 * that R. Each int constant holds the same value as its R field, except three date view ids set to
 * NO_RESOURCE. The styleable int[] fields are the same array objects as R's, since assigning an
 * array copies only the reference.
 */
package tv.sybedor.mediaapp_launcher;

import tv.dorlanex.R;

/**
 * Shares its simple name with android.content.res.Resources, so a file that needs both must import
 * one and fully qualify the other. Each constant here must name an existing R field; deleting a
 * resource from the XML removes that field and stops this class from compiling until the line goes
 * too.
 */
public class Resources {
    /**
     * Equals View.NO_ID, and View.findViewById returns null for that value without searching. -1
     * is outside the range aapt assigns to app resources, so comparing against this constant tells
     * an unmapped id from a real one.
     */
    public static final int NO_RESOURCE = -1;

    /**
     * Dimension ids are keys, not sizes: the framework's getDimensionPixelSize turns _15sdp into
     * pixels for the current screen density.
     */
    public static class dimen {
        public final static int _15sdp = R.dimen._15sdp;
    }

    /**
     * Holds two kinds of value: int[] attribute sets with their index constants, which are used
     * when reading a TypedArray, and two R.style ids that are not indices at all.
     */
    public static class styleable {
        /**
         * Pass this array to obtainStyledAttributes; positions in the returned TypedArray match
         * the CustomFontTextView_ constants below.
         */
        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
        /**
         * Valid only as an index into the CustomFontTextView TypedArray. getString with it returns
         * null when the view's XML omits the attribute, so a caller needs its own fallback.
         */
        public final static int CustomFontTextView_customFont = R.styleable.CustomFontTextView_customFont;
        /**
         * getBoolean with this index takes an explicit default, which it returns when the XML sets
         * no hasFocusAnimation.
         */
        public final static int CustomFontTextView_hasFocusAnimation = R.styleable.CustomFontTextView_hasFocusAnimation;

        public static final int[] CustomVersionTextView = R.styleable.CustomVersionTextView;
        /**
         * Valid only against a TypedArray built from CustomVersionTextView. Its value comes from
         * that array's own ordering, so using CustomFontTextView_customFont in its place can read
         * a different attribute even though both names end in customFont.
         */
        public final static int CustomVersionTextView_customFont = R.styleable.CustomVersionTextView_customFont;

        public static final int[] DiagnosticItemView = R.styleable.DiagnosticItemView;
        /**
         * titleText and valueText are attribute indices, not view ids; the DiagnosticItemTitle and
         * DiagnosticItemValue constants in id are unrelated numbers.
         */
        public final static int DiagnosticItemView_titleText = R.styleable.DiagnosticItemView_titleText;
        public final static int DiagnosticItemView_valueText = R.styleable.DiagnosticItemView_valueText;
        public final static int DiagnosticItemView_valueTextSize = R.styleable.DiagnosticItemView_valueTextSize;

        /**
         * An R.style id, not a styleable index, despite its place here; pass it where a style
         * resource id is expected and never as a TypedArray index.
         */
        public final static int DefaultAppRadioButton = R.style.DefaultAppRadioButton;
        /**
         * A style from the AppCompat library, whose resources are merged into R; as a theme id it
         * can be passed as the themeResId argument of AlertDialog.Builder.
         */
        public final static int Theme_AppCompat_Light_Dialog_Alert = R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    /**
     * A non-static nested class, but its constants are static, so Resources.id.Root is read
     * without any instance. findViewById returns null for an id absent from the inflated tree, and
     * when several views share an id it returns the first one found depth-first.
     */
    public class id {
        public final static int Root = R.id.Root;
        public final static int ContentView = R.id.ContentView;
        public final static int Title = R.id.Title;
        public final static int TitleText = R.id.TitleText;
        public final static int SubtitleText = R.id.SubtitleText;
        public final static int TitleTextRight = R.id.TitleTextRight;
        public final static int BgTop = R.id.BgTop;
        public final static int BgBottom = R.id.BgBottom;
        // Clock
        public final static int Clock = R.id.Clock;
        public final static int Hours = R.id.Hours;
        public final static int Minutes = R.id.Minutes;
        public final static int Colon = R.id.Colon;
        /**
         * Date maps to a real view id, while WeekDay, Day and Month below do not.
         */
        public final static int Date = R.id.Date;
        /**
         * Set to NO_RESOURCE, so findViewById(WeekDay) returns null and any code that reads this
         * view must check for null before using it.
         */
        public final static int WeekDay = NO_RESOURCE;
        /**
         * Day, Month and WeekDay all hold -1, so they cannot be told apart by id, and a switch
         * over view ids cannot list more than one of them as case labels, since duplicate constant
         * labels fail to compile.
         */
        public final static int Day = NO_RESOURCE;
        public final static int Month = NO_RESOURCE;
        public final static int BatteryCharge = R.id.BatteryCharge;
        public final static int BatteryChargeText = R.id.BatteryChargeText;
        // ApplicationCell
        public final static int ApplicationIcon = R.id.ApplicationIcon;
        public final static int ApplicationName = R.id.ApplicationName;
        // AskUpdate
        public final static int AskUpdateTitle = R.id.AskUpdateTitle;
        public final static int AskUpdateSubtitle = R.id.AskUpdateSubtitle;
        /**
         * Each of these ids needs its own lookup on the view tree that contains it; a lookup on a
         * tree inflated from another layout returns null.
         */
        public final static int AskUpdate2Update = R.id.AskUpdate2Update;
        public final static int AskUpdate2Delay = R.id.AskUpdate2Delay;
        public final static int AskUpdate1Update = R.id.AskUpdate1Update;
        public final static int AskUpdateButtonsPlace = R.id.AskUpdateButtonsPlace;
        // Updating info
        public final static int UpdatingTitle = R.id.UpdatingTitle;
        // About
        public final static int AboutCopyright = R.id.AboutCopyright;
        public final static int AboutServiceTitle = R.id.AboutServiceTitle;
        // Update info
        public final static int UpdateMediaappInfo = R.id.UpdateMediaappInfo;
        public final static int CurrentApplicationVersion = R.id.CurrentApplicationVersion;
        public final static int AvailableApplicationVersion = R.id.AvailableApplicationVersion;
        public final static int UpdateLauncher = R.id.UpdateLauncher;
        public final static int UpdateLauncherInfo = R.id.UpdateLauncherInfo;
        public final static int UpdateLauncherDivider = R.id.UpdateLauncherDivider;
        public final static int CurrentLauncherVersion = R.id.CurrentLauncherVersion;
        public final static int AvailableLauncherVersion = R.id.AvailableLauncherVersion;
        public final static int UpdateFirmware = R.id.UpdateFirmware;
        public final static int UpdateFirmwareInfo = R.id.UpdateFirmwareInfo;
        public final static int UpdateFirmwareDivider = R.id.UpdateFirmwareDivider;
        public final static int CurrentFirmwareVersion = R.id.CurrentFirmwareVersion;
        public final static int AvailableFirmwareVersion = R.id.AvailableFirmwareVersion;
        public final static int UpdateApplication = R.id.UpdateApplication;
        public final static int UpdateApplicationDivider = R.id.UpdateApplicationDivider;
        // Battery
        public final static int BatteryLowIcon = R.id.BatteryLowIcon;
        public final static int BatteryChargingIcon = R.id.BatteryChargingIcon;
        public final static int BatteryIcon = R.id.BatteryIcon;
        // Default app settings
        public final static int ApplicationsButton = R.id.ApplicationsButton;
        /**
         * These keep R's snake_case field names. Renaming a constant here renames only this alias;
         * the android:id in the XML and the R field keep their own names.
         */
        public final static int select_main_app = R.id.select_main_app;
        public final static int radio_group = R.id.radio_group;
        // All Applications
        public final static int AllApplications = R.id.AllApplications;
        public final static int AllApplicationsList = R.id.AllApplicationsList;
        // Silent install
        public final static int SilentInstallText = R.id.SilentInstallText;
        public final static int SilentInstallTextAnimated = R.id.SilentInstallTextAnimated;
        // Diagnostic
        public static final int DiagnosticTitle = R.id.DiagnosticTitle;
        public static final int DiagnosticProgressBarLayout = R.id.DiagnosticProgressBarLayout;
        public static final int DiagnosticItemTitle = R.id.DiagnosticItemTitle;
        public static final int DiagnosticItemValue = R.id.DiagnosticItemValue;
        public static final int DiagnosticCurrentTime = R.id.DiagnosticCurrentTime;
        public static final int DiagnosticLauncherVersion = R.id.DiagnosticLauncherVersion;
        public static final int DiagnosticMediaAppVersion = R.id.DiagnosticMediaAppVersion;
        public static final int DiagnosticFirmwareVersion = R.id.DiagnosticFirmwareVersion;
        public static final int DiagnosticAndroidVersion = R.id.DiagnosticAndroidVersion;
        public static final int DiagnosticWifiMac = R.id.DiagnosticWifiMac;
        public static final int DiagnosticEthernetMac = R.id.DiagnosticEthernetMac;
        public static final int DiagnosticConnectionType = R.id.DiagnosticConnectionType;
        public static final int DiagnosticConnectionTime = R.id.DiagnosticConnectionTime;
        public static final int DiagnosticStbModel = R.id.DiagnosticStbModel;
        public static final int DiagnosticIpAddress = R.id.DiagnosticIpAddress;
        public static final int DiagnosticGatewayAddress = R.id.DiagnosticGatewayAddress;
        public static final int DiagnosticDns1Address = R.id.DiagnosticDns1Address;
        public static final int DiagnosticDns2Address = R.id.DiagnosticDns2Address;
        public static final int DiagnosticDnsSpeed = R.id.DiagnosticDnsSpeed;
        public static final int DiagnosticUserLogin = R.id.DiagnosticUserLogin;
        public static final int DiagnosticUserOperator = R.id.DiagnosticUserOperator;
        public static final int DiagnosticTimeZone = R.id.DiagnosticTimeZone;
        public static final int DiagnosticDownloadingSpeed = R.id.DiagnosticDownloadingSpeed;
        // Screen log
        public static final int ScreenLog = R.id.ScreenLog;
        public static final int ScreenLogPlace = R.id.ScreenLogPlace;
        // System software update
        public static final int system_software_update_relative_layout = R.id.system_software_update_relative_layout;
        public static final int system_software_update_title = R.id.system_software_update_title;
        public static final int system_software_update_subtitle = R.id.system_software_update_subtitle;
        public static final int system_software_update_version = R.id.system_software_update_version;
        public static final int system_software_update_hint = R.id.system_software_update_hint;
    }

    /**
     * Resolve these through ContextCompat.getDrawable or setBackgroundResource.
     * drawable.button_focus and color.button_focus are different resources with different ids
     * despite the shared name.
     */
    public class drawable {
        public final static int ic_launcher = R.drawable.ic_launcher;
        public final static int button_focus = R.drawable.button_focus;
        public final static int button_selector = R.drawable.button_selector;
        public final static int radio_button = R.drawable.radio_button;
    }

    /**
     * Each name is the file name under res/layout, prefix included, because R.layout fields take
     * the file names. Inflating with LayoutInflater.inflate(id, parent, false) applies layout
     * params suited to the parent without attaching the result.
     */
    public class layout {
        public static final int tv_sybedor_mediaapp_launcher_main = R.layout.tv_sybedor_mediaapp_launcher_main;
        public static final int tv_sybedor_mediaapp_launcher_background = R.layout.tv_sybedor_mediaapp_launcher_background;
        public static final int tv_sybedor_mediaapp_launcher_ask_update = R.layout.tv_sybedor_mediaapp_launcher_ask_update;
        /**
         * The buttons_1 and buttons_2 layouts have separate ids, and inflating one does not bring
         * in the views of the other.
         */
        public static final int tv_sybedor_mediaapp_launcher_ask_update_buttons_1 = R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_1;
        public static final int tv_sybedor_mediaapp_launcher_ask_update_buttons_2 = R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_2;
        public static final int tv_sybedor_mediaapp_launcher_about = R.layout.tv_sybedor_mediaapp_launcher_about;
        public static final int tv_sybedor_mediaapp_launcher_title = R.layout.tv_sybedor_mediaapp_launcher_title;
        public static final int tv_sybedor_mediaapp_launcher_service = R.layout.tv_sybedor_mediaapp_launcher_service;
        public static final int tv_sybedor_mediaapp_launcher_updating = R.layout.tv_sybedor_mediaapp_launcher_updating;
        public static final int tv_sybedor_mediaapp_launcher_application_cell = R.layout.tv_sybedor_mediaapp_launcher_application_cell;
        public static final int tv_sybedor_mediaapp_launcher_clock = R.layout.tv_sybedor_mediaapp_launcher_clock;
        public static final int tv_sybedor_mediaapp_launcher_default_app = R.layout.tv_sybedor_mediaapp_launcher_default_app;
        public static final int tv_sybedor_mediaapp_launcher_all_applications = R.layout.tv_sybedor_mediaapp_launcher_all_applications;
        public static final int tv_sybedor_mediaapp_launcher_firmware_update = R.layout.tv_sybedor_mediaapp_launcher_firmware_update;
        public static final int tv_sybedor_mediaapp_launcher_silent_install = R.layout.tv_sybedor_mediaapp_launcher_silent_install;
        public static final int tv_sybedor_mediaapp_launcher_diagnostic_item = R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item;
        /**
         * diagnostic and diagnostic_item are distinct layouts; inflating the first does not create
         * rows from the second.
         */
        public static final int tv_sybedor_mediaapp_launcher_diagnostic = R.layout.tv_sybedor_mediaapp_launcher_diagnostic;
        public static final int tv_sybedor_mediaapp_launcher_screen_log = R.layout.tv_sybedor_mediaapp_launcher_screen_log;
    }

    /**
     * These are color resource ids, not ARGB values: read them with ContextCompat.getColor first.
     * Passing the id itself to setBackgroundColor paints the id's bits as a color.
     */
    public class color {
        public static final int fade = R.color.fade;
        public static final int available_update_bg = R.color.available_update_bg;
        public static final int about_no_update = R.color.about_no_update;
        public static final int about_update = R.color.about_update;
        public static final int all_applications_background = R.color.all_applications_background;
        /**
         * test through test3 are four independent color resources, and nothing in this class ties
         * them together.
         */
        public static final int test = R.color.test;
        public static final int test1 = R.color.test1;
        public static final int test2 = R.color.test2;
        public static final int test3 = R.color.test3;
        public static final int button_focus = R.color.button_focus;
        public static final int diagnostic_warning = R.color.diagnostic_warning;
        public static final int diagnostic_error = R.color.diagnostic_error;
        public static final int log_text = R.color.log_text;
        public static final int transparent = R.color.transparent;
    }

    /**
     * Resolve these with getString, or pass them to TextView.setText(int). Concatenating an id
     * into text shows its number rather than the string.
     */
    public class string {
        public final static int app_name = R.string.app_name;
        public final static int title = R.string.title;
        public final static int subtitle = R.string.subtitle;
        public final static int title_loading = R.string.title_loading;
        public final static int subtitle_loading = R.string.subtitle_loading;
        public final static int title_error_time = R.string.title_error_time;
        public final static int subtitle_error_time = R.string.subtitle_error_time;
        public final static int title_error_internet = R.string.title_error_internet;
        public final static int subtitle_error_internet = R.string.subtitle_error_internet;
        public final static int title_error_service = R.string.title_error_service;
        public final static int subtitle_error_service = R.string.subtitle_error_service;
        public final static int subtitle_install = R.string.subtitle_install;
        public final static int subtitle_update_app = R.string.subtitle_update_app;
        public final static int subtitle_update_firmware = R.string.subtitle_update_firmware;
        public final static int subtitle_update_launcher = R.string.subtitle_update_launcher;
        public final static int subtitle_delete_app = R.string.subtitle_delete_app;
        public final static int about_install = R.string.about_install;
        public final static int about_update = R.string.about_update;
        public final static int ask_update_title = R.string.ask_update_title;
        /**
         * forced and delay subtitles are separate ids for each update kind, so showing a different
         * message means choosing a different constant, not formatting the same one.
         */
        public final static int ask_update_subtitle_forced = R.string.ask_update_subtitle_forced;
        public final static int ask_update_subtitle_forced_launcher = R.string.ask_update_subtitle_forced_launcher;
        public final static int ask_update_delay = R.string.ask_update_delay;
        public final static int ask_update_subtitle_delay = R.string.ask_update_subtitle_delay;
        public final static int ask_update_subtitle_delay_launcher = R.string.ask_update_subtitle_delay_launcher;
        public final static int ask_update_update = R.string.ask_update_update;
        public final static int about_title = R.string.about_title;
        public final static int about_desc = R.string.about_desc;
        public final static int about_service = R.string.about_service;
        public final static int about_updating = R.string.about_updating;
        public final static int about_mediaapp_version = R.string.about_mediaapp_version;
        public final static int about_launcher_version = R.string.about_launcher_version;
        public final static int about_mediaapp_no_version = R.string.about_mediaapp_no_version;
        public final static int about_mediaapp_current_version = R.string.about_mediaapp_current_version;
        public final static int about_mediaapp_next_version = R.string.about_mediaapp_next_version;
        public final static int about_launcher_current_version = R.string.about_launcher_current_version;
        public final static int about_launcher_next_version = R.string.about_launcher_next_version;
        public final static int settings = R.string.settings;
        public final static int applications = R.string.applications;
        public final static int about_copyright = R.string.about_copyright;
        public final static int subtitle_no_mediaapp = R.string.subtitle_no_mediaapp;
        public final static int ask_update_title_launcher = R.string.ask_update_title_launcher;
        public final static int update_newest_version = R.string.update_newest_version;
        public final static int update_mediaapp_version = R.string.update_mediaapp_version;
        public final static int update_launcher_version = R.string.update_launcher_version;
        public final static int update_has_new_version = R.string.update_has_new_version;
        /**
         * Four separate ids suffixed 0 to 3. R ids are not guaranteed to follow this order, so
         * stepping through them needs an explicit array or switch rather than
         * pm_install_animated_0 plus an offset.
         */
        public final static int pm_install = R.string.pm_install;
        public final static int pm_install_animated_0 = R.string.pm_install_animated_0;
        public final static int pm_install_animated_1 = R.string.pm_install_animated_1;
        public final static int pm_install_animated_2 = R.string.pm_install_animated_2;
        public final static int pm_install_animated_3 = R.string.pm_install_animated_3;
        public final static int diagnostic = R.string.diagnostic;
        public final static int diagnostic_current_time = R.string.diagnostic_current_time;
        public final static int diagnostic_launcher_version = R.string.diagnostic_launcher_version;
        public final static int diagnostic_mediaapp_version = R.string.diagnostic_mediaapp_version;
        public final static int diagnostic_firmware_version = R.string.diagnostic_firmware_version;
        public final static int diagnostic_android_version = R.string.diagnostic_android_version;
        public final static int diagnostic_wifi_mac = R.string.diagnostic_wifi_mac;
        public final static int diagnostic_ethernet_mac = R.string.diagnostic_ethernet_mac;
        public final static int diagnostic_connection_type = R.string.diagnostic_connection_type;
        public final static int diagnostic_con_type_wifi = R.string.diagnostic_con_type_wifi;
        public final static int diagnostic_con_type_ethernet = R.string.diagnostic_con_type_ethernet;
        public final static int diagnostic_not_connected = R.string.diagnostic_not_connected;
        public final static int diagnostic_ip_address = R.string.diagnostic_ip_address;
        public final static int diagnostic_gateway = R.string.diagnostic_gateway;
        public final static int diagnostic_dns1 = R.string.diagnostic_dns1;
        public final static int diagnostic_dns2 = R.string.diagnostic_dns2;
        public final static int diagnostic_user_login = R.string.diagnostic_user_login;
        public final static int diagnostic_time_zone = R.string.diagnostic_time_zone;
        public final static int diagnostic_stb = R.string.diagnostic_stb;
        public final static int subtitle_internet_error = R.string.subtitle_internet_error;
        public final static int subtitle_update = R.string.subtitle_update;
        public final static int diagnostic_provider = R.string.diagnostic_provider;
        public final static int system_software_error_delete = R.string.system_software_error_delete;
        public final static int system_software_error_nospace = R.string.system_software_error_nospace;
        public final static int system_software_error_restart = R.string.system_software_error_restart;
        public final static int system_software_error_general = R.string.system_software_error_general;
        public final static int system_software_error_subtitle = R.string.system_software_error_subtitle;
        public final static int system_software_update_progress = R.string.system_software_update_progress;
        public final static int system_software_update_hint_1 = R.string.system_software_update_hint_1;
        public final static int system_software_update_hint_2 = R.string.system_software_update_hint_2;
        public final static int system_software_update_version = R.string.system_software_update_version;
        public final static int ask_update_subtitle_delay_google_services = R.string.ask_update_subtitle_delay_google_services;
        public final static int ask_update_subtitle_forced_google_services = R.string.ask_update_subtitle_forced_google_services;
        public final static int ask_update_title_google_services = R.string.ask_update_title_google_services;
        public final static int ask_update_title_firmware = R.string.ask_update_title_firmware;
        public final static int ask_update_subtitle_delay_firmware = R.string.ask_update_subtitle_delay_firmware;
        public final static int ask_update_subtitle_forced_firmware = R.string.ask_update_subtitle_forced_firmware;
        public final static int update_firmware_version = R.string.update_firmware_version;
        // Month names
        public final static int of_january = R.string.of_january;
        public final static int of_february = R.string.of_february;
        public final static int of_march = R.string.of_march;
        public final static int of_april = R.string.of_april;
        public final static int of_may = R.string.of_may;
        public final static int of_june = R.string.of_june;
        public final static int of_july = R.string.of_july;
        public final static int of_august = R.string.of_august;
        public final static int of_september = R.string.of_september;
        public final static int of_october = R.string.of_october;
        public final static int of_november = R.string.of_november;
        public final static int of_december = R.string.of_december;
        // Week days
        public final static int Monday = R.string.Monday;
        public final static int Tuesday = R.string.Tuesday;
        public final static int Wednesday = R.string.Wednesday;
        public final static int Thursday = R.string.Thursday;
        public final static int Friday = R.string.Friday;
        public final static int Saturday = R.string.Saturday;
        public final static int Sunday = R.string.Sunday;
    }

    /**
     * Property-animator ids from res/animator, loaded with AnimatorInflater.loadAnimator;
     * AnimationUtils.loadAnimation expects the view-animation ids in anim below instead.
     */
    public class animator {
        public final static int bg = R.animator.bg;
    }

    /**
     * View-animation ids, loaded with AnimationUtils.loadAnimation and started on a View. Each
     * in/out pair, such as window_appear and window_hide, consists of two independent resources.
     */
    public class anim {
        public static final int window_appear = R.anim.window_appear;
        public static final int window_hide = R.anim.window_hide;
        public static final int subtitle = R.anim.subtitle;
        public static final int subtitle_long = R.anim.subtitle_long;
        public static final int bg_switch = R.anim.bg_switch;
        public static final int button_unfocus = R.anim.button_unfocus;
        public static final int clock_visible = R.anim.clock_visible;
        public static final int clock_invisible = R.anim.clock_invisible;
        public static final int button_unfocus_stay = R.anim.button_unfocus_stay;
        public static final int icon_fade_in = R.anim.icon_fade_in;
        public static final int icon_fade_out = R.anim.icon_fade_out;
    }
}
