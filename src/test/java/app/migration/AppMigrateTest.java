/*
 * Seeds the old app's preference files, its chart database and its key store entries, then starts
 * MainActivity or calls AppMigrate's steps directly and checks what comes out: plain settings in
 * FenvofenMobile, account-bound ones under a prefix, and login secrets in SecureStorage, decrypted
 * here with the same key alias. Before each test AndroidHost.prepare installs the key store
 * provider and the static migrated field is set back to false. After each test the database file
 * is deleted. Several tests change the old files and run migratePreferences again on the started
 * activity to check other input.
 */
package app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.fenvofen.ProfitLite.AndroidHost;
import com.fenvofen.ProfitLite.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.ErrorLogger;
import storage.SecureStorage;

/** The old settings' migration, run by MainActivity's start on seeded old files. */
@RunWith(RobolectricTestRunner.class)
public class AppMigrateTest {
    /**
     * The old activation code. Account-bound keys are prefixed with its SHA-1 hex from
     * hashSha1Hex, and SecureStorage holds that hash rather than the code itself.
     */
    private static final String CODE = "ABC123";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The old chart database, which createDatabase fills and removeDatabase deletes.
     */
    private final File database = new File("/data/data/com.fenvofen.ProfitLite/databases/profitchart.db");

    @Before
    public void newProcess() throws Exception {
        // Installs the test key store provider before any test touches AndroidKeyStore, since some
        // tests create keys before the start.
        AndroidHost.prepare();
        Field migrated = AppMigrate.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        // Sets AppMigrate's static migrated field to false by reflection, so each test begins with
        // it as a new process would.
        migrated.set(null, false);
    }

