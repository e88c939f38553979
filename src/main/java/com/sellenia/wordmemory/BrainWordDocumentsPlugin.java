/*
 * Accepts a base64 PDF from the web layer and saves it, views it or shares it for the current
 * owner. Saving takes two calls: `choosePdf` opens the system create-document picker,
 * `documentChosen` records the chosen location, and `commitPdf` writes the bytes there. Opening
 * and sharing write the PDF into a cache directory, expose it through a FileProvider URI and start
 * a chooser; the file is deleted thirty minutes later. Every map, flag and the owner are guarded
 * by `lock`, because bridge calls, UI-thread work and timer callbacks all touch them. Changing the
 * owner or destroying the plugin cancels the pending save and deletes every cached file.
 */
package com.sellenia.wordmemory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@CapacitorPlugin(name = "BrainWordDocuments")
public class BrainWordDocumentsPlugin extends Plugin {
    /** Thirty minutes; a cached PDF is deleted this long after it was last opened or shared. */
    private static final long EXPORT_LIFETIME_MS = 30L * 60L * 1000L;

    /**
     * Guards every mutable field below; bridge calls, `runOnUiThread` bodies, activity results and
     * expiry runnables all take it before touching shared state.
     */
    private final Object lock = new Object();
    /**
     * Posts on the main looper, so expiry runnables run on the UI thread and must take `lock`
     * themselves.
     */
    private final Handler exportTimer = new Handler(Looper.getMainLooper());
    /**
     * Open and share requests that are in flight, keyed by requestId; `exportPdf` caps this at two
     * entries.
     */
    private final Map<String, Export> exports = new HashMap<>();
    /**
     * Files already written to disk, keyed by the key that `cachePolicy` returned, so the same
     * owner, filename and content can reuse one file.
     */
    private final Map<String, CachedPdf> sharedPdfs = new HashMap<>();
    private final PdfExportPolicy.Cache cachePolicy = new PdfExportPolicy.Cache();
    /**
     * An empty owner means nobody is signed in; `choosePdf` and `exportPdf` reject every request
     * while it is empty.
     */
    private String owner = "";

    /**
     * The single save flow that may be in progress; `pickerOutstanding` stays true while the
     * picker activity may still deliver a result.
     */
    private Pending pending;
    private boolean pickerOutstanding;

    private JSObject result(String status, String requestId) {
        JSObject value = new JSObject();
        value.put("status", status);
        value.put("requestId", requestId);
        return value;
    }

    /**
     * Caller holds `lock`. Answers the chooser call with "cancelled" at most once, guarded by
     * `settled`. The entry stays in `pending` while the picker is outstanding so that
     * `documentChosen` can still match it and clear it.
     */
    private void invalidatePending() {
        if (pending == null) return;
        pending.cancelled = true;
        pending.bytes = null;
        if (!pending.settled) {
            pending.settled = true;
            pending.chooser.resolve(result("cancelled", pending.id));
        }
        if (!pickerOutstanding) {
            pending = null;
        }
    }

