/*
 * Identifies which set-top box the device is by parsing Build.DISPLAY and Build.MANUFACTURER, and
 * derives an app install strategy from that. Each check splits the display string into tokens,
 * requires at least three, and reads token 0 as the device name, token 1 as the board and token 2
 * as the firmware version; most checks also require the manufacturer to be exactly "Lifestream".
 * getModel folds many device names into one Model, getAppInstallMethod maps that Model to an
 * AppInstallMethod, and canUsePMInstall gives a yes/no answer from the per-family checks. No state
 * is kept: every call re-reads and re-splits the build strings, so calls can be made in any order.
 */
package tv.sybedor.mediaapp_launcher;

import android.os.Build;

public class KnownDevices {
    private static final String TAG = "tv.sybedor.mediaapp_launcher.KnownDevices";

    /**
     * Device token that isMTSBox accepts whatever the manufacturer is, while getModel maps it to
     * BOX115NA only when the manufacturer is "Lifestream".
     */
    private static final String MTS_BAD_REDBOX = "cheetah_oversea_p1-eng";

    private static final String REDBOX_FACTORY = "redbox";
    private static final String OURSTONE_FACTORY = "ourstone";



    /**
     * Install strategies that getAppInstallMethod picks from; PACKAGE_INSTALLER is its fallback
     * for any model without an explicit case.
     */
    public enum AppInstallMethod {
        PACKAGE_INSTALLER,
        PM_INSTALL_WITH_SU,
        PM_INSTALL_WITH_SYSTEM_KEY
    }

    /**
     * Exact, case-sensitive value that Build.MANUFACTURER must equal for nearly every device-name
     * check below; a build reporting "lifestream" fails all of them.
     */
    private static final String LIFESTREAM = "Lifestream";


    private static final String SMBOX_110 = "smbox110";
    private static final String SMBOX_111 = "smbox111";
    private static final String SMBOX_212 = "smbox212";
    private static final String SMBOX_212_L = "smbox212L";
    private static final String SMBOX_213 = "smbox213";
    private static final String SMBOX_213_L = "smbox213L";
    private static final String SMBOX_323_L = "smbox323L";
    private static final String SMBOX_213_LA = "smbox213LA";

    private static final String SUNCHIP_FACTORY = "sunchip";

    private static final String KANLEETEK_FACTORY = "kanleetek";
    private static final String AKADOBOX_115_NA = "akadobox115NA";
    private static final String SMBOX_115_NA = "smbox115NA";
    private static final String AKADOBOX_213_LA = "akadobox213LA";


    private static final String MGTSBOX_213_LA = "mgtsbox213LA";
    private static final String ALMABOX_213_LA = "almabox213LA";
    private static final String ALMABOX_213_LR3 = "almabox213LR3";
    private static final String TVPROGTEH_213_LA = "tvprogtech213LA";
    private static final String VCBOX_213_L = "vcbox213L";
    private static final String VCBOX_213_LA = "vcbox213LA";

    private static final String SMBOX_303_NA = "smbox303NA";
    private static final String SMBEAM_310_L = "sp310L";
    private static final String SMBOX_305_NA = "smbox305NA";
    private static final String SMBOX_306_RA = "smbox306RA";
    private static final String SMBOX_310_NA = "smbox310NA";
    private static final String SMBOX_313_MA = "smbox313MA";
    private static final String SMBOX_315_NA = "smbox315NA";
    private static final String SMBOX_316_RA = "smbox316RA";
    private static final String SMBOX_N_1 = "smboxn1";
    private static final String SMBOX_317_N = "smbox317N";

    private static final String SMBOX_412_NA = "smbox412NA";
    private static final String SMBOX_413_NA = "smbox413NA";


    private static final String MTSTVBOX = "mtstvbox";
    private static final String MTSTVBOX_213_LA = "mtstvbox213LA";
    private static final String MTSTVBOX_213_L = "mtstvbox213L";
    private static final String MTSTVBOX_213 = "mtstvbox213";
    private static final String MTSTVBOX_303_NA = "mtstvbox303NA";
    private static final String MTSTVBOX_315_NA = "mtstvbox315NA";
    private static final String MTSTVBOX_317_N = "mtstvbox317N";

