/*
 * Moves settings out of several older preference files and a chart database into the app's main
 * preferences file. migratePreferences must run first in a process: it creates the shared
 * secureStorage and sets willMigrate, and migrateIndicators does nothing until that flag is set.
 * Each older file is read through ParsePreferences.parsePrefs, which decrypts values where it can
 * and turns plain or hashed legacy names into the dotted names from the two key tables.
 * migratePreferences then picks values out by those dotted names, writes credentials straight to
 * secure storage, and queues everything else on one editor that is applied at the end.
 */
package com.fenvofen.ProfitLite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import storage.SecureStorage;

import static android.content.Context.MODE_PRIVATE;

/**
 * Copies legacy preference files into the "FenvofenMobile" preferences. Credentials go to
 * SecureStorage, per-account values get keys prefixed with sha1(activation code), and the
 * rest get keys prefixed with "migrate:".
 */
public class AppMigrate {
    /**
     * Shared with setSecureData; stays null until migratePreferences gets past its version check.
     */
    private static SecureStorage secureStorage;
    /**
     * Only migratePreferences sets this to true, once its version check passes; migrateIndicators
     * returns at once while it is false, so the two calls must come in that order within one
     * process.
     */
    private static Boolean willMigrate = false;

    /**
     * Maps each legacy stock_preferences key to its new name; these three Fibonacci ratio settings
     * are later stored per account.
     */
    public final static Map<String, String> stockPrefKeys = new HashMap<>();
    static {
        stockPrefKeys.put("StudyLineLevels-2", "charts.fibonacci.priceRatios");
        stockPrefKeys.put("StudyLineLevels-35", "charts.fibonacci.channelRatios");
        stockPrefKeys.put("StudyLineLevels-21", "charts.fibonacci.projectionRatios");
    }

    /**
     * Maps legacy names to new dotted names for every other legacy file read here; parsePrefs
     * returns values under the right-hand names, and migratePreferences looks them up by those
     * names.
     */
    public final static Map<String, String> userPrefsKeys = new HashMap<>();
    static {
        userPrefsKeys.put("language_choosed", "global.language");
        userPrefsKeys.put("timeZonePreference", "global.useLocalTimeZone");
        userPrefsKeys.put("activation_code", "login.activationCode");
        userPrefsKeys.put("Login_user", "login.user");
        userPrefsKeys.put("Hashed_Password_user", "login.password");
        userPrefsKeys.put("OrderPassFile", "login.orderPassword");
        userPrefsKeys.put("KEEP_SCREEN_ON", "device.keepAwake");
        userPrefsKeys.put("GENERALAUTOPLAYSETTINGS", "device.autoPlayLiveBmc");
        userPrefsKeys.put("KeepMeConnect_user", "login.keepMeConnected");
        userPrefsKeys.put("IsUseTouchIDLogin", "login.isBiometryEnabled");
        userPrefsKeys.put("GENERALINDICATORSETTINGS", "general.indicatorFinancialVolume");
        userPrefsKeys.put("hasdaytradeinsuperdom", "execution.isDayTradeEnabled");
        userPrefsKeys.put("IsUseTouchID", "execution.isBiometryEnabled");
        userPrefsKeys.put("SubscribePositionPriceType", "execution.positionPriceType");
        userPrefsKeys.put("oecancelwhenreset", "execution.cancelAndClearPosition");
        userPrefsKeys.put("oeconfirmcancelandreset", "execution.confirmations.confirmCancelReset");
        userPrefsKeys.put("oeconfirmneworders", "execution.confirmations.confirmNew");
        userPrefsKeys.put("oeconfirmcancel", "execution.confirmations.confirmCancel");
        userPrefsKeys.put("oeconfirmedit", "execution.confirmations.confirmEdit");
        userPrefsKeys.put("oeconfirmreesend", "execution.confirmations.confirmResend");
        userPrefsKeys.put("oeconfirminvert", "execution.confirmations.confirmInvert");
        userPrefsKeys.put("oeconfirmreset", "execution.confirmations.confirmReset");
        userPrefsKeys.put("oeconfirmresetall", "execution.confirmations.confirmCancelAll");
        userPrefsKeys.put("newalgorithmconfirm", "execution.confirmations.confirmNewAlgorithm");
        userPrefsKeys.put("oeconfirmcopyrun", "execution.confirmations.confirmCopyPlay");
        userPrefsKeys.put("oeconfirmcopyclose", "execution.confirmations.confirmCopyStop");
        userPrefsKeys.put("oeconfirmcopypause", "execution.confirmations.confirmCopyPause");
        userPrefsKeys.put("oeconfirmcopyunfollow", "execution.confirmations.confirmCopyUnfollow");
        userPrefsKeys.put("hasCoverPointEnabled", "charts.showCoverPoint");
        userPrefsKeys.put("logarithmic_price_scale", "charts.isLogScale");
        userPrefsKeys.put("ForceDrawOnLimits", "charts.withinChartBoundaries");
        userPrefsKeys.put("hasadjustingraphic", "charts.adjustForDividends");
        userPrefsKeys.put("hassplitingraphic", "charts.adjustForSplits");
        userPrefsKeys.put("IsShowNotifForeground", "notifications.showOrdersInForeground");
        userPrefsKeys.put("high_priority_enabled", "notifications.isHighImpactEnabled");
        userPrefsKeys.put("medium_priority_enabled", "notifications.isMediumImpactEnabled");
        userPrefsKeys.put("order_event_enabled", "notifications.isOrderEventEnabled");
        userPrefsKeys.put("chat_event_enabled", "notifications.isChatNotifEnabled");
        userPrefsKeys.put("price_alarm_event_enabled", "notifications.isPriceAlarmNotifEnabled");
        userPrefsKeys.put("stock_options", "WatchListConfig.fieldsConfig");
    }

