/*
 * Checks reads and writes at both ends of the 8000 to 9FFF memory range after Looping.fillMemory
 * fills it. Writes at 8000 and 9FFF must leave 8001 untouched.
 */
package com.norbelix.emulator.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norbelix.emulator.Looping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void addressesInRangeReadAndWriteTheirOwnCell_othersReadER() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Looping.fillMemory(context);

        AppUtils.writeData(context, "8000", "3E");
        AppUtils.writeData(context, "9FFF", "76");

        assertEquals("3E", AppUtils.readData(context, "8000"));
        assertEquals("00", AppUtils.readData(context, "8001"));
        assertEquals("76", AppUtils.readData(context, "9FFF"));
        // 7FFF and A000 lie one below and one above the range, so both read back "ER".
        assertEquals("ER", AppUtils.readData(context, "7FFF"));
        assertEquals("ER", AppUtils.readData(context, "A000"));
    }
}