    @After
    public void removeDatabase() {
        SQLiteDatabase.deleteDatabase(database);
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String migrated(String key) {
        return prefs("FenvofenMobile").getString(key, null);
    }

    private String secure(String name) throws Exception {
        // Reads a SecureStorage entry back. It returns null when the entry is absent; otherwise it
        // splits "IV:ciphertext" in Base64 and opens it with the key under KEY_ALIAS and a 128-bit
        // GCM tag, reading the text as UTF-8.
        String stored = prefs(SecureStorage.PREFERENCES_NAME).getString(name, null);
        if (stored == null) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry(SecureStorage.KEY_ALIAS, null))
                .getSecretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /** A value in the old app's fixed-key format: skipped byte, then IV, AAD, tail (the tag), head. */
    private static String fixedKeyBlob(String value, String passphrase) throws Exception {
        byte[] iv = new byte[12];
        byte[] aad = "associated-data!".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // GCM leaves its 16-byte tag at the end of sealed, but the old format stores that tag
        // before the rest of the ciphertext.
        byte[] head = Arrays.copyOf(sealed, sealed.length - 16);
        byte[] tail = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
        // One leading byte plus a two-byte length for each of the four parts gives the 9; for
        // "secret" the size is 9 + 12 + 16 + (6 + 16) = 59 bytes.
        ByteBuffer blob = ByteBuffer.allocate(9 + iv.length + aad.length + sealed.length).put((byte) 1);
        for (byte[] part : new byte[][] {iv, aad, tail, head}) {
            blob.putShort((short) part.length).put(part);
        }
        // DEFAULT wraps long lines and ends with a newline, unlike the NO_WRAP that SecureStorage
        // uses.
        return Base64.encodeToString(blob.array(), Base64.DEFAULT);
    }

    private void seedOldFiles() throws Exception {
        // Some old names are stored plainly and some as hashToBase64 of the name, so the migration
        // has to find both kinds. KeepMeConnect is "N" here, yet login.keepMeConnected is later
        // expected to be "true".
        prefs("user_preferences").edit()
                .putString("activation_code", CODE)
                .putString(ParsePreferences.hashToBase64("Login_user"), "alice")
                .putString("Hashed_Password_user", fixedKeyBlob("secret", "PLACEHOLDER_KEY_PASSPHRASE"))
                .putString("KeepMeConnect_user", "N")
                .putString("IsUseTouchIDLogin", "true")
                .putString("SubscribePositionPriceType", "true")
                .putString("stock_options", "fields")
                .putString("oeconfirmcancel", "false").commit();
        // Three ratio lists, one under a hashed name, each expected under its own account-bound
        // charts.fibonacci key.
        prefs("stock_preferences").edit()
                .putString("StudyLineLevels-2", "0.5")
                .putString(ParsePreferences.hashToBase64("StudyLineLevels-35"), "0.6")
                .putString("StudyLineLevels-21", "0.7").commit();
        prefs("GENERALINDICATORSETTINGS").edit().putString("GENERALINDICATORSETTINGS", "volume").commit();
        prefs("locale_preferences").edit().putString("language_choosed", "es").commit();
        prefs("KEEP_SCREEN_ON").edit().putString("KEEP_SCREEN_ON", "true").commit();
        // The auto-play setting is read from the file named firebase.
        prefs("firebase").edit().putString("GENERALAUTOPLAYSETTINGS", "on").commit();
    }

    private void createDatabase(boolean withRow) {
        database.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        // Holds only the two columns the chart steps read; without withRow the table stays empty.
        db.execSQL("CREATE TABLE graphic_persistence (m_arGraphicManagerViews TEXT, m_arStudies TEXT)");
        if (withRow) {
            db.execSQL("INSERT INTO graphic_persistence VALUES (?, ?)", new Object[] {"views", "studies"});
        }
        db.close();
    }

    @Test
    public void migratesOldSettingsAtStart() throws Exception {
        seedOldFiles();
        // Computed before the start, as the expected prefix of the account-bound keys.
        String account = AppMigrate.hashSha1Hex(CODE);

        MainActivity activity = AndroidHost.start();

        // "es" becomes "es-es"; further down, "en" gives "en-us" and "fr" gives "pt-br".
        assertEquals("es-es", migrated("migrate:global.language"));
        assertEquals("volume", migrated("migrate:general.indicatorFinancialVolume"));
        assertEquals("0.5", migrated(account + ":charts.fibonacci.priceRatios"));
        assertEquals("0.6", migrated(account + ":charts.fibonacci.channelRatios"));
        assertEquals("0.7", migrated(account + ":charts.fibonacci.projectionRatios"));
        assertEquals("fields", migrated(account + ":watchListConfig.fieldsConfig"));
        assertEquals("true", migrated("login.keepMeConnected"));
        assertEquals("true", migrated("login.isBiometryEnabled"));
        // The old boolean is turned into a number: "true" gives "0" and "false" gives "1".
        assertEquals("0", migrated("migrate:execution.positionPriceType"));
        assertEquals("false", migrated("migrate:execution.confirmations.confirmCancel"));
        assertEquals("true", migrated("migrate:device.keepAwake"));
        assertEquals("on", migrated("migrate:device.autoPlayLiveBmc"));
        // These three values are stored only in SecureStorage: the code as its hash, the user
        // name, and the password decrypted from the fixed-key blob.
        assertEquals(account, secure("login.activationCode"));
        assertEquals("alice", secure("login.user"));
        assertEquals("secret", secure("login.password"));
        String plain = prefs("FenvofenMobile").getAll().toString();
        // No secret value and no secret key name may appear in the plain file.
        assertFalse(plain, plain.contains("alice") || plain.contains("secret") || plain.contains("login.user"));

        // Without an activation code or a password, and with other values.
        prefs("FenvofenMobile").edit().clear().commit();
        // With no activation code there is no account prefix, so no chart or watch-list key is
        // written. With no password, "Y" still gives "true".
        prefs("user_preferences").edit().remove("activation_code").remove("Hashed_Password_user")
                .putString("KeepMeConnect_user", "Y").putString("SubscribePositionPriceType", "false").commit();
        prefs("locale_preferences").edit().putString("language_choosed", "en").commit();
        AppMigrate.migratePreferences(activity, new ErrorLogger());
        assertEquals("en-us", migrated("migrate:global.language"));
        assertEquals("true", migrated("login.keepMeConnected"));
        assertEquals("1", migrated("migrate:execution.positionPriceType"));
        assertFalse(prefs("FenvofenMobile").getAll().keySet().stream().anyMatch(k -> k.contains(":charts.")
                || k.contains(":watchListConfig.")));

        prefs("user_preferences").edit().putString("KeepMeConnect_user", "N").commit();
        prefs("locale_preferences").edit().putString("language_choosed", "fr").commit();
        AppMigrate.migratePreferences(activity, new ErrorLogger());
        // Here "fr" is expected to become "pt-br", and "N" with no stored password gives "false".
        assertEquals("pt-br", migrated("migrate:global.language"));
        assertEquals("false", migrated("login.keepMeConnected"));
    }

    @Test
    public void entriesAlreadyUnderNewNamesKeepThem() throws Exception {
        // Written as the old app left the file, so the names are read from disk.
        File file = new File(context.getDataDir(), "shared_prefs/user_preferences.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<map><string name=\"execution.positionPriceType\">false</string>"
                + "<string name=\"execution.confirmations.confirmEdit\">true</string></map>").getBytes());

        AndroidHost.start();

        // The old file already uses the new names. positionPriceType "false" must still become
        // "1", and confirmEdit keeps its value.
        assertEquals("1", migrated("migrate:execution.positionPriceType"));
        assertEquals("true", migrated("migrate:execution.confirmations.confirmEdit"));
    }

