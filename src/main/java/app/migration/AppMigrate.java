/*
 * Moves settings from an earlier storage layout into the current one. migratePreferences reads
 * several SharedPreferences files through ParsePreferences and renames their keys with
 * preferenceKeyMap and chartKeyMap. It writes the login credentials and the order password to
 * SecureStorage, and the other values to the main preferences file, most of them with a "migrate:"
 * prefix. It also sets the shared migrated flag, which migrateGraphicManagerViews and
 * migrateStudies check, so those two copy chart data from the SQLite database only after
 * migratePreferences has run in the same process. Stored key names may be Base64 SHA-256 hashes,
 * so static blocks build hash-to-name lookups for both key maps.
 */
package app.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvofen.ProfitLite.MainActivity;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import logging.ErrorCode;
import logging.ErrorLogger;
import storage.SecureStorage;

public abstract class AppMigrate {
    /**
     * Process-wide flag, set at the start of migratePreferences' try block. The two database
     * migrations return at once while it is false.
     */
    private static Boolean migrated = false;
    /**
     * Maps old chart key names to new dotted names; it is used only when reading the
     * stock_preferences file.
     */
    public static final Map chartKeyMap = new HashMap();
    static {
        chartKeyMap.put("StudyLineLevels-2", "charts.fibonacci.priceRatios");
        chartKeyMap.put("StudyLineLevels-35", "charts.fibonacci.channelRatios");
        chartKeyMap.put("StudyLineLevels-21", "charts.fibonacci.projectionRatios");
    }


    /**
     * Maps old key names to new dotted names. The same map is used to read the user, indicator,
     * language, keep-awake and remaining preference files, and the new name becomes the written
     * key, usually after the "migrate:" prefix.
     */
    public static final Map preferenceKeyMap = new HashMap();

