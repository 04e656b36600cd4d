package app.migration;

import com.fenvofen.ProfitLite.R;

/**
 * Holds these drawable ids as static fields, set once when the class loads.
 */
public abstract class DrawableIds {
    public static int iconPrimary;
    public static int iconSecondary;
    public static int iconTertiary;
    public static int iconQuaternary;

    public static int iconQuinary;
    static {
        iconPrimary = R.drawable.ic_price_alert_mobile;
        iconSecondary = R.drawable.ic_new_message_mobile;
        iconTertiary = R.drawable.ic_queue_stock_changed_mobile;
        iconQuaternary = R.drawable.ic_order_queue_mobile;
        iconQuinary = R.drawable.app_icon_notification_migration;
    }
}
