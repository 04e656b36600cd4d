/*
 * Tests the media picker plugin end to end. A test content provider serves the picked files from a
 * temp directory, the system picker's result is fed back through the shadow activity, and the
 * plugin's answers and compressionResult events are read from an AndroidHost.Page. Calls resolve
 * or reject under the pickMedia call's id, while compressed data and errors arrive as events under
 * the listener's id, read in order by nextEvent. The main looper runs queued work only when
 * waitFor idles it, so tests can deliver several picker results before any job runs.
 */
package plugins.mediapicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.fenvofen.ProfitLite.AndroidHost;
import com.fenvofen.ProfitLite.MainActivity;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** pickMedia and cancelCompression called through the bridge as the web page calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerPluginTest {
    /** The files that the system picker hands back. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Maps a file name to the MIME type that getType reports; a name left out yields null, and
         * the plugin then reports "no file found".
         */
        static final Map<String, String> TYPES = new HashMap<>();
        /**
         * Set in startApp to a new temp directory for each test; openFile reads from it.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return TYPES.get(uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    private AndroidHost.Page page;
    private String events;
    private int eventsSeen;

    @Before
    public void startApp() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = AndroidHost.start();
        PickedFiles.dir = Files.createTempDirectory("picked").toFile();
        // Registers the provider under the authority "picked", which file() uses to build its
        // content URIs.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        page = new AndroidHost.Page(activity.getBridge());
        JSObject listener = new JSObject();
        listener.put("eventName", "compressionResult");
        // The listener is added once per test, and every compressionResult event arrives as an
        // answer under this call's id.
        events = page.call("MediaPickerPlugin", "addListener", listener);
    }

    private Uri file(String name, String type, byte[] bytes) throws IOException {
        Files.write(new File(PickedFiles.dir, name).toPath(), bytes);
        PickedFiles.TYPES.put(name, type);
        return Uri.parse("content://picked/" + name);
    }

    /** Calls pickMedia and returns the picker's start, once the plugin has asked for it. */
    private ShadowActivity.IntentForResult picker() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The plugin starts the picker only once the main looper runs, so this keeps idling until
        // a started activity for result appears. Reading it takes it off the shadow's queue, so
        // the next call finds the next picker.
        AndroidHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** With no file picked there is no result intent, as when the user leaves the picker with Back. */
    private void choose(ShadowActivity.IntentForResult picker, int resultCode, Uri uri) {
        shadowOf(activity).receiveResult(picker.intent, resultCode, uri == null ? null : new Intent().setData(uri));
    }

    private JSObject nextEvent() {
        // Reads events strictly in order. eventsSeen is the index of the next unread event, and
        // the last test uses it to check that no extra event came.
        return page.answer(events, eventsSeen++).getJSObject("result");
    }

    private static JSObject options(String name, Object value) {
        JSObject options = new JSObject();
        options.put(name, value);
        return options;
    }

    @Test
    public void imageIsTurnedByItsExifAndSentAsJpegAtPhotoQuality() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A 40×20 picture, whose EXIF orientation is rewritten to a 90-degree turn after encoding.
        Uri uri = file("photo.jpg", "image/jpeg", jpeg(picture));
        File photo = new File(PickedFiles.dir, "photo.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        String call = page.call("MediaPickerPlugin", "pickMedia", options("photoQuality", 10));
        ShadowActivity.IntentForResult picker = picker();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        choose(picker, Activity.RESULT_OK, uri);

        String dataUrl = nextEvent().getString("dataUrl");
        String prefix = "data:image/jpeg;base64,";
        assertTrue(dataUrl, dataUrl.startsWith(prefix));
        byte[] jpeg = Base64.decode(dataUrl.substring(prefix.length()), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, sent.getWidth());
        // Turned by 90 degrees, the 40×20 picture arrives 20 wide and 40 high.
        assertEquals(40, sent.getHeight());
        // The first quantisation table's first value: 16 at quality 50, 80 at quality 10.
        int table = indexOf(jpeg, (byte) 0xFF, (byte) 0xDB);
        // 0xFF 0xDB opens the quantisation table segment. After two marker bytes, two length bytes
        // and one precision/table byte, offset 5 holds the table's first value.
        assertEquals(80, jpeg[table + 5] & 0xFF);
        // Besides sending the event, the pickMedia call itself resolves.
        assertTrue(page.answer(call, 0).getBool("success"));
    }

    @Test
    public void videoResolvesWithAThumbnailThenSendsTheVideo() throws Exception {
        // No codec can read these bytes, so the video event must carry them unchanged.
        byte[] video = "not a real mp4, so no codec compresses it".getBytes();
        Uri uri = file("clip.mp4", "video/mp4", video);

        String call = page.call("MediaPickerPlugin", "pickMedia", options("includeVideos", true));
        ShadowActivity.IntentForResult picker = picker();
        // includeVideos widens the picker to both MIME types.
        assertArrayEquals(new String[] {"image/*", "video/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        choose(picker, Activity.RESULT_OK, uri);

        // For a video the call resolves with a JPEG thumbnail flagged isThumbnail.
        JSObject thumbnail = page.answer(call, 0).getJSObject("result");
        assertTrue(thumbnail.getBool("isThumbnail"));
        assertTrue(thumbnail.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(video, Base64.NO_WRAP),
                nextEvent().getString("dataUrl"));
        // The video itself comes only as an event, so the call gets just one answer.
        assertEquals(1, page.answers(call).size());
    }

    @Test
    public void errorsAreReportedAndCancelLetsTheNextPickRun() throws Exception {
        String call = page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        // Leaving the picker without a result rejects the call with "User canceled" and sends no
        // event.
        choose(picker(), Activity.RESULT_CANCELED, null);
        JSObject canceled = page.answer(call, 0);
        assertFalse(canceled.getBool("success"));
        assertEquals("User canceled", canceled.getJSObject("result").getString("message"));

        call = page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        // A file whose type the provider doesn't know gives "no file found", both as an event and
        // as the call's rejection.
        choose(picker(), Activity.RESULT_OK, file("note.bin", null, new byte[] {1}));
        assertEquals("no file found", nextEvent().getString("ERROR"));
        assertEquals("no file found", page.answer(call, 0).getJSObject("result").getString("message"));

        call = page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        // An image that can't be decoded is reported the same way.
        choose(picker(), Activity.RESULT_OK, file("broken.jpg", "image/jpeg", new byte[] {1}));
        assertEquals("no file found", nextEvent().getString("ERROR"));
        assertFalse(page.answer(call, 0).getBool("success"));

        page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        // A file one byte over MAX_FILE_SIZE gives "file too large".
        choose(picker(), Activity.RESULT_OK, file("big.mp4", "video/mp4", new byte[MediaPickerPlugin.MAX_FILE_SIZE + 1]));
        assertEquals("file too large", nextEvent().getString("ERROR"));

        // Both results arrive before the first job has run.
        Uri photo = file("small.jpg", "image/jpeg", jpeg(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        ShadowActivity.IntentForResult first = picker();
        call = page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        ShadowActivity.IntentForResult second = picker();
        choose(first, Activity.RESULT_OK, photo);
        choose(second, Activity.RESULT_OK, photo);
        // The second result finds the first job still queued, so it is refused with an event and a
        // rejected call; the first job then sends its image.
        assertEquals("Compression already running", nextEvent().getString("ERROR"));
        assertFalse(page.answer(call, 0).getBool("success"));
        assertNotNull(nextEvent().getString("dataUrl"));

        page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        ShadowActivity.IntentForResult canceledJob = picker();
        page.call("MediaPickerPlugin", "pickMedia", new JSObject());
        ShadowActivity.IntentForResult next = picker();
        // This result's job is queued but has not run when cancelCompression arrives.
        choose(canceledJob, Activity.RESULT_OK, file("unknown.bin", null, new byte[] {1}));
        String cancel = page.call("MediaPickerPlugin", "cancelCompression", new JSObject());
        // Polls without idling the main looper, so the cancel must be answered while the queued
        // job still waits; 2000 tries of 5 ms allow about 10 s.
        for (int i = 0; i < 2000 && page.answers(cancel).isEmpty(); i++) {
            Thread.sleep(5); // the main looper stays paused: the canceled job has not run
        }
        assertTrue(page.answer(cancel, 0).getBool("success"));
        choose(next, Activity.RESULT_OK, photo);
        assertNotNull(nextEvent().getString("dataUrl"));
        // Every event has now been read, so the canceled job sent nothing, not even the "no file
        // found" that its unknown file would cause.
        assertEquals(eventsSeen, page.answers(events).size());
    }

    private static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the index of the first place where the two bytes appear next to each other, and
     * fails the test if there is none.
     */
    private static int indexOf(byte[] bytes, byte first, byte second) {
        for (int i = 0; i + 1 < bytes.length; i++) {
            if (bytes[i] == first && bytes[i + 1] == second) {
                return i;
            }
        }
        throw new AssertionError("marker not found");
    }
}