    private static final String OTVBOX_303_NA = "otvbox303NA";
    private static final String OTVBOX_306_RA = "otvbox306RA";
    private static final String OTVBOX_317_N = "otvbox317N";

    private static final String TTKBOX_303_NA = "ttkbox303NA";
    private static final String TTKBOX_315_NA = "ttkbox315NA";
    private static final String TTKBOX_316_RA = "ttkbox316RA";
    private static final String TTKBOX_317_N = "ttkbox317N";
    private static final String TTKBOX_213 = "ttkbox213";
    private static final String TTKBOX_214 = "ttkbox214";
    private static final String TTKBOX_213_L = "ttkbox213L";

    private static final String SUNCHIP = "sunchip";


    private static final String SUNCHIP_DB = "sunchip-db";

    /**
     * Matched against token 1 of Build.DISPLAY, not token 0, and getModel checks it before the
     * manufacturer, so it is recognised on any manufacturer.
     */
    private static final String BOX905W2 = "RQ2A.210505.003";


    // taken from customized build.prop ro.build.display
    public enum Model {
        /**
         * getModel maps several device names to one constant here; for example both "smbox213LA"
         * and "vcbox213LA" become BOX213LA.
         */
        BOXN1,
        BOX110,
        BOX111,
        BOX115NA,
        BOX212,
        BOX212L,
        BOX213,
        BOX213L,
        BOX213LA,
        BOX213LR3,
        BOX214,
        BOX303NA,
        BOX305NA,
        BOX306RA,
        BOX310NA,
        BOX313MA,
        BOX315NA,
        BOX316RA,
        BOX317N,
        BOX323L,
        BOX412NA,
        BOX413NA,
        BEAM310L,
        BOX905W2,

        /**
         * Returned by getModel when there are fewer than three tokens, the manufacturer does not
         * match, or the device name has no case; getAppInstallMethod then falls to
         * PACKAGE_INSTALLER.
         */
        UNKNOWN;
    }

    /**
     * Answers from device-name family checks rather than from getModel, so the two paths can
     * disagree: "smbox213LA" yields false here because forcePackageInstaller wins, yet
     * getAppInstallMethod still returns PM_INSTALL_WITH_SU for it.
     */
    public static boolean canUsePMInstall() {
        // The two exclusions run before the family checks; the family lists include "smbox213LA",
        // so moving them after the return would let that device through.
        if(canUseSunchipSilentInstall()) {
            return false;
        }
        if( forcePackageInstaller()) {
            return false;
        }
            // Short-circuits on the first family that matches; each check re-splits Build.DISPLAY,
            // so the cost grows with the number of families tried.
            return
                    isSmotreshkaBox() ||
                            isSmotreshkaBoxFromNAG() ||
                            isSmotreshkaBeam() ||
                            isMTSBox() ||
                            isOTVBox() ||
                            isTTKBox() ||
                            isVirginBox();
    }

