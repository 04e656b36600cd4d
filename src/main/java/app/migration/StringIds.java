package app.migration;

import com.fenvofen.ProfitLite.R;

/**
 * Holds these string resource ids, set once when the class loads.
 */
public abstract class StringIds {
    public static int stringPrimary;
    public static int stringSecondary;
    public static int stringTertiary;
    public static int stringQuaternary;
    static {
        stringPrimary = R.string.cashbackInCotation;
        stringSecondary = R.string.sentimentalAnalisysDesc;
        stringTertiary = R.string.eventStockReceivedAssets;
        stringQuaternary = R.string.textDetailsDollar;
    }
}
