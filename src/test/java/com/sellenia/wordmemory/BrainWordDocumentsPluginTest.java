/*
 * Exercises the BrainWordDocuments plugin end to end through the bridge: setting the owner, saving
 * a PDF through the system create-document picker, opening it in a reader and sharing it. Each
 * request carries the owner, a request id, a filename and the PDF as Base64. Open and share first
 * write the PDF into its own folder under the cache's shared-pdfs, then hand out a content URI
 * under the pdfprovider authority. Saving takes two steps: choosePdf opens the picker and answers
 * ready once a place is picked, and only commitPdf writes the bytes. Changing the owner empties
 * the cache, and cached files expire thirty minutes after their last use.
 */
package com.sellenia.wordmemory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public class BrainWordDocumentsPluginTest extends BridgeTest {
    /**
     * Starts with the PDF header and ends with the end marker, the shape that the policy tests
     * show decodePdf accepting.
     */
    private static final byte[] PDF = "%PDF-1.4\nword list\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private JSONObject documents(String method, String options) throws Exception {
        return call("BrainWordDocuments", method, options);
    }

    private JSONObject setOwner(String owner) throws Exception {
        // The owner is spliced into the JSON without escaping, so it must hold no quote or
        // backslash for the options to stay valid JSON.
        return documents("setOwner", "{\"owner\":\"" + owner + "\"}");
    }

    private static String request(String owner, String requestId) {
        // Only owner and request id vary between requests, so repeated requests from one owner
        // name the same filename and bytes, which is what lets a later open reuse the cached file.
        return "{\"owner\":\"" + owner + "\",\"requestId\":\"" + requestId + "\",\"filename\":\"words.pdf\","
            + "\"contentBase64\":\"" + Base64.getEncoder().encodeToString(PDF) + "\"}";
    }

    private void installPdfReader() throws Exception {
        // Registers a viewer activity whose filter resolves ACTION_VIEW for application/pdf, so
        // openPdf finds a reader; without this call openPdf is refused.
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ViewActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        packages.addIntentFilterForActivity(reader, filter);
    }

    /** Each cached PDF has a folder of its own under the cache's shared-pdfs. */
    private int cachedPdfs() {
        String[] folders = new File(activity.getCacheDir(), "shared-pdfs").list();
        // list() returns null while the folder does not exist yet, which counts as zero cached
        // PDFs.
        return folders == null ? 0 : folders.length;
    }

    /** The intent that the system chooser was asked to offer. */
    private Intent chosenIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real view or send intent travels inside the ACTION_CHOOSER intent as its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The user picks a place in the create-document picker; returns what gets written there. */
    private ByteArrayOutputStream pickPlace(IntentForResult picker) {
        Uri place = Uri.parse("content://org.example.documents/words.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes made through the content resolver to this URI land in the returned buffer, so the
        // test can see exactly what the plugin wrote.
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        // Delivering RESULT_OK with the chosen URI completes the picker request that the plugin
        // started.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(place));
        return written;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void setOwnerKeepsFilesPerOwner() throws Exception {
        assertTrue(setOwner("alice").getBoolean("success"));
        // An owner containing a space is refused, and the owner set just before stays in force, as
        // the later open for the same owner shows.
        assertEquals("文件登录状态无效，请重新登录", error(setOwner("alice smith")).getString("message"));

        installPdfReader();
        assertEquals("opened", status(documents("openPdf", request("alice", "open-1"))));
        assertEquals(1, cachedPdfs());
        // Switching owner deletes the previous owner's cached PDF at once, and a request still
        // naming the old owner is refused.
        setOwner("bob");
        assertEquals(0, cachedPdfs());
        assertEquals("登录身份已变化，请重新下载",
            error(documents("openPdf", request("alice", "open-2"))).getString("message"));
    }

    @Test
    public void savesThePdfToThePlaceThePickerReturns() throws Exception {
        setOwner("alice");
        // No reply comes back while the picker is open; the call stays pending until a place is
        // picked.
        assertNull(documents("choosePdf", request("alice", "save-1")));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("words.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        ByteArrayOutputStream written = pickPlace(picker);
        // The ready reply arrives as soon as a place is picked, yet nothing has been written until
        // commitPdf runs.
        assertEquals("ready", status(answer()));
        assertEquals(0, written.size());

        JSONObject saved = documents("commitPdf", "{\"owner\":\"alice\",\"requestId\":\"save-1\"}");
        assertEquals("saved", status(saved));
        assertArrayEquals(PDF, written.toByteArray());
    }

    @Test
    public void cancelPdfEndsAPendingSaveAndALaterCommitWritesNothing() throws Exception {
        setOwner("alice");
        documents("choosePdf", request("alice", "save-2"));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling needs only the request id, not the owner.
        assertEquals("cancelled", status(documents("cancelPdf", "{\"requestId\":\"save-2\"}")));

        ByteArrayOutputStream written = pickPlace(picker);
        // Once the request is cancelled, the late picker result yields no reply, and a commit for
        // the same id is refused without writing anything.
        assertNull(answer());
        assertEquals("登录身份或保存位置已失效，未写入 PDF",
            error(documents("commitPdf", "{\"owner\":\"alice\",\"requestId\":\"save-2\"}")).getString("message"));
        assertEquals(0, written.size());
    }

    @Test
    public void openPdfHandsTheProvidersUriToAReader() throws Exception {
        setOwner("alice");
        installPdfReader();
        assertEquals("opened", status(documents("openPdf", request("alice", "open-1"))));
        Intent view = chosenIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The reader receives a content URI under the pdfprovider authority, and reading that URI
        // returns exactly the bytes that were sent.
        assertEquals("com.sellenia.wordmemory.pdfprovider", view.getData().getAuthority());
        assertArrayEquals(PDF, read(view.getData()));
    }

    @Test
    public void openPdfWithoutAReaderIsRefusedAndKeepsNoFile() throws Exception {
        setOwner("alice");
        assertEquals("未找到 PDF 阅读应用，请先保存文件或分享到微信打开",
            error(documents("openPdf", request("alice", "open-1"))).getString("message"));
        // No cached file remains after the refusal.
        assertEquals(0, cachedPdfs());
    }

    @Test
    public void sharePdfSendsTheCachedFile() throws Exception {
        setOwner("alice");
        // Sharing needs no installed reader; the chooser wraps an ACTION_SEND whose EXTRA_STREAM
        // URI reads back the sent bytes.
        assertEquals("presented", status(documents("sharePdf", request("alice", "share-1"))));
        Intent send = chosenIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(PDF, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void aCachedPdfIsReusedAndDeletedThirtyMinutesAfterItsLastUse() throws Exception {
        setOwner("alice");
        installPdfReader();
        documents("openPdf", request("alice", "open-1"));
        // Timeline: cached at 0 minutes, reused at 20, which restarts the 30-minute timer; still
        // present at 40 (20 minutes after the last use) and gone by 51 (31 minutes after it).
        // Without the restart the file would already have gone at 30.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertEquals("opened", status(documents("openPdf", request("alice", "open-2"))));
        assertEquals(1, cachedPdfs());

        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertEquals(1, cachedPdfs());
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertEquals(0, cachedPdfs());
    }
}