    /**
     * True only for Lifestream builds whose first token is "smbox213LA"; canUsePMInstall uses it
     * to veto pm install for that one device.
     */
    public static boolean forcePackageInstaller() {
        // Splits on a single space, so doubled spaces give empty tokens: "smbox213LA  b c" yields
        // four tokens with an empty token 1, and the device name still sits at index 0.
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        // The three-token minimum guards against short display strings, such as one with no
        // spaces, before index 0 is read.
        if (fingerPrintArgs.length >= 3) {
            // compareTo returning 0 means the strings are equal, so this is an exact,
            // case-sensitive match.
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0){
            if(fingerPrintArgs[0].compareTo(SMBOX_213_LA) ==0) {
                return true;
            }
            }
        }
        return false;
    }
    /**
     * Returns true only when the manufacturer matches and token 0 equals one of thirteen listed
     * device names; the checks are independent, so their order does not change the result.
     */
    public static boolean isSmotreshkaBox() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0){
                if(fingerPrintArgs[0].compareTo(SMBOX_110) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_111) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_212) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_212_L) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_213) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_213_L) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_213_LA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_303_NA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_306_RA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_316_RA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_313_MA) ==0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(SMBOX_315_NA) == 0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(SMBOX_317_N) ==0) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Matches the single device name "smboxn1", which getModel maps to BOXN1 and
     * getAppInstallMethod to PM_INSTALL_WITH_SU.
     */
    public static boolean isSmotreshkaBoxFromNAG() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0){
                if(fingerPrintArgs[0].compareTo(SMBOX_N_1) ==0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches only "sp310L", which getModel maps to BEAM310L.
     */
    public static boolean isSmotreshkaBeam() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0 ) {
                    if (fingerPrintArgs[0].compareTo(SMBEAM_310_L) == 0) {
                        return true;
                    }
                }
        }
        return false;
    }
    /**
     * Checks seven device names under the manufacturer guard, then one more name that is accepted
     * on any manufacturer.
     */
    public static boolean isMTSBox() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                if(fingerPrintArgs[0].compareTo(MTSTVBOX) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(MTSTVBOX_213) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(MTSTVBOX_213_L) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(MTSTVBOX_213_LA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(MTSTVBOX_303_NA) ==0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(MTSTVBOX_315_NA) == 0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(MTSTVBOX_317_N) == 0) {
                    return true;
                }
            }

            // Sits outside the manufacturer check, so a build from any maker whose first token is
            // "cheetah_oversea_p1-eng" counts here, provided there are at least three tokens.
            if(fingerPrintArgs[0].compareTo(MTS_BAD_REDBOX) ==0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts three device names for this family under the same three-token and manufacturer rules
     * as the other family checks.
     */
    public static boolean isOTVBox() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0 ) {
                if(fingerPrintArgs[0].compareTo(OTVBOX_303_NA) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(OTVBOX_306_RA) ==0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(OTVBOX_317_N) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts seven device names; "ttkbox214" also reaches the board and version test in
     * getAppInstallMethod through compareModel.
     */
    public static boolean isTTKBox() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0 ) {
                // TTK
                if(fingerPrintArgs[0].compareTo(TTKBOX_213) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(TTKBOX_213_L) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(TTKBOX_214) ==0) {
                    return true;
                }
                if(fingerPrintArgs[0].compareTo(TTKBOX_303_NA) ==0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(TTKBOX_315_NA) == 0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(TTKBOX_316_RA) == 0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(TTKBOX_317_N) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts two device names, which getModel maps to BOX213L and BOX213LA respectively.
     */
    public static boolean isVirginBox() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                // virgin box
                if (fingerPrintArgs[0].compareTo(VCBOX_213_L) == 0) {
                    return true;
                }
                if (fingerPrintArgs[0].compareTo(VCBOX_213_LA) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the raw first token, or an empty string when the manufacturer differs or fewer than
     * three tokens exist; unlike getBrandedModel it splits on single spaces and checks the
     * manufacturer.
     */
    public static String getLifestreamDevicesName() {
        String result = "";

        // Checks the manufacturer before splitting, so a non-matching maker returns "" without
        // parsing Build.DISPLAY.
        if (Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return  result;
        }
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            result = fingerPrintArgs[0];
        }
        return result;
    }

    /**
     * Maps the display string to a Model, falling back to UNKNOWN; for example Lifestream with
     * "mtstvbox315NA sunchip 123" returns BOX315NA.
     */
    public static Model getModel() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        if (fingerPrintArgs.length >= 3) {
            // Checked first and without the manufacturer guard, so any build whose token 1 equals
            // this value is BOX905W2 regardless of token 0.
            if(fingerPrintArgs[1].equals(BOX905W2)) {
                return Model.BOX905W2;
            }
            // This unbraced if governs the whole switch, so device names are mapped only for the
            // matching manufacturer.
            if (LIFESTREAM.equals(Build.MANUFACTURER))
            switch (fingerPrintArgs[0]) {
                case SMBOX_N_1:
                    return Model.BOXN1;
                case SMBOX_110:
                    return Model.BOX110;
                // Shares BOX110 with "smbox110", so both get PM_INSTALL_WITH_SU from
                // getAppInstallMethod.
                case MTSTVBOX:
                    return Model.BOX110;
                case SMBOX_111:
                    return Model.BOX111;
                case AKADOBOX_115_NA:
                    return Model.BOX115NA;
                case SMBOX_115_NA:
                    return Model.BOX115NA;
                case SMBOX_212:
                    return Model.BOX212;
                case SMBOX_212_L:
                    return Model.BOX212L;
                case SMBOX_213:
                    return Model.BOX213;
                case SMBOX_213_L:
                    return Model.BOX213L;
                case MTSTVBOX_213_L:
                    return Model.BOX213L;
                case AKADOBOX_213_LA:
                    return Model.BOX213LA;
                case SMBOX_213_LA:
                    return Model.BOX213LA;
                case MGTSBOX_213_LA:
                    return Model.BOX213LA;
                case ALMABOX_213_LA:
                    return Model.BOX213LA;
                case TVPROGTEH_213_LA:
                    return Model.BOX213LA;
                case MTSTVBOX_213_LA:
                    return Model.BOX213LA;
                case VCBOX_213_L:
                    return Model.BOX213L;
                case VCBOX_213_LA:
                    return Model.BOX213LA;

                case SMBOX_303_NA:
                    return Model.BOX303NA;
                case MTSTVBOX_303_NA:
                    return Model.BOX303NA;
                case OTVBOX_303_NA:
                    return Model.BOX303NA;
                case TTKBOX_303_NA:
                    return Model.BOX303NA;

                case SMBOX_305_NA:
                    return Model.BOX305NA;

                case SMBOX_306_RA:
                    return Model.BOX306RA;
                case OTVBOX_306_RA:
                    return Model.BOX306RA;

                case SMBOX_310_NA:
                    return Model.BOX310NA;
                case SMBOX_313_MA:
                    return Model.BOX313MA;
                case MTSTVBOX_315_NA:
                    return Model.BOX315NA;
                case TTKBOX_315_NA:
                    return Model.BOX315NA;
                case SMBOX_315_NA:
                    return Model.BOX315NA;
                case TTKBOX_316_RA:
                    return Model.BOX316RA;
                case SMBOX_316_RA:
                    return Model.BOX316RA;
                case MTSTVBOX_317_N:
                    return Model.BOX317N;
                case OTVBOX_317_N:
                    return Model.BOX317N;
                case TTKBOX_317_N:
                    return Model.BOX317N;

                case SMBOX_317_N:
                    return Model.BOX317N;
                case SMBOX_323_L:
                    return Model.BOX323L;
                case SMBOX_412_NA:
                    return Model.BOX412NA;
                case SMBOX_413_NA:
                    return Model.BOX413NA;

                case SMBEAM_310_L:
                    return Model.BEAM310L;

                case MTSTVBOX_213:
                    return Model.BOX213;

                case ALMABOX_213_LR3:
                    return Model.BOX213LR3;

                case TTKBOX_214:
                    return Model.BOX214;
                case TTKBOX_213:
                    return Model.BOX213;
                case TTKBOX_213_L:
                    return Model.BOX213L;

                // Reached only under the manufacturer guard, unlike the same name in isMTSBox, so
                // on another maker this build is UNKNOWN here but still counts for isMTSBox.
                case MTS_BAD_REDBOX:
                    return Model.BOX115NA;

            }
        }
        // Covers fewer than three tokens, a manufacturer mismatch and unlisted device names alike.
        return Model.UNKNOWN;
    }

    /**
     * Derives the strategy solely from getModel, with one extra fingerprint test for BOX214; it
     * does not consult forcePackageInstaller or canUsePMInstall.
     */
    public static AppInstallMethod getAppInstallMethod() {
        AppInstallMethod result;
        Model model = getModel();
        // Grouping is by result: older 11x, 212 and 213 boards get PM_INSTALL_WITH_SU except
        // BOX213LR3, while the 3xx and 4xx boards, BEAM310L and BOX115NA get
        // PM_INSTALL_WITH_SYSTEM_KEY.
        switch (model) {
            case BOX110:
            case BOX111:
            case BOX212:
            case BOX212L:
            case BOXN1:
                result =  AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX213:
            case BOX213LA:
                result =  AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX213LR3:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX213L:
                result =  AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BOX303NA:
            case BOX305NA:
            case BOX306RA:
            case BOX310NA:
            case BOX316RA:
            case BOX323L:
            case BOX313MA:
            case BOX315NA:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case BOX317N:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case BOX412NA:
            case BOX413NA:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            // Defaults to the system key and switches to su only for one exact fingerprint:
            // Lifestream, "ttkbox214 sunchip 20171026".
            case BOX214:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                // The last argument is compared with the literal "default" inside compareModel, so
                // passing "default" makes that term always true.
                if (compareModel(TTKBOX_214, SUNCHIP, "20171026", "default"))
                    result = AppInstallMethod.PM_INSTALL_WITH_SU;
                break;
            case BEAM310L:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;
            case BOX115NA:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            // BOX905W2 and UNKNOWN have no case and land here, as would any Model constant added
            // without a case.
            default:
                result = AppInstallMethod.PACKAGE_INSTALLER;
        }
        return  result;
    }

    /**
     * True only when manufacturer, device, board and version token all match the fixed values
     * exactly; a fourth token or more is ignored, and "ttkbox213L sunchip 20170606" returns false.
     */
    public static boolean isTTK213LSunchip20170605() {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        final int DEVICE_STBOOT = 0;
        final int BOARD_BOOTSF = 1;
        final int VERSION_REAL_TIME_TS = 2;
        if (fingerPrintArgs.length >= 3) {
            String device = fingerPrintArgs[DEVICE_STBOOT];
            String board = fingerPrintArgs[BOARD_BOOTSF];
            String version = fingerPrintArgs[VERSION_REAL_TIME_TS];
            if ((LIFESTREAM.equals(Build.MANUFACTURER)) && (TTKBOX_213_L.equals(device)) && (SUNCHIP.equals(board)) && ("20170605".equals(version))) {
                return true;
            }

        }
        return false;
    }

    /**
     * Same exact four-field match as the method above, with the device, board and version supplied
     * by the caller.
     */
    public static boolean compareModel(String modelConcrete, String concreteFactory, String concreteAssemblyDate, String concreteBuildType) {
        String[] fingerPrintArgs = Build.DISPLAY.split(" ");
        final int DEVICE_STBOOT = 0;
        final int BOARD_BOOTSF = 1;
        final int VERSION_REAL_TIME_TS = 2;
        if (fingerPrintArgs.length >= 3) {
            String device = fingerPrintArgs[DEVICE_STBOOT];
            String board = fingerPrintArgs[BOARD_BOOTSF];
            String version = fingerPrintArgs[VERSION_REAL_TIME_TS];
            // The last term tests the argument against "default" and never reads a build field, so
            // any other value makes the whole check false.
            if ((LIFESTREAM.equals(Build.MANUFACTURER)) && (modelConcrete.equals(device)) && (concreteFactory.equals(board)) && (concreteAssemblyDate.equals(version)) && (concreteBuildType.equals("default"))) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns token 2 as text, or "" with fewer than three tokens; the whitespace regex drops runs
     * of spaces, so "a  b c" gives "c" here but "b" under a single-space split.
     */
    public static String getFirmwareVersionStr() {
        // With "\\s+" a leading space still produces an empty first token, which shifts the
        // version to index 3.
        String[] fingerPrintArgs = Build.DISPLAY.split("\\s+");
        final int VERSION_REAL_TIME_TS = 2;
        if (fingerPrintArgs.length >= 3) {
            return fingerPrintArgs[VERSION_REAL_TIME_TS];
        }
        return "";
    }




    /**
     * Parses token 2 as an int and returns 0 when there are too few tokens or the token is not a
     * valid int.
     */
    public static int getFirmwareVersion() {
        String[] fingerPrintArgs = Build.DISPLAY.split("\\s+");
        final int VERSION_REAL_TIME_TS = 2;
        if (fingerPrintArgs.length >= 3) {
            try {
                // Non-numeric text such as "v2" and values past Integer.MAX_VALUE such as
                // "2147483648" throw NumberFormatException and fall through to 0; a sign such as
                // "-5" parses.
                return Integer.parseInt(fingerPrintArgs[VERSION_REAL_TIME_TS]);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        // A parse failure and a build with too few tokens both return 0, so callers cannot tell
        // them apart.
        return 0;
    }

    /**
     * Returns token 0 for any manufacturer, or "" with fewer than three tokens.
     */
    public static String getBrandedModel() {
        String res = "";
        String[] fingerPrintArgs = Build.DISPLAY.split("\\s+");
        final int BRANDED_MODEL = 0;
        if (fingerPrintArgs.length >= 3) {
            res = fingerPrintArgs[BRANDED_MODEL];
        }
        return res;
    }

    /**
     * Returns a constant false, so the first branch of canUsePMInstall never returns early.
     */
    public static boolean canUseSunchipSilentInstall() {
        return false;
    }
}
