/*
 * Exposes R.id view IDs for an ad area, five menu tabs and a chart-type tab as static ints,
 * assigned once in a static block when the class loads.
 */
package app.migration;

import com.fenvofen.ProfitLite.R;

public abstract class ViewIds {
    public static int adSpace;
    public static int menuTab2;
    public static int menuTab5;
    public static int menuTab1;
    public static int menuTab3;
    public static int menuTab4;
    public static int typeChartTab;
    static {
        adSpace = R.id.flAdSpace;
        menuTab2 = R.id.menu_tab2;
        menuTab5 = R.id.menu_tab5;
        menuTab1 = R.id.menu_tab1;
        menuTab3 = R.id.menu_tab3;
        menuTab4 = R.id.menu_tab4;
        typeChartTab = R.id.tbTypeChartTab;
    }
}