    /**
     * Maps the Base64 SHA-256 of each legacy user key back to that key, so parsePrefs can
     * recognise entries whose names were stored hashed. A hashing failure silently leaves that
     * entry out.
     */
    private static final Map<String, String> hashedUserPrefsKeys = new HashMap<>();
    static {
        for (String key : userPrefsKeys.keySet()) {
            try {
                hashedUserPrefsKeys.put(ParsePreferences.getHashedKey(key), key);
            } catch (Exception err) { }
        }
    }

    /**
     * Gives the same hash-to-name lookup for the stock keys.
     */
    private static final Map<String, String> hashedStockPrefsKeys = new HashMap<>();
    static {
        for (String key : stockPrefKeys.keySet()) {
            try {
                hashedStockPrefsKeys.put(ParsePreferences.getHashedKey(key), key);
            } catch (Exception err) { }
        }
    }
    
    /**
     * Usable only after migratePreferences has created secureStorage. The string is stored
     * as UTF-8 bytes.
     */
    private static void setSecureData(String key, String password) {
        secureStorage.write(key, password.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Copies the chart layout text from the first row of graphic_persistence in the legacy
     * profitchart database into migrate:charts.activeIndicators. Any failure to open, query or
     * read the row closes whatever was opened and returns without writing; this includes an empty
     * table, where position 0 does not exist and getString throws.
     */
    public static void migrateIndicators(MainActivity activity) {
        if (willMigrate) {
            String db_path = "/data/data/" + activity.getPackageName() + "/databases/profitchart.db";

            SQLiteDatabase db = null;
            Cursor c = null;
            String indicators;
            try {
                db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
                if (db == null) {
                    return;
                }
                c = db.rawQuery("SELECT m_arGraphicManagerViews FROM graphic_persistence", null);
                if (c == null) {
                    return;
                }

                int arGraphicManagerViewsColumnIndex = c.getColumnIndex("m_arGraphicManagerViews");
                c.moveToPosition(0);

                indicators = c.getString(arGraphicManagerViewsColumnIndex);
            } catch (Exception error) {
                if (c != null) c.close();
                if (db != null) db.close();
                return;
            }

            c.close();
            db.close();

            SharedPreferences emPrefs = activity.getSharedPreferences("FenvofenMobile", MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = emPrefs.edit();

            // A null column value is passed to putString, which SharedPreferences treats as
            // removing the key.
            prefsEditor.putString("migrate:charts.activeIndicators", indicators);
            prefsEditor.apply();

            db.close();
        }
    }

    /**
     * Finds the order password key and IV that OrderPassFile stores under names ending in the
     * activation code, in plain or hashed form, and decrypts them with decryptOrderPassword.
     * Returns null when either part is missing or decryption throws, for example when no Keystore
     * key exists for that code.
     */
    private static String getDecryptedOrderPassword(MainActivity activity, String activationCode) {
        Map<String, String> orderPasswordParams = new HashMap<>();
        // lookupKey in parsePrefs maps the suffixed stored names to these short names, so the loop
        // below can match them without knowing the code.
        orderPasswordParams.put("passwordKey_" + activationCode, "passwordKey_");
        orderPasswordParams.put("passwordIV_" + activationCode, "passwordIV_");

        Map<String, String> hashedPasswordKeys = new HashMap<>();
        for (String key : orderPasswordParams.keySet()) {
            try {
                hashedPasswordKeys.put(ParsePreferences.getHashedKey(key), key);
            } catch (Exception err) { }
        }

        String passwordKey = null;
        String passwordIV = null;
        for (Map.Entry<String, String> entry : ParsePreferences.parsePrefs(activity.getSharedPreferences("OrderPassFile", MODE_PRIVATE), hashedPasswordKeys, orderPasswordParams).entrySet()) {
            String entryName = entry.getKey();

            if (Objects.equals(entryName, "passwordKey_")) {
                passwordKey = entry.getValue();
            } else if (Objects.equals(entryName, "passwordIV_")) {
                passwordIV = entry.getValue();
            }
        }

        if (passwordKey != null && passwordIV != null) {
            try {
                byte[] orderPassdecryptedData = ParsePreferences.decryptOrderPassword(passwordKey, passwordIV, activationCode);
                // Decoded with the platform default charset.
                return new String(orderPassdecryptedData);
            } catch (Exception err) {
                return null;
            }
        }

        return null;
    }

    /**
     * Reads each legacy file through parsePrefs and writes credentials to secure storage at once.
     * Everything else is queued on one editor and applied at the end. Any exception is swallowed:
     * secure-storage writes made before it stay, but nothing queued on the editor is saved.
     */
    public static void migratePreferences(MainActivity activity) {
        SharedPreferences em_prefs = activity.getSharedPreferences("FenvofenMobile", MODE_PRIVATE);
        // Migration is skipped only when both markers equal "3"; a missing marker reads as the
        // empty string and lets it run.
        String version = em_prefs.getString("secureStorageVersion", "");
        String preferencesVersion = em_prefs.getString("preferencesVersion", "");

        // Verificar se já foi migrado
        if (Objects.equals(preferencesVersion, "3") && Objects.equals(version, "3")) {
            return;
        }

        try {
            // Set before any other work, so migrateIndicators still runs even if a later step
            // throws.
            willMigrate = true;
            final SharedPreferences.Editor prefsEditor = em_prefs.edit();
            secureStorage = new SecureStorage(activity.getApplicationContext());

            SharedPreferences userPrefs = activity.getSharedPreferences("user_preferences", MODE_PRIVATE);
            SharedPreferences stockPrefs = activity.getSharedPreferences("stock_preferences", MODE_PRIVATE);
            SharedPreferences financialVolumePrefs = activity.getSharedPreferences("GENERALINDICATORSETTINGS", MODE_PRIVATE);
            SharedPreferences localePref = activity.getSharedPreferences("locale_preferences", MODE_PRIVATE);
            SharedPreferences keepAwakeMobilePref = activity.getSharedPreferences("KEEP_SCREEN_ON", MODE_PRIVATE);
            SharedPreferences userInfo = activity.getSharedPreferences("firebase", MODE_PRIVATE);

            Map<String, String> userPreferencesMap = ParsePreferences.parsePrefs(userPrefs, hashedUserPrefsKeys, userPrefsKeys);
            Map<String, String> fibonacciPreferenceMap = ParsePreferences.parsePrefs(stockPrefs, hashedStockPrefsKeys, stockPrefKeys);
            // These four files are parsed with the user key tables, so their entries also come
            // back under dotted names, e.g. a KEEP_SCREEN_ON entry becomes device.keepAwake.
            Map<String, String> financialVolumePrefsMap = ParsePreferences.parsePrefs(financialVolumePrefs, hashedUserPrefsKeys, userPrefsKeys);
            Map<String, String> localePrefsMap = ParsePreferences.parsePrefs(localePref, hashedUserPrefsKeys, userPrefsKeys);
            Map<String, String> keepAWakeMobileMap = ParsePreferences.parsePrefs(keepAwakeMobilePref, hashedUserPrefsKeys, userPrefsKeys);
            Map<String, String> userInfoMap = ParsePreferences.parsePrefs(userInfo, hashedUserPrefsKeys, userPrefsKeys);

            // IMPORTANT! Save activation code, user and password copy with secure storage helper
            String activationCode = userPreferencesMap.get("login.activationCode");
            String user = userPreferencesMap.get("login.user");
            String password = userPreferencesMap.get("login.password");

            if (activationCode != null) {
                // Secure storage keeps only the SHA-1 hex of the code. The same hash prefixes the
                // per-account keys below, while the raw code is still used to find the order
                // password.
                setSecureData("login.activationCode", sha1(activationCode));
            }
            if (user != null) {
                setSecureData("login.user", user);
            }
            if (password != null) {
                setSecureData("login.password", password);
            }

            // Remove activation code, user and password from the map so they are not saved again below
            userPreferencesMap.remove("login.activationCode");
            userPreferencesMap.remove("login.user");
            userPreferencesMap.remove("login.password");

            // Save locale preference
            for (Map.Entry<String, String> entry : localePrefsMap.entrySet()) {
                String locale = "";
                String value = entry.getValue();
                // Legacy short codes become full locale tags, e.g. "en" gives "en-us", and any
                // other value, including "pt", gives "pt-br". Every entry writes the same key, so
                // when there are several, the last one visited wins.
                switch (value) {
                    case "es":
                        locale = "es-es";
                        break;
                    case "en":
                        locale = "en-us";
                        break;
                    default:
                        locale = "pt-br";
                }
                prefsEditor.putString("migrate:global.language", locale);
            }

            // Save indicator financial volume preference
            for (Map.Entry<String, String> entry : financialVolumePrefsMap.entrySet()) {
                prefsEditor.putString("migrate:general.indicatorFinancialVolume", entry.getValue());
            }

            // Save Fibonacci preferences
            if (activationCode != null) {
                // Per-account values use sha1(activationCode) + ":" as their prefix and are
                // skipped entirely when no activation code was found.
                String fibonacciPriceRatios = fibonacciPreferenceMap.get("charts.fibonacci.priceRatios");

                if (fibonacciPriceRatios != null) {
                    prefsEditor.putString(sha1(activationCode) + ":charts.fibonacci.priceRatios", fibonacciPriceRatios);
                }

                String fibonacciChannelRatios = fibonacciPreferenceMap.get("charts.fibonacci.channelRatios");

                if (fibonacciChannelRatios != null) {
                    prefsEditor.putString(sha1(activationCode) + ":charts.fibonacci.channelRatios", fibonacciChannelRatios);
                }

                String fibonacciProjectionRatios = fibonacciPreferenceMap.get("charts.fibonacci.projectionRatios");

                if (fibonacciProjectionRatios != null) {
                    prefsEditor.putString(sha1(activationCode) + ":charts.fibonacci.projectionRatios", fibonacciProjectionRatios);
                }

                // Save watchlist config
                String watchListConfig = userPreferencesMap.get("WatchListConfig.fieldsConfig");

                if (watchListConfig != null) {
                    prefsEditor.putString(sha1(activationCode) + ":watchListConfig.fieldsConfig", watchListConfig);
                }
            }

            String decryptedOrderPassword = getDecryptedOrderPassword(activity, activationCode);
            if (decryptedOrderPassword != null) {
                setSecureData("execution.migrationPassword", decryptedOrderPassword);
            }

            // Writes every remaining user value with the migrate: prefix, except the two login
            // flags below, which go under their bare names.
            for (Map.Entry<String, String> entry : userPreferencesMap.entrySet()) { //todo: Validar se os valores ja foram migrados salvo com valores nulos
                String prefix = "migrate:";
                String key = entry.getKey();
                String value = entry.getValue();

                if ("login.keepMeConnected".equals(key)) {
                    // Becomes "true" when the legacy flag was "Y" or a non-empty legacy password
                    // was found, e.g. flag "N" with password "abc" gives "true"; otherwise it
                    // becomes "false". The local password was read before the login keys were
                    // removed from the map, so it still holds that value.
                    value = String.valueOf("Y".equals(value) || (password != null && password.length() > 0));
                    prefix = "";
                }

                if ("login.isBiometryEnabled".equals(key)) {
                    prefix = "";
                }

                if ("execution.positionPriceType".equals(key)) {
                    // The legacy boolean becomes a type code: "true" gives "0", and any other
                    // value, including "false", gives "1".
                    value = "true".equals(value) ? "0" : "1";
                }

                prefsEditor.putString(prefix + key, value);
            }

            // Save keep awake mobile preference
            for (Map.Entry<String, String> entry : keepAWakeMobileMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                prefsEditor.putString("migrate:" + key, value);
            }

            // Save user informations
            for (Map.Entry<String, String> entry : userInfoMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                prefsEditor.putString("migrate:" + key, value);
            }

            // apply writes in the background; if an exception is thrown before this line, none of
            // the queued values are saved.
            prefsEditor.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the SHA-1 digest ("SHA" is the JCA name for it) of the string's default-charset
     * bytes as 40 lowercase hex digits, or an empty string if the digest cannot be created. %02x
     * prints a negative byte as its unsigned form, e.g. -1 gives ff.
     */
    public static String sha1(String input) {
        byte[] data = input.getBytes();

        try {
            byte[] hash = MessageDigest.getInstance("SHA").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception err) {
            return "";
        }
    }
}
