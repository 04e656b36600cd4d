package app.migration;

import com.fenvofen.ProfitLite.R;

/**
 * Holds these layout ids, set once at class load.
 */
public abstract class LayoutIds {
    public static int layoutPrimary;
    public static int layoutSecondary;
    static {
        layoutPrimary = R.layout.dialog_futures_tem;
        layoutSecondary = R.layout.redistribution_position_tem;
    }
}
