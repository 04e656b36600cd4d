/*
 * Exposes two R.layout resource IDs as static ints, assigned once when the class loads.
 */
package app.migration;

import com.fenvofen.ProfitLite.R;

public abstract class LayoutIds {
    public static int dialogFuturesLayout;
    public static int redistributionPositionLayout;
    static {
        dialogFuturesLayout = R.layout.dialog_futures_tem;
        redistributionPositionLayout = R.layout.redistribution_position_tem;
    }
}
