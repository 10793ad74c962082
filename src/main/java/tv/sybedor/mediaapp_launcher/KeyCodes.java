package tv.sybedor.mediaapp_launcher;

public class KeyCodes {
    public static final int KEY_CODE_LEFT = 21;
    public static final int KEY_CODE_RIGHT = 22;
    public static final int KEY_CODE_UP = 19;
    public static final int KEY_CODE_DOWN = 20;

    public static final int KEY_CODE_A = 29;
    public static final int KEY_CODE_D = 32;
    public static final int KEY_CODE_S = 47;
    public static final int KEY_CODE_W = 51;

    public static final int KEY_CODE_OK = 23;             // KEYCODE_DPAD_CENTER
    public static final int KEY_CODE_ENTER = 66;          // KEYCODE_ENTER

    public static final int KEY_CODE_BACK = 4;            // KEYCODE_BACK
    public static final int KEY_CODE_ESCAPE = 111;        // KEYCODE_ESCAPE

    public static final int KEY_CODE_PLAY_PAUSE = 85;

    public static final int KEY_CODE_CONTEXT_MENU = 82;


    public static final int KEY_CODE_BUTTON_A = 96;       // KEYCODE_BUTTON_A
    public static final int KEY_CODE_BUTTON_B = 97;       // KEYCODE_BUTTON_B
    public static final int KEY_CODE_BUTTON_THUMBL = 106; // KEYCODE_BUTTON_THUMBL
    public static final int KEY_CODE_BUTTON_THUMBR = 107;

}
