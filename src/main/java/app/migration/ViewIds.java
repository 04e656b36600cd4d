package app.migration;

import com.fenvofen.ProfitLite.R;

/**
 * Holds these view ids as static fields, set once when the class loads.
 */
public abstract class ViewIds {
    public static int viewFirst;
    public static int viewSecond;
    public static int viewThird;
    public static int viewFourth;
    public static int viewFifth;
    public static int viewSixth;
    public static int viewSeventh;
    static {
        viewFirst = R.id.flAdSpace;
        viewSecond = R.id.menu_tab2;
        viewThird = R.id.menu_tab5;
        viewFourth = R.id.menu_tab1;
        viewFifth = R.id.menu_tab3;
        viewSixth = R.id.menu_tab4;
        viewSeventh = R.id.tbTypeChartTab;
    }
}
