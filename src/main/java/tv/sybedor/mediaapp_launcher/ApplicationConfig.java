/*
 * Selects which branded variant the launcher represents. Each application constant is a distinct
 * integer id from 1 to 40, and app holds the id in effect. None of the fields is final, so any
 * code can reassign them at runtime.
 */
package tv.sybedor.mediaapp_launcher;

public class ApplicationConfig
{
    public static int APPLICATION_SMOTRESHKA            = 1;
    public static int APPLICATION_ACTIVTV               = 2;
    public static int APPLICATION_ALMATV                = 3;
    public static int APPLICATION_INSYS                 = 4;
    public static int APPLICATION_N3                    = 5;
    public static int APPLICATION_SEVENSKYTV            = 6;
    public static int APPLICATION_TELEKARTA             = 7;
    public static int APPLICATION_ALTELTV               = 8;
    /**
     * Declared out of numeric order: BEELINETV is 10 and CELLCARDTV below is 9. The ids stay
     * unique but are not sorted by position.
     */
    public static int APPLICATION_BEELINETV             = 10;
    public static int APPLICATION_CELLCARDTV            = 9;
    public static int APPLICATION_TELE2TV               = 11;
    public static int APPLICATION_MTSTV                 = 12;
    public static int APPLICATION_MTSHOTELS             = 13;
    public static int APPLICATION_TATTELEKOMTV          = 14;
    public static int APPLICATION_BEETV                 = 15;
    public static int APPLICATION_TTKTV                 = 16;
    public static int APPLICATION_RZD                   = 17;
    public static int APPLICATION_BEELINEAMTV           = 18;
    public static int APPLICATION_OTV                   = 19;
    public static int APPLICATION_ALMAGROUP             = 20;
    public static int APPLICATION_NTVPLUS               = 21;
    public static int APPLICATION_GALAMTV               = 22;
    public static int APPLICATION_VIRGIN                = 23;
    public static int APPLICATION_UFANET                = 24;
    public static int APPLICATION_AKADOTV               = 25;
    public static int APPLICATION_ZELENAYATV            = 26;
    public static int APPLICATION_QWERTY                = 27;
    public static int APPLICATION_MGTS                  = 28;
    public static int APPLICATION_PROGTEH               = 29;
    public static int APPLICATION_GPM                   = 30;
    public static int APPLICATION_CHANNELONE            = 31;
    public static int APPLICATION_TNT             		= 32;
    public static int APPLICATION_KAZTELEKOM            = 33;
    public static int APPLICATION_KAZTELEKOMB2B         = 34;
    public static int APPLICATION_METROSET              = 35;
    public static int APPLICATION_RTVI                  = 36;
    public static int APPLICATION_VOLNA                 = 37;
    public static int APPLICATION_LETAI                 = 38;
    public static int APPLICATION_GETT                  = 39;
    /**
     * Highest id in use, so a new application needs a value not already taken, such as 41.
     */
    public static int APPLICATION_N3_SMOTRESHKA         = 40;

    /**
     * Holds 5, the value of APPLICATION_N3. The value is copied when the class initialises, so
     * reassigning APPLICATION_N3 afterwards leaves app at 5.
     */
    public static int app = APPLICATION_N3;
}
