/*
 * Collects SDK errors in two stores, ErrorDatabase and CriticalErrorDatabase, and uploads both
 * through UploadManager. start must run first: it creates the singleton and schedules a task that,
 * while ERROR_UPLOAD is active, deletes leftover cache files and uploads both stores. notifyError
 * and its variants schedule work that claims the module, logs the error, disables the module and,
 * in production, writes the error to both stores on a background executor. The manager is also the
 * exception handler for both stores, and there it only logs.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.SdkConfig.Module;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class CriticalErrorManager implements Thread.UncaughtExceptionHandler {

    private static final String logTag = LogTags.forClass(CriticalErrorManager.class);

    /**
     * Set only through getInstance from start; notifyErrorWithFlag reads it directly to tell
     * whether start has run.
     */
    private static CriticalErrorManager instance;

    private ErrorDatabase errorDatabase;
    private CriticalErrorDatabase criticalDatabase;
    private Context appContext;
    private RuntimeConfig errorTask;

    /**
     * Files with these names in the cache directory are removed on every upload run.
     */
    @Deprecated
    private static final String[] legacyFileNames = {"logger.log", "inlocomedia_theduitkxjemkbxe", "inlocomedia_qjxkwmbkxqwjqmbk"};

    /**
     * Private, so only start creates the instance.
     */
    private static synchronized CriticalErrorManager getInstance(Context context) {

        if (instance == null)
            instance = new CriticalErrorManager(context);

        return instance;
    }

    private CriticalErrorManager(Context context) {

        errorDatabase = new ErrorDatabase(context, this);
        // Both stores report their own failures to uncaughtException here, which only logs, so a
        // failing store does not feed back into notifyError.
        criticalDatabase = new CriticalErrorDatabase(context, this);
        appContext = context.getApplicationContext();
    }

    public static synchronized void start(final Context context, final ResultCallback<Void> callback) {

        try {

            final CriticalErrorManager manager = getInstance(context);

            // Any earlier task is cancelled, so repeated calls to start leave one scheduled
            // upload.
            if (manager.errorTask != null)
                manager.errorTask.cancel();

            manager.errorTask = new RuntimeConfig() {

                @Override
                protected void runTask() {

                    try {

                        // Checked when the task runs, so a module disabled after start skips
                        // cleanup and upload.
                        if(Module.ERROR_UPLOAD.isActive()) {

                            manager.deleteLegacyFiles();

                            manager.uploadRecords(callback);
                        }
                    }
                    catch (Throwable error) {
                        if (SdkConfig.debugLogging)
                            Log.e(logTag, "CriticalError at the CriticalErrorManager start task", error);
                    }
                }

                @Override
                protected void onTaskError(Throwable err) {
                    if (SdkConfig.crashReporting)
                        Log.w(logTag, "Critical error manager task has failed with error: " + SdkException.getFormattedMessage(err), err);
                }
            };

            manager.errorTask.start(logTag);
        }
        catch (Throwable err) {

            if (SdkConfig.crashReporting)
                Log.e(logTag, "Critical error manager start has failed with error: " + SdkException.getFormattedMessage(err), err);
        }
    }

    /**
     * The critical store is uploaded before the other, and both uploads get the same callback.
     */
    private void uploadRecords(ResultCallback<Void> callback) {

        UploadManager.upload(appContext, criticalDatabase, callback);
        UploadManager.upload(appContext, errorDatabase, callback);
    }

    /**
     * Missing files are skipped, and the result of delete is ignored.
     */
    private void deleteLegacyFiles() {

        File cacheDir = appContext.getCacheDir();

        for (String legacyFileName : legacyFileNames) {

            File file = new File(cacheDir, legacyFileName);

            if (file.exists())
                file.delete();
        }
    }

    /**
     * Passes upload = false, so records wait for the next upload run of the start task.
     */
    public static void notifyError(final String tag, final Throwable error, final Module module) {

        notifyErrorWithFlag(tag, error, module, false);
    }

    /**
     * Reports under Module.SDK and asks for an immediate upload.
     */
    public static void notifyErrorDefault(final String tag, final Throwable error) {

        notifyErrorWithFlag(tag, error, Module.SDK, true);
    }

    /**
     * Does work only when module.tryClaim() succeeds. The module is disabled before anything is
     * stored. A record is written only after start has created the instance and when
     * SdkConfig.isProduction() holds. Before start, the thrown NullPointerException is caught and
     * only logged.
     */
    public static void notifyErrorWithFlag(final String tag, final Throwable error, final Module module, final boolean upload) {

        TaskScheduler.schedule(new Runnable() {

            @Override
            public void run() {

                if (module.tryClaim()) {

                    // The error is logged whether or not start has run.
                    Log.e(tag, SdkException.getFormattedMessage(error), error);

                    try {

                        module.disable();

                        if (instance == null || instance.appContext == null)
                            throw new NullPointerException(logTag + ".notifyError called before start method");

                        if (SdkConfig.isProduction())
                            instance.insertCriticalError(tag, error, upload);
                    }
                    catch (Throwable throwable) {
                        if (SdkConfig.crashReporting)
                            Log.e(logTag, "Notify error has failed", throwable);
                    }
                }
            }
        });
    }

    /**
     * Writes on BackgroundExecutor, a second hop after TaskScheduler. Both stores get the same
     * message: ErrorDatabase stores the stack trace on one line, CriticalErrorDatabase stores it
     * in full.
     */
    private void insertCriticalError(final String tag, final Throwable error, final boolean upload) {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {

                try {

                    if(Module.ERROR_UPLOAD.isActive()) {

                        errorDatabase.insertError(appContext, tag, SdkException.getFormattedMessage(error), stackTraceLine(error));

                        criticalDatabase.insertError(appContext, tag, SdkException.getFormattedMessage(error), stackTraceOf(error));

                        // With upload = true, as notifyErrorDefault and the ads code pass it, the
                        // records go up at once, without a callback.
                        if(upload)
                            uploadRecords(null);
                    }
                }
                catch (Throwable throwable) {
                    if (SdkConfig.crashReporting)
                        Log.e(logTag, "Critical Error insertion has failed", throwable);
                }
            }
        });
    }

    /**
     * Returns the full printStackTrace text, including causes, as one string.
     */
    private static String stackTraceOf(Throwable error) {

        StringWriter output = new StringWriter();

        error.printStackTrace(new PrintWriter(output));

        return output.toString();
    }

    private static String stackTraceLine(Throwable error) {

        // Newlines become spaces and tabs stay, so "X: m\n\tat a.b" becomes "X: m \tat a.b".
        return stackTraceOf(error).replace('\n', ' ');
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // tryClaim runs first on every call, even when crashReporting is off. Nothing is stored
        // here, so store failures never come back through notifyError.
        if(Module.ERROR_UPLOAD.tryClaim() && SdkConfig.crashReporting)
            Log.e(logTag, SdkException.getFormattedMessage(ex), ex);
    }
}
