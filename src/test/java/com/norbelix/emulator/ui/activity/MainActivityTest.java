/*
 * Drives the main activity under Robolectric and checks its start-up work and its card and menu
 * actions. Each test builds a fresh activity through start(), so the memory table and preferences
 * are settled before any assertion. Started intents are read back from the activity's shadow.
 * Preferences and stored memory carry over between starts within one test, and the memory and
 * version tests rely on that.
 */
package com.norbelix.emulator.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbelix.emulator.Looping;
import com.norbelix.emulator.R;
import com.norbelix.emulator.data.database.StorageContract;
import com.norbelix.emulator.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs create, start and resume, then waits on Looping.until for the top loading view to be
     * GONE; returning earlier could let a test observe the table before the start-up fill ends.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.act_main_ll_top_loading);
        Looping.until(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Fires the About menu item as if tapped and returns the dialog the shadow recorded last.
     * Callers open a new dialog for each button, because a button click dismisses its dialog.
     */
    private static AlertDialog openAbout(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper first runs anything the click posted; getNextStartedActivity removes
     * the intent it returns, so successive calls see successive starts.
     */
    private static Intent clickAndGetStarted(MainActivity activity, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartFillsMemoryWithZerosAndHidesTheOverlay() throws Exception {
        MainActivity activity = start();

        ProgressBar progressBar = activity.findViewById(R.id.act_main_pb_table_loading);
        assertEquals(100, progressBar.getProgress());
        Cursor cursor = activity.getContentResolver().query(StorageContract.Storage.CONTENT_URI,
                new String[]{"count(*)"}, "data = ?", new String[]{"00"}, null);
        cursor.moveToFirst();
        // The range 8000 to 9FFF holds 0x9FFF - 0x8000 + 1 = 0x2000 = 8192 addresses, so every
        // cell must read "00" after the first start.
        assertEquals(8192, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void laterStartKeepsAFullMemory() throws Exception {
        // The first activity serves only as a Context for writing 3E at 9000; if the second start
        // refilled memory, the read below would return 00.
        AppUtils.writeData(start(), "9000", "3E");

        MainActivity again = start();

        assertEquals("3E", AppUtils.readData(again, "9000"));
    }

    @Test
    public void cardsOpenAssemblerAndTrainerChooser() throws Exception {
        MainActivity activity = start();

        // Each card's started intent is checked before the next click, so each intent is matched
        // to its own card.
        activity.findViewById(R.id.act_main_cv_assembler).performClick();
        assertEquals(Assembler.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.act_main_cv_trainer_kit).performClick();
        assertEquals(DefTrainer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disclaimerShowsVersionAndMemoryRange() throws Exception {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.menu_disclaimer, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The disclaimer is built from the very intent the menu started, so any extras it reads
        // arrive as the app sent them.
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class, intent).setup().get();

        String text = ((TextView) disclaimer.findViewById(R.id.tLong)).getText().toString();
        assertTrue(text, text.contains("App version: 1.0"));
        assertTrue(text, text.contains("from 8000 - 9FFF"));
    }

    @Test
    public void aboutShowsVersionAndLinks_reportRateAndShareStartTheirIntents() throws Exception {
        MainActivity activity = start();
        AlertDialog about = openAbout(activity);
        assertEquals(activity.getString(R.string.version_info, "1.0"),
                ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // The website and Facebook texts must each carry exactly one URLSpan, so each is a single
        // link.
        for (int id : new int[]{R.id.tvWebsite, R.id.tvFacebook}) {
            Spanned link = (Spanned) ((TextView) about.findViewById(id)).getText();
            assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
        }

        // The negative button starts a chooser wrapping an email send whose subject ends in the
        // app name and version and whose body names the device.
        Intent chooser = clickAndGetStarted(activity, about, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{activity.getString(R.string.email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)
                .endsWith(activity.getString(R.string.app_name) + " 1.0"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device: " + Build.DEVICE));

        // With no activity check enabled, the market intent is recorded without resolving, so the
        // market URI is what arrives.
        Intent rate = clickAndGetStarted(activity, openAbout(activity), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.emulator", rate.getDataString());

        Intent share = clickAndGetStarted(activity, openAbout(activity), AlertDialog.BUTTON_NEUTRAL);
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
    }

    @Test
    public void rateOpensTheWebAddressWhenNoMarketAppTakesIt() throws Exception {
        MainActivity activity = start();
        String web = "http://play.google.com/Store/apps/details?id=com.example.emulator";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web address resolves to an activity. With checkActivities on, starting an
        // intent that nothing resolves throws, so the market intent fails and the app must fall
        // back to this address.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        Intent rate = clickAndGetStarted(activity, openAbout(activity), AlertDialog.BUTTON_POSITIVE);

        assertEquals(web, rate.getDataString());
    }

    @Test
    public void newerVersionIsStoredAndClearsListedKeys_sameVersionLeavesPreferences() throws Exception {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // No version number is stored yet, so the start treats itself as newer: it stores 1, drops
        // Z, sets SP to 9FFF and keeps A.
        preferences.edit().putString("Z", "1").putString("SP", "9000").putString("A", "3E").commit();

        start();

        assertEquals(1, preferences.getInt("current_version_installed", 0));
        assertFalse(preferences.contains("Z"));
        assertEquals("9FFF", preferences.getString("SP", null));
        assertEquals("3E", preferences.getString("A", null));

        // With version 1 now stored, the second start leaves the preferences alone, so Z and SP
        // keep the values written here.
        preferences.edit().putString("Z", "1").putString("SP", "9000").commit();
        start();

        assertEquals("1", preferences.getString("Z", null));
        assertEquals("9000", preferences.getString("SP", null));
    }
}
