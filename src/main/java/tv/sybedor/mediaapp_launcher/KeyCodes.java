package tv.sybedor.mediaapp_launcher;

import android.view.KeyEvent;

/**
 * Aliases of Android KeyEvent key codes, so input handling can compare KeyEvent.getKeyCode()
 * against these names directly.
 */
public class KeyCodes {
    public static final int KEY_CODE_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEY_CODE_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int KEY_CODE_UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int KEY_CODE_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

    /**
     * Letter keys are codes distinct from the D-pad arrows above, so matching both W and UP takes
     * two comparisons.
     */
    public static final int KEY_CODE_A = KeyEvent.KEYCODE_A;
    public static final int KEY_CODE_D = KeyEvent.KEYCODE_D;
    public static final int KEY_CODE_S = KeyEvent.KEYCODE_S;
    public static final int KEY_CODE_W = KeyEvent.KEYCODE_W;

    /**
     * OK is the D-pad center key, a different code from ENTER.
     */
    public static final int KEY_CODE_OK = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int KEY_CODE_ENTER = KeyEvent.KEYCODE_ENTER;

    public static final int KEY_CODE_BACK = KeyEvent.KEYCODE_BACK;
    public static final int KEY_CODE_ESCAPE = KeyEvent.KEYCODE_ESCAPE;

    public static final int KEY_CODE_PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

    public static final int KEY_CODE_CONTEXT_MENU = KeyEvent.KEYCODE_MENU;


    /**
     * Gamepad buttons, separate codes from KEY_CODE_OK and KEY_CODE_ENTER.
     */
    public static final int KEY_CODE_BUTTON_A = KeyEvent.KEYCODE_BUTTON_A;
    public static final int KEY_CODE_BUTTON_B = KeyEvent.KEYCODE_BUTTON_B;
    public static final int KEY_CODE_BUTTON_THUMBL = KeyEvent.KEYCODE_BUTTON_THUMBL;
    public static final int KEY_CODE_BUTTON_THUMBR = KeyEvent.KEYCODE_BUTTON_THUMBR;

}
