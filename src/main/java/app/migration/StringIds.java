/*
 * Exposes four R.string resource IDs as static ints. They are assigned in a static block when the
 * class first loads, from the build's generated resource IDs.
 */
package app.migration;

import com.fenvofen.ProfitLite.R;

public abstract class StringIds {
    public static int cashbackInCotation;
    public static int sentimentalAnalisysDesc;
    public static int eventStockReceivedAssets;
    public static int textDetailsDollar;
    static {
        cashbackInCotation = R.string.cashbackInCotation;
        sentimentalAnalisysDesc = R.string.sentimentalAnalisysDesc;
        eventStockReceivedAssets = R.string.eventStockReceivedAssets;
        textDetailsDollar = R.string.textDetailsDollar;
    }
}
