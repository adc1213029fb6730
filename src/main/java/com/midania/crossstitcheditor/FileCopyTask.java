/*
 * onPreExecute shows a modal progress dialog when a context was given, and doInBackground then
 * copies the designs on a worker thread. Name clashes in the destination get numeric suffixes, so
 * existing designs are not overwritten. copiedCount, filled in the background, is read in
 * onPostExecute on the main thread to build the toast, and the listener is told the result last.
 * listener and deleteSource are public fields, so they must be set before the task runs.
 */
package com.midania.crossstitcheditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every design folder under sourceDir that holds "<name>.cst.bmp", together with its
 * "preview.jpeg", into destDir/<name>/. The folder named "current" is skipped, and the source tree
 * can be deleted afterwards when no design failed. The result is false only when destDir cannot be
 * created.
 */
public class FileCopyTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnCopyFinishedListener {
        void onFinished(boolean success);
    }

    /**
     * Filled from the constructor when the context implements the interface; it can be replaced
     * before execution.
     */
    public OnCopyFinishedListener listener = null;
    public boolean deleteSource = false;

    private Context context;
    private final String sourceDir;
    private final String destDir;
    private ProgressDialog progressDialog;
    /**
     * Counts designs whose bitmap copied, even if their preview copy then failed.
     */
    private int copiedCount = 0;

    public FileCopyTask(Context context, String sourceDir, String destDir) {
        this.context = context;
        this.sourceDir = sourceDir;
        this.destDir = destDir;
        if (context instanceof OnCopyFinishedListener) {
            listener = (OnCopyFinishedListener) context;
        }
    }

    /**
     * The nested try-with-resources closes both streams even when a read or write throws; the
     * exception reaches the per-design catch in doInBackground.
     */
    private void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024]; // Transfer bytes from in to out
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Children are deleted before their directory because a directory can only be deleted once it
     * is empty; failed deletes are not reported.
     */
    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    private String getDestBmpPath(String name) {
        // For destDir "/d" and name "rose" this gives "/d/rose/rose.cst.bmp".
        return destDir + File.separator + name + File.separator + name + ".cst.bmp";
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File destDirectory = new File(destDir);
        // An existing destDir is used as is; only a failed mkdirs makes the result false.
        if (!destDirectory.exists()) {
            if (!destDirectory.mkdirs()) {
                return false;
            }
        }

        File source = new File(sourceDir);
        // A missing or unlistable source counts as success with nothing copied.
        if (!source.exists()) { return true; }

        File[] designFolders = source.listFiles();
        if (designFolders == null) { return true; }
        boolean failed = false;

        for (File folder : designFolders) {
            if (folder.isDirectory()) {
                String name = folder.getName();
                if (name.equals("current")) { continue; }

                String srcBmpPath = folder.getAbsolutePath() + File.separator + name + ".cst.bmp";
                File srcBmpFile = new File(srcBmpPath);
                if (!srcBmpFile.exists()) { continue; }

                String dstFileName = name;
                int index = 0;
                // If "/d/rose/rose.cst.bmp" exists the next try is "rose-1", giving
                // "/d/rose-1/rose-1.cst.bmp", then "rose-2" and so on. Only the bitmap file is
                // checked, not the folder.
                while (new File(getDestBmpPath(dstFileName)).exists()) {
                    index++;
                    dstFileName = name + "-" + String.valueOf(index);
                }
                try {
                    File dstBmpFile = new File(getDestBmpPath(dstFileName));
                    File bmpFolder = dstBmpFile.getParentFile();
                    if (!bmpFolder.exists()) { bmpFolder.mkdirs(); }
                    dstBmpFile.createNewFile();
                    copyFile(srcBmpFile, dstBmpFile);
                    copiedCount++;

                    // If the source has no preview.jpeg, opening it throws after the empty
                    // destination file was created, so the design is counted but also marks the
                    // run as failed.
                    File oldPreviewFile = new File(folder.getAbsolutePath() + File.separator + "preview.jpeg");
                    File newPreviewFile = new File(dstBmpFile.getParentFile().getAbsolutePath() + File.separator + "preview.jpeg");
                    newPreviewFile.createNewFile();
                    copyFile(oldPreviewFile, newPreviewFile);
                }
                catch (Exception e) {
                    // One failed design does not stop the rest; it only blocks deletion of the
                    // source below.
                    failed = true;
                    continue;
                }
            }
        }

        // A design that failed keeps the source tree. Deletion errors are swallowed and do not
        // change the result.
        if (deleteSource && !failed) {
            try {
                deleteRecursively(new File(sourceDir));
            }
            catch (Exception e) {}
        }
        // Designs that failed to copy do not change the result.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // No dialog exists when the task was built without a context.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Without a context the application's resources give the text.
        Context textContext = context != null ? context : CrossStitchEditorApplication.getAppContext();
        CrossStitchEditorApplication.showToast(
                Gravity.CENTER,
                success ? textContext.getString(R.string.designs_copied_format, copiedCount) : textContext.getString(R.string.pro_folder_error));
        if (listener != null) {
            listener.onFinished(success);
        }
    }

    @Override
    protected void onPreExecute() {
        if (context == null) {
            return;
        }
        // Shown as indeterminate and not cancelable, so it stays up until onPostExecute dismisses
        // it.
        progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.copying_designs_title),
                context.getString(R.string.please_wait),
                true,
                false);
    }
}