    @PluginMethod
    public void setOwner(PluginCall call) {
        // When the owner actually changes, the save flow and all cached files of the previous
        // owner are discarded first; setting the same owner again changes nothing.
        String next = call.getString("owner", "");
        if (!PdfExportPolicy.validNonce(next, true)) {
            call.reject("文件登录状态无效，请重新登录");
            return;
        }
        synchronized (lock) {
            if (!owner.equals(next)) {
                invalidatePending();
                clearExports();
                owner = next;
                cachePolicy.setOwner(next);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void cancelPdf(PluginCall call) {
        // Resolves "cancelled" even when no request with this id exists.
        String id = call.getString("requestId", "");
        synchronized (lock) {
            if (pending != null && pending.id.equals(id)) invalidatePending();
            Export entry = exports.get(id);
            if (entry != null) removeExport(entry);
        }
        call.resolve(result("cancelled", id));
    }

    /**
     * First step of a save. The decoded bytes stay in memory until `commitPdf` writes them to the
     * location the user picks.
     */
    @PluginMethod
    public void choosePdf(PluginCall call) {
        String requestOwner = call.getString("owner", "");
        String id = call.getString("requestId", "");
        String filename = call.getString("filename", "");
        String encoded = call.getString("contentBase64", "");
        if (!PdfExportPolicy.validNonce(id, false) || !PdfExportPolicy.validFilename(filename)) {
            call.reject("PDF 文件信息无效");
            return;
        }

        final byte[] bytes;
        try {
            bytes = PdfExportPolicy.decodePdf(encoded);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage());
            return;
        } finally {
            // Removes the payload from the call's data whether decoding succeeded or not, because
            // this call is kept as `entry.chooser` and would otherwise still hold the full encoded
            // text.
            call.getData().remove("contentBase64");
        }

        Pending entry = new Pending();
        synchronized (lock) {
            if (owner.isEmpty() || !owner.equals(requestOwner)) {
                call.reject("登录身份已变化，请重新下载");
                return;
            }
            // Only one save may be active, and its id must not collide with an open or share
            // request that is in flight.
            if (pickerOutstanding || pending != null || exports.containsKey(id)) {
                call.reject("请先完成或取消当前文件保存");
                return;
            }
            entry.owner = requestOwner;
            entry.id = id;
            entry.filename = filename;
            entry.bytes = bytes;
            entry.chooser = call;
            pending = entry;
            pickerOutstanding = true;
        }

        getActivity().runOnUiThread(() -> {
            synchronized (lock) {
                // Rechecked on the UI thread, because a cancel, a new owner or a destroy may have
                // happened between releasing the lock and this runnable running.
                if (pending != entry || entry.cancelled || !owner.equals(entry.owner)) {
                    pickerOutstanding = false;
                    if (pending == entry) pending = null;
                    return;
                }
            }
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, filename);
                // The call is retained by the bridge and answered later in `documentChosen`.
                startActivityForResult(call, intent, "documentChosen");
            } catch (Exception error) {
                synchronized (lock) {
                    pickerOutstanding = false;
                    if (pending == entry) pending = null;
                    entry.bytes = null;
                }
                // `settled` keeps the call from being answered twice if `invalidatePending`
                // already resolved it.
                if (!entry.settled) {
                    entry.settled = true;
                    call.reject("无法打开系统文件保存窗口，请确认设备有文件管理应用");
                }
            }
        });
    }

    @PluginMethod
    public void openPdf(PluginCall call) {
        exportPdf(call, false);
    }

    @PluginMethod
    public void sharePdf(PluginCall call) {
        exportPdf(call, true);
    }

    /**
     * Shared by `openPdf` and `sharePdf`; `sharing` selects ACTION_SEND over ACTION_VIEW, the
     * chooser title, the error text and the resolved status.
     */
    private void exportPdf(PluginCall call, boolean sharing) {
        String requestOwner = call.getString("owner", "");
        String id = call.getString("requestId", "");
        String filename = call.getString("filename", "");
        if (!PdfExportPolicy.validNonce(id, false) || !PdfExportPolicy.validFilename(filename)) {
            call.getData().remove("contentBase64");
            call.reject("PDF 文件信息无效");
            return;
        }
        final byte[] bytes;
        try {
            bytes = PdfExportPolicy.decodePdf(call.getString("contentBase64", ""));
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage());
            return;
        } finally {
            call.getData().remove("contentBase64");
        }

        Export entry = new Export();
        synchronized (lock) {
            if (owner.isEmpty() || !owner.equals(requestOwner)) {
                call.reject("登录身份已变化，请重新下载");
                return;
            }
            // The id must not already be exporting or belong to the pending save.
            if (exports.containsKey(id) || (pending != null && pending.id.equals(id))) {
                call.reject("这份 PDF 正在处理，请稍后重试");
                return;
            }
            if (exports.size() >= 2) {
                call.reject("正在准备其他 PDF，请稍后再试");
                return;
            }
            entry.owner = requestOwner;
            entry.id = id;
            entry.filename = filename;
            entry.bytes = bytes;
            exports.put(id, entry);
        }

