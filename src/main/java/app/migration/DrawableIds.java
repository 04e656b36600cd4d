/*
 * Holds R.drawable resource IDs for notification and message icons, exposed as plain static ints
 * that are assigned once in a static block when the class loads.
 */
package app.migration;

import com.fenvofen.ProfitLite.R;

public abstract class DrawableIds {
    public static int priceAlertIcon;
    public static int newMessageIcon;
    public static int queueStockChangedIcon;
    public static int orderQueueIcon;

    public static int notificationIcon;
    static {
        priceAlertIcon = R.drawable.ic_price_alert_mobile;
        newMessageIcon = R.drawable.ic_new_message_mobile;
        queueStockChangedIcon = R.drawable.ic_queue_stock_changed_mobile;
        orderQueueIcon = R.drawable.ic_order_queue_mobile;
        notificationIcon = R.drawable.app_icon_notification_migration;
    }
}
