package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.data.database.StorageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartFillsMemoryWithZerosAndHidesTheOverlay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.act_main_ll_top_loading);

        Looping.until(() -> loading.getVisibility() == View.GONE);

        ProgressBar progressBar = activity.findViewById(R.id.act_main_pb_table_loading);
        assertEquals(100, progressBar.getProgress());
        Cursor cursor = activity.getContentResolver().query(StorageContract.Storage.CONTENT_URI,
                new String[]{"count(*)"}, "data = ?", new String[]{"00"}, null);
        cursor.moveToFirst();
        assertEquals(8192, cursor.getInt(0));
        cursor.close();
    }
}