    @Test
    public void versionGateStopsTheMigrationOnlyWhenBothVersionsAreNew() throws Exception {
        seedOldFiles();
        createDatabase(true);
        // Both versions are at "3", so the start must leave FenvofenMobile with only these two
        // keys and write nothing to SecureStorage, despite the seeded files and the database row.
        prefs("FenvofenMobile").edit().putString("secureStorageVersion", "3").putString("preferencesVersion", "3").commit();

        MainActivity activity = AndroidHost.start();

        assertEquals("[preferencesVersion, secureStorageVersion]",
                prefs("FenvofenMobile").getAll().keySet().stream().sorted().collect(Collectors.toList()).toString());
        assertTrue(prefs(SecureStorage.PREFERENCES_NAME).getAll().isEmpty());

        // Lowering one version to "2" is enough for migratePreferences and migrateStudies to run
        // again.
        prefs("FenvofenMobile").edit().putString("preferencesVersion", "2").commit();
        AppMigrate.migratePreferences(activity, new ErrorLogger());
        AppMigrate.migrateStudies(activity);
        assertEquals("es-es", migrated("migrate:global.language"));
        assertEquals("studies", migrated("migrate:charts.activeStudies"));
    }

    @Test
    public void valueThatFailsToDecryptIsKeptAndLogged() throws Exception {
        // Sealed under another passphrase, so the fixed-key decryption fails.
        String blob = fixedKeyBlob("alice", "another passphrase");
        prefs("user_preferences").edit().putString("Login_user", blob).commit();

        AndroidHost.start();

        // The blob that can't be decrypted is stored unchanged, and the log line holds both the
        // MigrationException code and the blob.
        assertEquals(blob, secure("login.user"));
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").stream()
                .anyMatch(log -> log.msg.contains("MigrationException") && log.msg.contains(blob)));
    }

    @Test
    public void orderPasswordIsDecryptedWithTheActivationCodesKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The old app keeps this key in the key store under the activation code itself as its
        // alias.
        generator.init(new KeyGenParameterSpec.Builder(CODE,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build());
        SecretKey key = generator.generateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The old format stores bytes as signed decimals joined by "|", which is how joined builds
        // them; the IV goes under a hashed name.
        String sealed = joined(cipher.doFinal("order-pass".getBytes(StandardCharsets.UTF_8)));
        prefs("user_preferences").edit().putString("activation_code", CODE).commit();
        prefs("OrderPassFile").edit()
                .putString("passwordKey_" + CODE, sealed)
                .putString(ParsePreferences.hashToBase64("passwordIV_" + CODE), joined(cipher.getIV())).commit();

        MainActivity activity = AndroidHost.start();
        assertEquals("order-pass", secure("execution.migrationPassword"));

        prefs(SecureStorage.PREFERENCES_NAME).edit().clear().commit();
        // Only the IV entry is removed, and without it no order password is migrated.
        prefs("OrderPassFile").edit().clear().putString("passwordKey_" + CODE, sealed).commit();
        AppMigrate.migratePreferences(activity, new ErrorLogger());
        assertNull(secure("execution.migrationPassword"));
    }

    private static String joined(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // For the bytes {1, -2, 3} this gives "1|-2|3".
            text.append(text.length() == 0 ? "" : "|").append(b);
        }
        return text.toString();
    }

    @Test
    public void chartDataIsCopiedFromTheFirstRowOfTheOldDatabase() {
        createDatabase(true);

        MainActivity activity = AndroidHost.start();
        // The first row's two columns become the active indicators and the active studies.
        assertEquals("views", migrated("migrate:charts.activeIndicators"));
        assertEquals("studies", migrated("migrate:charts.activeStudies"));

        prefs("FenvofenMobile").edit().clear().commit();
        // First with no database file, then with an empty table, both steps must write nothing.
        SQLiteDatabase.deleteDatabase(database);
        AppMigrate.migrateGraphicManagerViews(activity);
        AppMigrate.migrateStudies(activity);
        createDatabase(false);
        AppMigrate.migrateGraphicManagerViews(activity);
        AppMigrate.migrateStudies(activity);
        assertTrue(prefs("FenvofenMobile").getAll().isEmpty());
    }

    @Test
    public void olderMigrationWritesThroughTheSameSecureStorage() throws Exception {
        MainActivity activity = AndroidHost.start();
        prefs("user_preferences").edit().putString("Login_user", "bob").putString("oeconfirmedit", "true")
                .putString("execution.confirmations.confirmNew", "false").commit();

        // The other AppMigrate class, run after the start, writes its secrets into the same
        // SecureStorage and accepts old and new confirmation names alike.
        com.fenvofen.ProfitLite.AppMigrate.migratePreferences(activity);

        assertEquals("true", migrated("migrate:execution.confirmations.confirmEdit"));
        assertEquals("false", migrated("migrate:execution.confirmations.confirmNew"));
        assertEquals("bob", secure("login.user"));
    }
}
