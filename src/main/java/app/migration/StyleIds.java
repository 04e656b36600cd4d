package app.migration;

import com.fenvofen.ProfitLite.R;

/**
 * Holds this style id, set once at class load.
 */
public abstract class StyleIds {
    public static int stylePrimary;
    static {
        stylePrimary = R.style.CustomNumericKeyboardButton;
    }
}
