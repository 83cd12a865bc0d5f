/*
 * Each task is a row whose state column is what reports and the queue read, while the running map
 * holds the one Job, if any, working on a token. startDownload and the queue both create a Job; it
 * probes the size once, fetches the chunks, joins them, and writes each new state, calling the
 * listener at every step. Pausing sets the Job's stop flag and writes PAUSED, and the chunk loops
 * notice the flag between buffers. init must come before addTask and before any job runs, and
 * resetTaskStatus belongs at start-up.
 */
package com.lorlelia.majid.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.lorlelia.majid.Utils.helper.FileUtils;
import com.lorlelia.majid.report.ReportStructure;
import com.lorlelia.majid.report.exceptions.QueueDownloadInProgressException;
import com.lorlelia.majid.report.exceptions.QueueDownloadNotStartedException;
import com.lorlelia.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download tasks kept in SQLite. A task is fetched over HTTP in up to maxChunks ranges on worker
 * threads, each range into its own part file beside the result; the length of a part on disk is
 * how far it got, so a paused or broken task continues where it stopped. When every part is in,
 * the parts are joined into saveName.extension under the external storage folder dir.
 */
public class DownloadManagerPro {
    /**
     * Task states, as DownLoader.TASK_* names them.
     */
    static final int INIT = 0, READY = 1, DOWNLOADING = 2, PAUSED = 3, FINISHED = 4, END = 5;

    /**
     * Shared by every query here and by the CREATE statement in Helper.
     */
    private static final String TABLE = "tasks";

    /**
     * Opened once in the constructor and used both from callers and from worker threads.
     */
    private final SQLiteDatabase db;
    /**
     * Token to the Job now working on it; putIfAbsent keeps it to at most one Job per token, and
     * each Job removes itself when its run ends.
     */
    private final Map<Integer, Job> running = new ConcurrentHashMap<Integer, Job>();
    /**
     * Read only by addTask, which stores the full folder in the row, so a later init does not move
     * existing tasks.
     */
    private String dir;
    /**
     * Read by probe when a task is first split; tasks already probed keep their stored chunk
     * count.
     */
    private int maxChunks = 1;
    /**
     * Called without a null check from Job.run and its helpers, so it must be set through init
     * before anything downloads.
     */
    private DownloadManagerListener listener;
    /**
     * Volatile because queue workers compare it with their own pool to learn whether their queue
     * is still the current one.
     */
    private volatile ExecutorService queue;
    /**
     * Tokens of the latest queue; guarded by its own lock because callers fill and read it from
     * different threads.
     */
    private final Set<Integer> queueIds = new HashSet<Integer>();

    public DownloadManagerPro(Context context) {
        db = new Helper(context).getWritableDatabase();
    }

    /**
     * dir is relative to the external storage directory and applies to tasks added afterwards.
     */
    public void init(String dir, int maxChunks, DownloadManagerListener listener) {
        this.dir = dir;
        // Example: 0 or a negative count becomes 1, a single range.
        this.maxChunks = Math.max(1, maxChunks);
        this.listener = listener;
    }

    /**
     * Nothing runs right after start-up, so tasks left ready or downloading become paused.
     */
    public void resetTaskStatus() {
        ContentValues v = new ContentValues();
        v.put("state", PAUSED);
        // INIT, FINISHED and END rows are left alone, so a FINISHED task will go straight to
        // joining its parts on the next start.
        db.update(TABLE, v, "state IN (?, ?)", new String[]{"" + READY, "" + DOWNLOADING});
    }

    /**
     * chunked lets the task be split into maxChunks ranges when the server serves ranges;
     * overwrite is not read. extra is kept as JSON in the report's metadata, hintInstall as its
     * hintInstall. Returns the task's token.
     */
    public int addTask(String saveName, String url, String extension, String entityId, boolean chunked, boolean overwrite, Object extra, Boolean hintInstall) {
        ContentValues v = new ContentValues();
        v.put("name", saveName);
        v.put("url", url);
        v.put("extension", extension);
        v.put("entity", entityId);
        // The folder is fixed at this point; with no init beforehand dir is null and the path ends
        // in "null".
        v.put("save_address", Environment.getExternalStorageDirectory().getPath() + "/" + dir);
        // A size of -1 means unknown, and 0 chunks means the task has not been probed yet, which
        // Job.run checks for.
        v.put("size", -1);
        v.put("chunks", 0);
        v.put("state", INIT);
        v.put("chunked", chunked ? 1 : 0);
        v.put("hint_install", Boolean.TRUE.equals(hintInstall) ? 1 : 0);
        v.put("metadata", extra == null ? null : JSON.toJSONString(extra));
        // The new row id is the token; SQLiteDatabase.insert gives -1 when the row cannot be
        // written.
        return (int) db.insert(TABLE, null, v);
    }