    static {
        preferenceKeyMap.put("language_choosed", "global.language");
        preferenceKeyMap.put("timeZonePreference", "global.useLocalTimeZone");
        // The activation code is stored in secure storage as its SHA-1 hex, is the per-account key
        // prefix, and is the key store alias for the order password.
        preferenceKeyMap.put("activation_code", "login.activationCode");
        preferenceKeyMap.put("Login_user", "login.user");
        preferenceKeyMap.put("Hashed_Password_user", "login.password");
        preferenceKeyMap.put("OrderPassFile", "login.orderPassword");

        preferenceKeyMap.put("KEEP_SCREEN_ON", "device.keepAwake");
        preferenceKeyMap.put("GENERALAUTOPLAYSETTINGS", "device.autoPlayLiveBmc");

        // Written without the "migrate:" prefix, and recomputed as true when the old value was "Y"
        // or a non-empty password was migrated.
        preferenceKeyMap.put("KeepMeConnect_user", "login.keepMeConnected");
        preferenceKeyMap.put("IsUseTouchIDLogin", "login.isBiometryEnabled");

        preferenceKeyMap.put("GENERALINDICATORSETTINGS", "general.indicatorFinancialVolume");

        preferenceKeyMap.put("hasdaytradeinsuperdom", "execution.isDayTradeEnabled");
        preferenceKeyMap.put("IsUseTouchID", "execution.isBiometryEnabled");

        // Its old boolean is inverted during the copy: "true" becomes "0" and anything else
        // becomes "1".
        preferenceKeyMap.put("SubscribePositionPriceType", "execution.positionPriceType");
        preferenceKeyMap.put("oecancelwhenreset", "execution.cancelAndClearPosition");
        preferenceKeyMap.put("oeconfirmcancelandreset", "execution.confirmations.confirmCancelReset");
        preferenceKeyMap.put("oeconfirmneworders", "execution.confirmations.confirmNew");
        preferenceKeyMap.put("oeconfirmcancel", "execution.confirmations.confirmCancel");
        preferenceKeyMap.put("oeconfirmedit", "execution.confirmations.confirmEdit");
        preferenceKeyMap.put("oeconfirmreesend", "execution.confirmations.confirmResend");
        preferenceKeyMap.put("oeconfirminvert", "execution.confirmations.confirmInvert");
        preferenceKeyMap.put("oeconfirmreset", "execution.confirmations.confirmReset");
        preferenceKeyMap.put("oeconfirmresetall", "execution.confirmations.confirmCancelAll");
        preferenceKeyMap.put("newalgorithmconfirm", "execution.confirmations.confirmNewAlgorithm");
        preferenceKeyMap.put("oeconfirmcopyrun", "execution.confirmations.confirmCopyPlay");
        preferenceKeyMap.put("oeconfirmcopyclose", "execution.confirmations.confirmCopyStop");
        preferenceKeyMap.put("oeconfirmcopypause", "execution.confirmations.confirmCopyPause");
        preferenceKeyMap.put("selectedCurrency", "execution.selectedCurrency");
        preferenceKeyMap.put("oeconfirmcopyunfollow", "execution.confirmations.confirmCopyUnfollow");


        preferenceKeyMap.put("hasCoverPointEnabled", "charts.showCoverPoint");
        preferenceKeyMap.put("logarithmic_price_scale", "charts.isLogScale");
        preferenceKeyMap.put("ForceDrawOnLimits", "charts.withinChartBoundaries");
        preferenceKeyMap.put("hasadjustingraphic", "charts.adjustForDividends");
        preferenceKeyMap.put("hassplitingraphic", "charts.adjustForSplits");

        preferenceKeyMap.put("IsShowNotifForeground", "notifications.showOrdersInForeground");
        preferenceKeyMap.put("high_priority_enabled", "notifications.isHighImpactEnabled");
        preferenceKeyMap.put("medium_priority_enabled", "notifications.isMediumImpactEnabled");
        preferenceKeyMap.put("order_event_enabled", "notifications.isOrderEventEnabled");
        preferenceKeyMap.put("chat_event_enabled", "notifications.isChatNotifEnabled");
        preferenceKeyMap.put("price_alarm_event_enabled", "notifications.isPriceAlarmNotifEnabled");

        // Read from the user file and written under the hashed activation code prefix with a
        // lower-case "w"; the generic user loop also writes it as
        // "migrate:WatchListConfig.fieldsConfig".
        preferenceKeyMap.put("stock_options", "WatchListConfig.fieldsConfig");
    }
    /**
     * Base64 SHA-256 of each old preference name mapped back to that name, so entries stored under
     * hashed names can be resolved. Each hash ends with a newline, as hashToBase64 produces it,
     * and a name whose hashing throws is left out.
     */
    private static final Map hashedPreferenceKeys = new HashMap();