        Activity activity = getActivity();
        if (activity == null) {
            synchronized (lock) {
                removeExport(entry);
            }
            call.reject("页面已关闭，请重新打开资料");
            return;
        }

        activity.runOnUiThread(() -> {
            synchronized (lock) {
                // Rechecked because `cancelPdf`, `setOwner` or destroy may have removed the entry
                // or cleared its bytes before this ran; that case resolves "cancelled" instead of
                // rejecting.
                if (exports.get(id) != entry || !owner.equals(entry.owner) || entry.bytes == null) {
                    removeExport(entry);
                    call.resolve(result("cancelled", id));
                    return;
                }

                CachedPdf cached = null;
                boolean newlyCreated = false;
                try {
                    File root = exportRoot();
                    if (!root.isDirectory() && !root.mkdirs()) {
                        throw new IOException("Export directory unavailable");
                    }
                    // A SHA-256 of the content, together with owner and filename, lets
                    // `cachePolicy.find` point at an earlier file with identical content.
                    String digest = digest(entry.bytes);
                    String cacheKey = cachePolicy.find(entry.owner, filename, digest);
                    cached = cacheKey == null ? null : sharedPdfs.get(cacheKey);
                    // A policy key with no matching file record is dropped so that the policy does
                    // not go on reporting it.
                    if (cacheKey != null && cached == null) cachePolicy.remove(cacheKey);
                    // A reused file is trusted only if it still exists with the recorded length;
                    // otherwise it is discarded and written again.
                    if (cached != null && (!cached.file.isFile() || cached.file.length() != cached.size)) {
                        removeCachedPdf(cached);
                        cached = null;
                    }
                    if (cached == null) {
                        long usableSpace = root.getUsableSpace();
                        // The policy is given the payload size and the free space; a
                        // `CacheException` it raises is reported with its own message in the catch
                        // below.
                        cachePolicy.requireRoom(entry.bytes.length, usableSpace);
                        // A fresh UUID directory lets two exports share a filename, and its
                        // 36-character name matches the pattern that `clearExports` sweeps.
                        File directory = new File(root, UUID.randomUUID().toString());
                        if (!directory.mkdir()) throw new IOException("Export directory unavailable");
                        newlyCreated = true;
                        cached = new CachedPdf();
                        cached.file = new File(directory, filename);
                        cached.size = entry.bytes.length;
                        try (FileOutputStream output = new FileOutputStream(cached.file)) {
                            output.write(entry.bytes);
                            output.flush();
                        }
                        // The authority is the package name plus ".pdfprovider", so a FileProvider
                        // must be declared under that authority for this call to succeed.
                        cached.uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getPackageName() + ".pdfprovider",
                            cached.file
                        );
                        cached.key = cachePolicy.remember(
                            entry.owner,
                            filename,
                            digest,
                            cached.size,
                            usableSpace
                        );
                        sharedPdfs.put(cached.key, cached);
                    }
                    // The cached file now holds the content.
                    entry.bytes = null;

                    Intent intent = new Intent(sharing ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
                    if (!sharing) {
                        intent.setDataAndType(cached.uri, "application/pdf");
                        // Viewing is checked for a handler up front and turned into
                        // `ActivityNotFoundException`, so it shares the catch path with a failed
                        // chooser start; sharing is not checked.
                        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                            throw new ActivityNotFoundException();
                        }
                    } else {
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, cached.uri);
                    }
                    // ClipData plus the read-grant flag on both the intent and the chooser give
                    // the receiving app read access to the content URI.
                    intent.setClipData(ClipData.newRawUri(filename, cached.uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(
                        intent,
                        sharing ? "发送 PDF（可选择微信）" : "选择 PDF 阅读应用"
                    );
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(chooser);
                    // Opening or sharing a reused file again cancels its old timer, so the thirty
                    // minutes restart from the latest use.
                    if (cached.expiry != null) exportTimer.removeCallbacks(cached.expiry);
                    CachedPdf retained = cached;
                    cached.expiry = () -> {
                        synchronized (lock) {
                            removeCachedPdf(retained);
                        }
                    };
                    exportTimer.postDelayed(cached.expiry, EXPORT_LIFETIME_MS);
                    removeExport(entry);
                    JSObject value = result(sharing ? "presented" : "opened", id);
                    value.put("filename", filename);
                    call.resolve(value);
                } catch (ActivityNotFoundException error) {
                    // On failure, only a file created by this request is deleted; a reused cached
                    // file is kept for later requests.
                    if (newlyCreated && cached != null) removeCachedPdf(cached);
                    removeExport(entry);
                    call.reject(sharing
                        ? "没有可分享文件的应用，请先保存 PDF"
                        : "未找到 PDF 阅读应用，请先保存文件或分享到微信打开");
                } catch (PdfExportPolicy.CacheException error) {
                    if (newlyCreated && cached != null) removeCachedPdf(cached);
                    removeExport(entry);
                    call.reject(error.getMessage());
                } catch (Exception error) {
                    if (newlyCreated && cached != null) removeCachedPdf(cached);
                    removeExport(entry);
                    call.reject("暂时无法打开或分享 PDF，请检查剩余空间后重试，或选择保存到设备");
                }
            }
        });
    }

    private File exportRoot() {
        return new File(getContext().getCacheDir(), "shared-pdfs");
    }

    /**
     * Builds lowercase hex two digits per byte, 64 characters in all; masking with 0xff maps a
     * byte of -1 to 255, which becomes "ff".
     */
    private String digest(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder value = new StringBuilder(64);
        for (byte part : hash) {
            value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return value.toString();
    }

    /**
     * Removes the map entry only if it is this exact object, so a stale entry cannot remove a
     * newer request that has the same id.
     */
    private void removeExport(Export entry) {
        if (exports.get(entry.id) == entry) exports.remove(entry.id);
        entry.bytes = null;
    }

    /**
     * Caller holds `lock`. Forgets the key in both `sharedPdfs` and the policy, cancels the timer,
     * revokes URI grants, then deletes the file and its UUID directory; the directory delete only
     * succeeds once it is empty.
     */
    private void removeCachedPdf(CachedPdf entry) {
        if (entry.key != null && sharedPdfs.get(entry.key) == entry) {
            sharedPdfs.remove(entry.key);
            cachePolicy.remove(entry.key);
        }
        if (entry.expiry != null) exportTimer.removeCallbacks(entry.expiry);
        if (entry.uri != null) {
            try {
                getContext().revokeUriPermission(entry.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
        }
        if (entry.file != null) {
            entry.file.delete();
            entry.file.getParentFile().delete();
        }
    }

    /**
     * Clears the in-memory records, then sweeps the cache directory for files left over from
     * earlier runs. Only directories named with 36 hex digits or hyphens, and only files whose
     * names pass `validFilename`, are deleted.
     */
    private void clearExports() {
        for (Export entry : new ArrayList<>(exports.values())) removeExport(entry);
        for (CachedPdf entry : new ArrayList<>(sharedPdfs.values())) removeCachedPdf(entry);
        cachePolicy.clear();
        File[] directories = exportRoot().listFiles();
        if (directories == null) return;
        for (File directory : directories) {
            if (!directory.getName().matches("[a-f0-9-]{36}")) continue;
            File[] files = directory.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && PdfExportPolicy.validFilename(file.getName())) file.delete();
            }
            directory.delete();
        }
    }

    @Override
    public void load() {
        // Starts each load with an empty cache directory and empty records.
        synchronized (lock) {
            clearExports();
        }
    }

    @Override
    protected Bundle saveInstanceState() {
        // Returns no bundle, so this plugin adds nothing to the activity's saved instance state.
        return null;
    }

    @Override
    protected void handleOnDestroy() {
        // Leaves the owner empty, so every later request is rejected until `setOwner` is called
        // again.
        synchronized (lock) {
            invalidatePending();
            clearExports();
            pending = null;
            owner = "";
            cachePolicy.setOwner("");
            pickerOutstanding = false;
        }
    }

    @ActivityCallback
    private void documentChosen(PluginCall call, ActivityResult selected) {
        synchronized (lock) {
            pickerOutstanding = false;
            Pending entry = pending;
            if (entry == null || call == null || !entry.chooser.getCallbackId().equals(call.getCallbackId())) {
                if (call != null) call.resolve(result("cancelled", call.getString("requestId", "")));
                return;
            }
            // A cancelled flow, a changed owner, dropped bytes, a non-OK result or a missing URI
            // all end the save with "cancelled".
            if (entry.cancelled || !owner.equals(entry.owner) || entry.bytes == null
                || selected.getResultCode() != Activity.RESULT_OK || selected.getData() == null
                || selected.getData().getData() == null) {
                if (!entry.settled) {
                    entry.settled = true;
                    call.resolve(result("cancelled", entry.id));
                }
                entry.bytes = null;
                pending = null;
                return;
            }
            Uri uri = selected.getData().getData();
            // Only a "content" URI is accepted as the save location; any other scheme rejects and
            // ends the flow.
            if (!"content".equals(uri.getScheme())) {
                entry.bytes = null;
                pending = null;
                entry.settled = true;
                call.reject("系统没有返回有效的文件位置");
                return;
            }
            // `pending` and its bytes are kept; the web layer must now call `commitPdf` with the
            // same requestId and owner.
            entry.uri = uri;
            entry.settled = true;
            call.resolve(result("ready", entry.id));
        }
    }

    /**
     * Second step of a save. It requires a picker that has finished, a stored URI, and a matching
     * id and owner, both stored and in the call.
     */
    @PluginMethod
    public void commitPdf(PluginCall call) {
        synchronized (lock) {
            Pending entry = pending;
            if (entry == null || entry.cancelled || entry.bytes == null || entry.uri == null
                || pickerOutstanding || !entry.id.equals(call.getString("requestId", ""))
                || !owner.equals(entry.owner) || !owner.equals(call.getString("owner", ""))) {
                call.reject("登录身份或保存位置已失效，未写入 PDF");
                return;
            }
            // Mode "wt" opens the chosen document for writing with truncation, so a longer
            // existing file cannot keep a tail of old bytes.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(entry.uri, "wt")) {
                if (output == null) throw new IOException("No document output stream");
                output.write(entry.bytes);
                output.flush();
            } catch (Exception error) {
                // Success and failure both clear `pending`, so a second commit for the same id is
                // rejected.
                entry.bytes = null;
                pending = null;
                call.reject("系统未能完整保存 PDF，请检查空间和保存位置后重试");
                return;
            }
            JSObject value = result("saved", entry.id);
            value.put("filename", entry.filename);
            entry.bytes = null;
            pending = null;
            call.resolve(value);
        }
    }

    /**
     * State of the single save flow. `settled` records that the chooser call has been answered,
     * and `cancelled` stops the picker launch and the commit.
     */
    private static final class Pending {
        String owner;
        String id;
        String filename;
        byte[] bytes;
        PluginCall chooser;
        Uri uri;
        boolean settled;
        boolean cancelled;
    }

    private static final class Export {
        String owner;
        String id;
        String filename;
        byte[] bytes;
    }

    /**
     * A PDF on disk. `size` is compared with the file length before reuse, and `expiry` is the
     * posted deletion runnable, so it can be cancelled or replaced.
     */
    private static final class CachedPdf {
        String key;
        File file;
        Uri uri;
        long size;
        Runnable expiry;
    }
}
