/*
 * Runs the reset off the main thread and relays each stage of the task to a ProgressListener. The
 * listener's onStart runs before the work, onProgress runs for each published percent, and
 * onFinish runs afterwards. The AsyncTask pre, progress and post callbacks run on the UI thread,
 * so every listener call happens there, while the delete and bulk insert run in doInBackground.
 */
package com.norbelix.emulator.memory;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.norbelix.emulator.data.database.StorageContract;
import com.norbelix.emulator.util.MemoryLayout;

/**
 * Deletes all storage rows, then inserts RAM_SIZE rows of "00" and reports percent progress to the
 * listener.
 */
public class MemoryResetTask extends AsyncTask<Void, Integer, Void> {
    private Context context;
    private ProgressListener listener;

    public MemoryResetTask(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected void notifyFinished(Void result) {
        super.onPostExecute(result);
        this.listener.onFinish();
    }

    protected void notifyProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first value is forwarded; resetData publishes one percent per call.
        this.listener.onProgress(progress[0]);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return resetData(voids);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.onStart();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        notifyProgress(progress);
    }

    protected Void resetData(Void... voids) {
        // clear System memory
        this.context.getContentResolver().delete(StorageContract.Storage.CONTENT_URI, null, null);

        // Fill System memory with 0s
        ContentValues[] memory = new ContentValues[MemoryLayout.RAM_SIZE];
        for (int address = 0; address < MemoryLayout.RAM_SIZE; ++ address) {
            ContentValues row = new ContentValues();
            row.put("data", "00");
            memory[address] = row;
            // The percent rounds down and reaches 100 only on the last row; with 1000 rows, row 15
            // gives 1. Updates track building the array, since rows reach storage only in the
            // single bulkInsert after the loop.
            publishProgress((address + 1) * 100 / MemoryLayout.RAM_SIZE);
        }
        this.context.getContentResolver().bulkInsert(StorageContract.Storage.CONTENT_URI, memory);
        return null;
    }

    public interface ProgressListener {
        void onFinish();

        void onProgress(int percent);

        void onStart();
    }
}
