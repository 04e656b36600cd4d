/*
 * Exposes one R.style resource ID as a static int, assigned when the class loads.
 */
package app.migration;

import com.fenvofen.ProfitLite.R;

public abstract class StyleIds {
    public static int customNumericKeyboardButton;
    static {
        customNumericKeyboardButton = R.style.CustomNumericKeyboardButton;
    }
}