    static {
        for (String key : (Set<String>) preferenceKeyMap.keySet()) {
            try {
                hashedPreferenceKeys.put(ParsePreferences.hashToBase64(key), key);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Same hash-to-name lookup as hashedPreferenceKeys, built for the chart key names.
     */
    private static final Map hashedChartKeys = new HashMap();

    static {
        for (String key : (Set<String>) chartKeyMap.keySet()) {
            try {
                hashedChartKeys.put(ParsePreferences.hashToBase64(key), key);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Created in migratePreferences before any secure write, so putSecureValue must only run after
     * that point.
     */
    private static SecureStorage secureStore;


    /**
     * Stores the value's UTF-8 bytes under the given name.
     */
    private static void putSecureValue(String name, String value) {
        secureStore.write(name, value.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns the lowercase hex SHA-1 digest ("SHA" is the standard JCA alias), which is 40
     * characters long, or "" if the digest cannot be created. The input is encoded with the
     * platform default charset.
     */
    public static String hashSha1Hex(String input) {
        byte[] bytes = input.getBytes();
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA");
            byte[] hash = digest.digest(bytes);
            // %02x on a Byte adds 256 to a negative value, so -1 gives "ff" and every byte yields
            // exactly two digits.
            for(byte b : hash)
                result += String.format("%02x", b);
        } catch (Exception e) {
            return "";
        }

        return result;
    }

    /**
     * Reads the two OrderPassFile entries saved for this activation code and decrypts them with
     * the key store entry whose alias is the activation code. Returns null if either entry is
     * missing or any step throws. With a null code, the names looked up become "passwordKey_null"
     * and "passwordIV_null".
     */
    private static String loadOrderPassword(MainActivity mainActivity, String activationCode) {
        Map<String, String> inMap = new HashMap();
        // Full stored names map to short names, and the loop below matches only the short names.
        inMap.put("passwordKey_"+activationCode, "passwordKey_");
        inMap.put("passwordIV_"+activationCode, "passwordIV_");
        Map<String, String> hashedKeys = new HashMap();
        for (String key : (Set<String>)inMap.keySet()) {
            try {
                hashedKeys.put(ParsePreferences.hashToBase64(key), key);
            } catch (Exception e) {
            }
        }

        String key = null;
        String iv = null;

        SharedPreferences orderPassFile = mainActivity.getSharedPreferences("OrderPassFile", Context.MODE_PRIVATE);
        // Passing no error logger means decryption failures of these two values go unlogged.
        Map<String, String> parsed = ParsePreferences.readMigratedPreferences(
                orderPassFile,
                hashedKeys,
                inMap,
                null);
        for (Map.Entry<String, String> entry : parsed.entrySet()) {
            String keyName = entry.getKey();

            if (Objects.equals(keyName, "passwordKey_")) {
                key = entry.getValue();
                continue;
            }
            if (Objects.equals(keyName, "passwordIV_")) {
                iv = entry.getValue();
                continue;
            }
        }

        try {
            if (key == null || iv == null) {
                return null;
            }
            // The value stored under passwordKey_ is passed as the '|'-separated ciphertext, and
            // the activation code is passed as the key alias.
            byte[] decryptedBytes = ParsePreferences.decryptAesGcm(key, iv, activationCode);
            // Decodes the bytes with the platform default charset.
            return new String(decryptedBytes);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Copies the m_arGraphicManagerViews column of the first graphic_persistence row into the main
     * preferences as "migrate:charts.activeIndicators". An unopenable database, a failed query or
     * an empty table leaves the preferences unchanged.
     */
    public static void migrateGraphicManagerViews(MainActivity mainActivity) {
        if (!migrated) return;

        SQLiteDatabase db;
        String databasePath = "/data/data/" + mainActivity.getPackageName() + "/databases/profitchart.db";
        try {
             // Opened read-only, so the source database is never modified here.
             db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            return;
        }
        if (db == null) return;
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT m_arGraphicManagerViews FROM graphic_persistence", null);
        } catch (Exception e) {
            db.close();
            return;
        }
        if (cursor == null) return;
        String indicators;
        try {
            int index = cursor.getColumnIndex("m_arGraphicManagerViews");
            // Only the first row is read. On an empty table moveToPosition fails, and getString
            // then throws, which ends the method without writing.
            cursor.moveToPosition(0);
            indicators = cursor.getString(index);
        } catch (Exception e) {
            return;
        } finally {
            cursor.close();
            db.close();
        }

        SharedPreferences preferences = mainActivity.getSharedPreferences("FenvofenMobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("migrate:charts.activeIndicators", indicators);
        editor.apply();
        db.close();

    }


    /**
     * Same flow as migrateGraphicManagerViews, but for the m_arStudies column, written as
     * "migrate:charts.activeStudies".
     */
    public static void migrateStudies(MainActivity mainActivity) {
        if (!migrated) return;

        SQLiteDatabase db;
        String databasePath = "/data/data/" + mainActivity.getPackageName() + "/databases/profitchart.db";
        try {
             db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            return;
        }
        if (db == null) return;
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT m_arStudies FROM graphic_persistence", null);
        } catch (Exception e) {
            db.close();
            return;
        }
        if (cursor == null) return;
        String studies;
        try {
            int index = cursor.getColumnIndex("m_arStudies");
            // Only the first row is read, and an empty table ends the method through the catch.
            cursor.moveToPosition(0);
            studies = cursor.getString(index);
        } catch (Exception e) {
            return;
        } finally {
            cursor.close();
            db.close();
        }

        SharedPreferences preferences = mainActivity.getSharedPreferences("FenvofenMobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("migrate:charts.activeStudies", studies);
        editor.apply();
        db.close();

    }

    /**
     * Main entry point, which must run before the two database migrations. An exception after the
     * flag is set is logged with ErrorCode.MigrationException, and editor.apply is then skipped.
     * Secure values written before the exception stay written.
     */
    public static void migratePreferences(MainActivity mainActivity, ErrorLogger errorLogger) {
        SharedPreferences preferences = mainActivity.getSharedPreferences("FenvofenMobile", Context.MODE_PRIVATE);
        String secureStorageVersion = preferences.getString("secureStorageVersion", "");
        String preferencesV = preferences.getString("preferencesVersion", "");
        // An empty string stands for a version that was never written.
        String[] aceptedSecureStorageVersions = {"", "1", "2"};
        String[] aceptedPreferenceVersions = {"", "1", "2"};
        // Returns early only when both versions fall outside their lists; for example,
        // secureStorageVersion "3" with preferencesVersion "" still migrates.
        if (!Arrays.asList(aceptedSecureStorageVersions).contains(secureStorageVersion) && !Arrays.asList(aceptedPreferenceVersions).contains(preferencesV))
            return;

        try {
            // Set before any reading, so the database migrations proceed even if a later step here
            // throws.
            migrated = true;
            SharedPreferences.Editor editor = preferences.edit();
            secureStore = new SecureStorage(mainActivity.getApplicationContext());

            SharedPreferences userSharedPreferences = mainActivity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            SharedPreferences stockSharedPreferences = mainActivity.getSharedPreferences("stock_preferences", Context.MODE_PRIVATE);
            SharedPreferences indicatorSharedPreferences = mainActivity.getSharedPreferences("GENERALINDICATORSETTINGS", Context.MODE_PRIVATE);
            SharedPreferences languageSharedPreferences = mainActivity.getSharedPreferences("locale_preferences", Context.MODE_PRIVATE);


            SharedPreferences keepScreenOnSharedPreferences = mainActivity.getSharedPreferences("KEEP_SCREEN_ON", Context.MODE_PRIVATE);
            SharedPreferences firebaseSharedPreferences = mainActivity.getSharedPreferences("firebase", Context.MODE_PRIVATE);

            // Only the user file gets the error logger, so decryption failures are logged for it
            // alone.
            Map<String, String> userParsed = ParsePreferences.readMigratedPreferences(
                    userSharedPreferences,
                    hashedPreferenceKeys,
                    preferenceKeyMap,
                    errorLogger
            );
            Map<String, String> stockParsed = ParsePreferences.readMigratedPreferences(
                    stockSharedPreferences,
                    hashedChartKeys,
                    chartKeyMap,
                    null
            );
            // The indicator and language files are read with the general preference map, which
            // holds their old key names.
            Map<String, String> generalIndicator = ParsePreferences.readMigratedPreferences(
                    indicatorSharedPreferences,
                    hashedPreferenceKeys,
                    preferenceKeyMap,
                    null
            );

            Map<String, String> languageParsed = ParsePreferences.readMigratedPreferences(
                languageSharedPreferences,
                hashedPreferenceKeys,
                preferenceKeyMap,
                null
            );

            Map<String, String> keepScreenOnParsed = ParsePreferences.readMigratedPreferences(
                    keepScreenOnSharedPreferences,
                    hashedPreferenceKeys,
                    preferenceKeyMap,
                    null
            );

            Map<String, String> firebaseDefaultsParsed = ParsePreferences.readMigratedPreferences(
                    firebaseSharedPreferences,
                    hashedPreferenceKeys,
                    preferenceKeyMap,
                    null
            );

            String activationCode = userParsed.get("login.activationCode");
            String user = userParsed.get("login.user");
            String password = userParsed.get("login.password");

            if (activationCode != null) {
                // Only the SHA-1 hex of the activation code goes to secure storage. The plain code
                // is still needed below for the account prefix and the order password.
                putSecureValue("login.activationCode", hashSha1Hex(activationCode));
            }
            if (user != null) {
                putSecureValue("login.user", user);
            }
            if (password != null) {
                putSecureValue("login.password", password);
            }
            // Removed so the generic loop below does not copy credentials into plain preferences.
            userParsed.remove("login.activationCode");
            userParsed.remove("login.user");
            userParsed.remove("login.password");

            // Each value is mapped: "es" to "es-es", "en" to "en-us", and anything else to
            // "pt-br". With several entries, the one iterated last wins, because all of them write
            // the same key.
            for (Map.Entry<String, String> entry : languageParsed.entrySet()) {
                String value = entry.getValue();
                String language = "pt-br";
                switch (value) {
                    case "es":
                        language = "es-es";
                        break;
                    case "en":
                        language = "en-us";
                        break;
                }
                editor.putString("migrate:global.language", language);
            }

            // Each entry overwrites the same key, so only one value survives if the file holds
            // several.
            for (Map.Entry<String, String> entry : generalIndicator.entrySet()) {
                String value = entry.getValue();
                editor.putString("migrate:general.indicatorFinancialVolume", value);
            }

            // Chart and watch list settings are stored per account, keyed by the hashed activation code
            if (activationCode != null) {
                // For an activation code whose SHA-1 hex is h, the written key is h +
                // ":charts.fibonacci.priceRatios"; a missing ratio is simply not written.
                String priceRatios = stockParsed.get("charts.fibonacci.priceRatios");
                if (priceRatios != null) {
                    editor.putString(AppMigrate.hashSha1Hex(activationCode) + ":charts.fibonacci.priceRatios", priceRatios);
                }
                String channelRatios = stockParsed.get("charts.fibonacci.channelRatios");
                if (channelRatios != null) {
                    editor.putString(AppMigrate.hashSha1Hex(activationCode) + ":charts.fibonacci.channelRatios", channelRatios);
                }
                String projectionRatios = stockParsed.get("charts.fibonacci.projectionRatios");
                if (projectionRatios != null) {
                    editor.putString(AppMigrate.hashSha1Hex(activationCode) + ":charts.fibonacci.projectionRatios", projectionRatios);
                }
                String stockOptions = userParsed.get("WatchListConfig.fieldsConfig");
                if (stockOptions != null)
                    editor.putString(AppMigrate.hashSha1Hex(activationCode) + ":watchListConfig.fieldsConfig", stockOptions);
            }

            // Called even when activationCode is null; a null result means nothing is stored.
            String orderPassword = loadOrderPassword(mainActivity, activationCode);
            if (orderPassword != null) {
                putSecureValue("execution.migrationPassword", orderPassword);
            }



            // Copies the remaining user entries, by default under "migrate:" + new name, with the
            // special cases below.
            for (Map.Entry<String, String> entry : userParsed.entrySet()) {
                String keyName = entry.getKey();
                String value = entry.getValue();

                String prepend = "migrate:";
                if ("login.keepMeConnected".equals(keyName)) {
                    prepend = "";
                    // For example, old "N" with a migrated password "abc" gives "true", and "N"
                    // with no password gives "false".
                    value = String.valueOf("Y".equals(value) || (password != null && password.length() > 0));
                }
                if ("login.isBiometryEnabled".equals(keyName)) {
                    prepend = "";
                }
                if ("execution.positionPriceType".equals(keyName)) {
                    value = "true".equals(value) ? "0" : "1";
                }
                editor.putString(prepend+keyName, value);
            }

            // The keep-awake and remaining files are copied as-is under the "migrate:" prefix.
            for (Map.Entry<String, String> entry : keepScreenOnParsed.entrySet()) {
                String keyName = entry.getKey();
                String value = entry.getValue();

                editor.putString("migrate:"+keyName, value);
            }
            for (Map.Entry<String, String> entry : firebaseDefaultsParsed.entrySet()) {
                String keyName = entry.getKey();
                String value = entry.getValue();

                editor.putString("migrate:"+keyName, value);
            }

            // One asynchronous commit of all plain preference edits; the secure values were
            // already written one by one above.
            editor.apply();
        } catch (Exception e) {
            errorLogger.log(e.toString(), ErrorCode.MigrationException, "AppMigrate.migratePreferences", "migration failed", "");
        }
    }
}