    /**
     * Starts or continues the task on a worker thread. Throws when the task is unknown or its
     * folder cannot be made; network errors are reported to connectionLost.
     */
    public void startDownload(int token) throws IOException {
        Task t = task(token);
        if (t == null) throw new IOException("No download task " + token);
        // A completed task is ignored, with no listener call.
        if (t.state == END) return;
        File folder = new File(t.saveAddress);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        Job job = new Job(token);
        // If a Job already runs for this token the new one is dropped, so repeated calls start no
        // second thread.
        if (running.putIfAbsent(token, job) == null) new Thread(job, "download-" + token).start();
    }

    public void pauseDownload(int token) {
        Job job = running.get(token);
        if (job != null) {
            // A running job writes PAUSED itself and stops its chunk threads at their next buffer.
            job.pause();
        } else {
            // Without a job only the row changes, and setPaused never touches an END row.
            setPaused(token);
        }
    }

    /**
     * Runs every task not yet complete, firstToken first, at most maxConcurrent at a time.
     */
    public void startQueueDownload(int firstToken, int maxConcurrent) throws QueueDownloadInProgressException {
        ExecutorService old = queue;
        // The previous pool was shut down right after its tasks were submitted, so it counts as
        // terminated only once all of them have returned.
        if (old != null && !old.isTerminated()) throw new QueueDownloadInProgressException();
        List<Integer> ids = new ArrayList<Integer>();
        // Rows come in id order; firstToken is moved to the front. Example: ids 3, 5, 7 with
        // firstToken 7 give 7, 3, 5; an unknown firstToken leaves the order as it is.
        for (Task t : tasks("state<?", "" + END)) {
            if (t.id == firstToken) ids.add(0, t.id);
            else ids.add(t.id);
        }
        // newFixedThreadPool needs at least one thread.
        final ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, maxConcurrent));
        synchronized (queueIds) {
            queueIds.clear();
            queueIds.addAll(ids);
        }
        // Published after queueIds is filled, so a pause that sees this pool also sees its tokens.
        queue = pool;
        for (final int id : ids) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    Job job = new Job(id);
                    // Runs on the pool thread itself. A task whose queue has been paused or
                    // replaced does nothing, and putIfAbsent skips a task that startDownload
                    // already runs.
                    if (queue == pool && running.putIfAbsent(id, job) == null) job.run();
                }
            });
        }
        // The pool takes no new work but still runs what was submitted, and then terminates.
        pool.shutdown();
    }

    /**
     * Drops the queued tasks not yet begun and pauses those of the queue that are running.
     */
    public void pauseQueueDownload() throws QueueDownloadNotStartedException {
        ExecutorService pool = queue;
        if (pool == null || pool.isTerminated()) throw new QueueDownloadNotStartedException();
        // With queue cleared, waiting runnables of this pool return at once; their rows keep
        // whatever state they had.
        queue = null;
        synchronized (queueIds) {
            for (int id : queueIds) {
                Job job = running.get(id);
                // Only jobs running at this moment are paused; tasks of the queue that are not
                // running are left as they are.
                if (job != null) job.pause();
            }
        }
    }

    /**
     * Stops the task and forgets it; withData also removes its parts and its file.
     */
    public boolean delete(int token, boolean withData) {
        Task t = task(token);
        if (t == null) return false;
        Job job = running.get(token);
        if (job != null) {
            // deleted is set before stop, so the job then skips its listener calls and its END
            // write.
            job.deleted = true;
            job.stop = true;
        }
        // Any later state write by a still-running job matches no row.
        db.delete(TABLE, "id=?", new String[]{"" + token});
        if (withData) {
            // Uses the chunk count read before the row was deleted to find every part.
            for (int i = 0; i < t.chunks; i++) FileUtils.delete(t.saveAddress, part(t, i));
            FileUtils.delete(t.saveAddress, t.fileName());
        }
        return true;
    }

    public void deleteAll(boolean withData) {
        // Each task is read again and deleted one at a time, running ones included.
        for (Task t : tasks(null)) delete(t.id, withData);
    }

    /**
     * The token of a task for entityId, or -1 when there is none.
     */
    public int isTaskDuplicated(String entityId) {
        // Null is answered without a query.
        if (entityId == null) return -1;
        List<Task> found = tasks("entity=?", entityId);
        // Tasks come back in id order, so the oldest task for the entity wins.
        return found.isEmpty() ? -1 : found.get(0).id;
    }

    public ReportStructure singleDownloadStatus(int token) {
        Task t = task(token);
        return t == null ? null : report(t);
    }

    public ReportStructure singleEntityStatus(String entityId) {
        int token = isTaskDuplicated(entityId);
        return token == -1 ? null : singleDownloadStatus(token);
    }

    /**
     * Reports of the tasks in state, or of all tasks for -1.
     */
    public List<ReportStructure> downloadTasksInSameState(int state) {
        List<ReportStructure> reports = new ArrayList<ReportStructure>();
        // -1 selects every task, any other value only rows with that exact state.
        for (Task t : state == -1 ? tasks(null) : tasks("state=?", "" + state)) reports.add(report(t));
        return reports;
    }

    private ReportStructure report(Task t) {
        ReportStructure r = new ReportStructure();
        r.id = t.id;
        r.state = t.state;
        r.metadata = t.metadata;
        r.hintInstall = t.hintInstall;
        // For END the stored size is the joined file's length; before that, progress is the sum of
        // the part files.
        r.downloadLength = t.state == END ? t.size : downloaded(t);
        // Example: size 1000 with 250 bytes in parts gives 25.0; an unknown size of -1 gives 0;
        // the value is capped at 100.
        r.percent = t.state == END ? 100 : t.size > 0 ? Math.min(100, r.downloadLength * 100.0 / t.size) : 0;
        return r;
    }

    private long downloaded(Task t) {
        long length = 0;
        for (int i = 0; i < t.chunks; i++) length += FileUtils.size(t.saveAddress, part(t, i));
        return length;
    }

    private static String part(Task t, int chunk) {
        // Example: task 12, chunk 3 is 12_3.part inside the task's folder, so parts of different
        // tasks in one folder do not clash.
        return t.id + "_" + chunk + ".part";
    }

    private void setState(int token, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        db.update(TABLE, v, "id=?", new String[]{"" + token});
    }

    private void setPaused(int token) {
        ContentValues v = new ContentValues();
        v.put("state", PAUSED);
        // The state<END condition keeps a completed task from being set back to paused.
        db.update(TABLE, v, "id=? AND state<?", new String[]{"" + token, "" + END});
    }

    private void setSize(Task t, long size, int chunks) {
        // The in-memory Task is updated too, so the rest of the same run sees the new size and
        // chunk count.
        t.size = size;
        t.chunks = chunks;
        ContentValues v = new ContentValues();
        v.put("size", size);
        v.put("chunks", chunks);
        db.update(TABLE, v, "id=?", new String[]{"" + t.id});
    }

    private Task task(int token) {
        List<Task> found = tasks("id=?", "" + token);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Task> tasks(String where, String... args) {
        List<Task> list = new ArrayList<Task>();
        // A null where also passes null arguments; ordering by id gives callers a stable order.
        Cursor c = db.query(TABLE, null, where, where == null ? null : args, null, null, "id");
        try {
            while (c.moveToNext()) {
                Task t = new Task();
                t.id = c.getInt(c.getColumnIndexOrThrow("id"));
                t.name = c.getString(c.getColumnIndexOrThrow("name"));
                t.url = c.getString(c.getColumnIndexOrThrow("url"));
                t.extension = c.getString(c.getColumnIndexOrThrow("extension"));
                t.saveAddress = c.getString(c.getColumnIndexOrThrow("save_address"));
                t.size = c.getLong(c.getColumnIndexOrThrow("size"));
                t.chunks = c.getInt(c.getColumnIndexOrThrow("chunks"));
                t.state = c.getInt(c.getColumnIndexOrThrow("state"));
                t.chunked = c.getInt(c.getColumnIndexOrThrow("chunked")) == 1;
                t.hintInstall = c.getInt(c.getColumnIndexOrThrow("hint_install")) == 1;
                t.metadata = c.getString(c.getColumnIndexOrThrow("metadata"));
                list.add(t);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15-second connect and read timeouts; a timeout surfaces as an IOException, which Job.run
        // reports as connectionLost unless a stop was requested.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        return c;
    }

    private static class Task {
        int id, state, chunks;
        long size;
        boolean chunked, hintInstall;
        String name, url, extension, saveAddress, metadata;

        String fileName() {
            // Example: name app with extension apk gives app.apk; a null or empty extension gives
            // just app.
            return extension == null || extension.isEmpty() ? name : name + "." + extension;
        }
    }

    /**
     * One run of a task, from its worker thread until it ends, pauses or fails.
     */
    private class Job implements Runnable {
        final int id;
        /**
         * Volatile because chunk threads poll them while callers and other chunks set them.
         */
        volatile boolean stop, deleted, failed;
        /**
         * Time of the last progress report, touched only inside the synchronized progress method.
         */
        private long lastReport;

        Job(int id) {
            this.id = id;
        }

        /**
         * Synchronized with enter, so once pause has written PAUSED no later enter can overwrite
         * it.
         */
        synchronized void pause() {
            stop = true;
            setPaused(id);
        }

        /**
         * False, and the state left alone, once the job was asked to stop.
         */
        synchronized boolean enter(int state) {
            // Checking stop and writing the state under one lock means a pause cannot land between
            // the check and the write.
            if (stop) return false;
            setState(id, state);
            return true;
        }

        @Override
        public void run() {
            try {
                // Read fresh on each run, so a resumed task uses the size and chunk count stored
                // by an earlier run.
                Task t = task(id);
                if (t == null) return;
                // A FINISHED task already has every part and goes straight to joining them.
                if (t.state != FINISHED) {
                    // chunks stays 0 only until the first probe stores a count, so a resumed task
                    // is not probed again.
                    if (t.chunks == 0) probe(t);
                    if (!enter(DOWNLOADING)) {
                        stopped();
                        return;
                    }
                    listener.OnDownloadStarted(id);
                    // fetch returns false only after a stop, and enter fails only after a pause,
                    // so both cases end as paused.
                    if (!fetch(t) || !enter(FINISHED)) {
                        stopped();
                        return;
                    }
                    listener.OnDownloadFinished(id);
                }
                listener.OnDownloadRebuildStart(id);
                rebuild(t);
                listener.OnDownloadRebuildFinished(id);
                // A delete during the join must not write END or report completion.
                if (deleted) return;
                setState(id, END);
                listener.OnDownloadCompleted(id);
            } catch (IOException | RuntimeException e) {
                if (deleted) return;
                setPaused(id);
                if (stop) listener.OnDownloadPaused(id);
                else listener.connectionLost(id);
            } finally {
                // Removing the entry lets a later startDownload or queue run start this token
                // again.
                running.remove(id);
            }
        }

        private void stopped() {
            if (!deleted) listener.OnDownloadPaused(id);
        }

        /**
         * Learns the size and whether ranges are served, and so the number of chunks.
         */
        private void probe(Task t) throws IOException {
            HttpURLConnection c = open(t.url);
            // An open-ended range from byte 0 asks the server whether it serves ranges; a 206
            // answer means it does.
            c.setRequestProperty("Range", "bytes=0-");
            try {
                int code = c.getResponseCode();
                if (code != 200 && code != 206) throw new IOException("HTTP " + code + " for " + t.url);
                long size = c.getContentLengthLong();
                String range = c.getHeaderField("Content-Range");
                if (code == 206 && range != null && range.indexOf('/') >= 0) {
                    String total = range.substring(range.indexOf('/') + 1).trim();
                    // Example: "bytes 0-999/1000" gives 1000; "*" leaves the size unknown at -1.
                    // Without a 206 the Content-Length is used, which is -1 when missing.
                    size = total.equals("*") ? -1 : Long.parseLong(total);
                }
                // Example: maxChunks 4 and a ranged 1000-byte file give 4 chunks; a 3-byte file
                // gives 3, so no chunk is empty. Any other case gives 1.
                int chunks = code == 206 && t.chunked && size > 0 ? (int) Math.min(maxChunks, size) : 1;
                setSize(t, size, chunks);
                // The result is ignored: after a pause the state stays PAUSED and the following
                // enter(DOWNLOADING) in run returns false.
                enter(READY);
            } finally {
                c.disconnect();
            }
        }

        /**
         * True when every chunk is complete, false when stopped; a failed chunk stops the others
         * and its error is thrown.
         */
        private boolean fetch(final Task t) throws IOException {
            // Shared by the chunk threads; a later error overwrites an earlier one, and failed
            // tells the remaining chunks to give up.
            final IOException[] error = new IOException[1];
            // Each thread writes only its own slot, and join makes the writes visible here.
            final boolean[] done = new boolean[t.chunks];
            Thread[] threads = new Thread[t.chunks];
            for (int i = 0; i < t.chunks; i++) {
                final int chunk = i;
                threads[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            done[chunk] = fetchChunk(t, chunk);
                        } catch (IOException e) {
                            error[0] = e;
                            failed = true;
                        }
                    }
                }, "download-" + id + "-" + i);
                threads[i].start();
            }
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupt counts as a stop, and the remaining joins go on so no chunk
                    // thread is left behind.
                    stop = true;
                    Thread.currentThread().interrupt();
                }
            }
            boolean all = true;
            for (boolean d : done) all &= d;
            if (all) {
                // With an unknown size, the bytes fetched become the size, so reports can compute
                // a percentage.
                if (t.size < 0) setSize(t, downloaded(t), t.chunks);
                return true;
            }
            if (stop) return false;
            // With no stop and no error, a chunk returned false because its stream ended before
            // its range was full.
            throw error[0] != null ? error[0] : new IOException("Download of task " + id + " ended early");
        }

        private boolean fetchChunk(Task t, int chunk) throws IOException {
            // Example: size 1000 in 4 chunks gives chunk 1 bytes 250 to 499 and chunk 3 bytes 750
            // to 999; an unknown size means one chunk from 0 with an open end of -1.
            long start = t.size < 0 ? 0 : t.size * chunk / t.chunks;
            long end = t.size < 0 ? -1 : t.size * (chunk + 1) / t.chunks - 1;
            String part = part(t, chunk);
            FileUtils.forceCreate(t.saveAddress, part);
            long have = FileUtils.size(t.saveAddress, part);
            // Example: chunk 1 with 250 bytes on disk has 250+250 > 499, so it is already complete
            // and no request is made.
            if (end >= 0 && start + have > end) return true;
            HttpURLConnection c = open(t.url);
            // A range is sent when resuming or when the file is split; a fresh single chunk asks
            // for the whole file. Example: 300 bytes of an unknown size ask for "bytes=300-".
            if (have > 0 || t.chunks > 1) c.setRequestProperty("Range", "bytes=" + (start + have) + "-" + (end >= 0 ? "" + end : ""));
            try {
                int code = c.getResponseCode();
                // A split task needs ranged answers, since each part must hold only its own slice.
                if (code == 200 && t.chunks > 1) throw new IOException("Range not served for chunk " + chunk + " of " + t.url);
                if (code != 200 && code != 206) throw new IOException("HTTP " + code + " for " + t.url);
                // A 200 answer carries the whole file, so the part starts over.
                InputStream in = c.getInputStream();
                // Appends on a 206; on a 200 the part file is truncated.
                OutputStream out = new FileOutputStream(FileUtils.address(t.saveAddress, part), code == 206);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        progress(t);
                        // Checked after every buffer; the bytes written stay on disk so the next
                        // run resumes from them.
                        if (stop || failed) return false;
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // With an unknown end any end of stream counts as complete; otherwise the part
                // must cover end-start+1 bytes.
                return end < 0 || FileUtils.size(t.saveAddress, part) >= end - start + 1;
            } finally {
                c.disconnect();
            }
        }

        private synchronized void progress(Task t) {
            long now = System.currentTimeMillis();
            // Chunk threads share this job's timer, so reports come at most once every 500 ms per
            // job.
            if (now - lastReport < 500) return;
            lastReport = now;
            long length = downloaded(t);
            listener.onDownloadProcess(id, t.size > 0 ? length * 100.0 / t.size : 0, length);
        }

        /**
         * Joins the parts into the task's file and removes them.
         */
        private void rebuild(Task t) throws IOException {
            OutputStream out = FileUtils.getOutputStream(t.saveAddress, t.fileName());
            // FileUtils.getOutputStream gives null when the file cannot be opened, and that is
            // turned into an error here.
            if (out == null) throw new IOException("Cannot write " + FileUtils.address(t.saveAddress, t.fileName()));
            try {
                byte[] buffer = new byte[16384];
                // Parts are joined in chunk order, which is byte order.
                for (int i = 0; i < t.chunks; i++) {
                    InputStream in = FileUtils.getInputStream(t.saveAddress, part(t, i));
                    if (in == null) throw new IOException("Part " + i + " of task " + id + " is missing");
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            // Parts are removed only after the joined file is written and closed; a failure before
            // this keeps them for a retry.
            for (int i = 0; i < t.chunks; i++) FileUtils.delete(t.saveAddress, part(t, i));
            // The joined file's length becomes the size that the END report shows.
            setSize(t, FileUtils.size(t.saveAddress, t.fileName()), t.chunks);
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1 under a fixed database name.
            super(context, "com.lorlelia.majid.downloads", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column names must match what tasks() reads; the AUTOINCREMENT id doubles as the
            // task token.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, extension TEXT,"
                    + " entity TEXT, save_address TEXT, size INTEGER, chunks INTEGER, state INTEGER, chunked INTEGER,"
                    + " hint_install INTEGER, metadata TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
