/*
 * Runs the app's home screen. On creation it finds the toolbar and loading views, records the
 * installed version code, and then compares the storage row count with MemoryLayout.RAM_SIZE to
 * decide whether a MemoryResetTask must rebuild memory. That task reports back through
 * loadListener, which shows, advances and hides the loading bar. The options menu opens the
 * disclaimer screen or an about dialog whose buttons send a report email, open the store listing
 * or share a link. Clicks on the two home cards start the assembler or trainer screens.
 */
package com.norbelix.emulator.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelix.emulator.R;
import com.norbelix.emulator.data.LegacyDatabaseCleaner;
import com.norbelix.emulator.data.Preferences;
import com.norbelix.emulator.data.database.StorageContract;
import com.norbelix.emulator.memory.MemoryResetTask;
import com.norbelix.emulator.util.AnalyticsHelper;
import com.norbelix.emulator.util.AppUtils;
import com.norbelix.emulator.util.MemoryLayout;

/**
 * This is the main activity.
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Set to this activity in initViews and null until then, so anything that uses it must run
     * after initViews.
     */
    private Context context;
    /**
     * Both loading widgets are looked up in initViews and are driven only by loadListener.
     */
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("");
        // Order matters: initViews assigns context, loadingLayout and progressBar, which
        // checkDataLoaded and the reset listener read, so swapping the calls would hand
        // MemoryResetTask a null context.
        initViews();
        checkDataLoaded();
    }

    /**
     * Called only when the current version code is higher than the stored one. It saves the new
     * code, removes a fixed set of preference keys, writes the "SP" string and commits in one
     * chain, then deletes the legacy database through LegacyDatabaseCleaner.
     */
    private void saveInstalledVersion(int newVersionCode) {
        Preferences.open(context)
                .putInt("current_version_installed", newVersionCode)
                .remove("first","S","Z","AC","P","CY","Detail","VersionCode").putString("SP","9FFF").commit();
        new LegacyDatabaseCleaner().deleteLegacyDatabase(getBaseContext());
    }

    /**
     * Rebuilds memory whenever the storage row count differs from MemoryLayout.RAM_SIZE, whether
     * rows are missing or extra. A null cursor skips the check entirely, so no reset starts.
     */
    private void checkDataLoaded() {
        Cursor cursor = getContentResolver().query(
                StorageContract.Storage.CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count != MemoryLayout.RAM_SIZE) {
                // The task reports its start, percent progress and finish through loadListener.
                new MemoryResetTask(context, loadListener).execute();
            }
        }
    }

    /**
     * Created with the activity object, before onCreate, but it reads loadingLayout and
     * progressBar only when called, so they just need to be set by then. onStart zeroes the bar so
     * a repeated run doesn't begin from an old value.
     */
    private MemoryResetTask.ProgressListener loadListener = new MemoryResetTask.ProgressListener() {
        @Override
        public void onStart() {
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        @Override
        public void onProgress(int percent) {
            progressBar.setProgress(percent);
        }

        @Override
        public void onFinish() {
            // Only the layout is hidden; the bar keeps its last value until the next onStart.
            loadingLayout.setVisibility(View.GONE);
        }
    };

    private void initViews() {
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loadingLayout = findViewById(R.id.act_main_ll_top_loading);
        progressBar = findViewById(R.id.act_main_pb_table_loading);

        //checking for new version
        int newVersionCode = AppUtils.getVersionCode(context);
        Preferences preferences = Preferences.open(context);
        // A missing key reads as 0, so a first install with any positive version code counts as
        // new: stored 0 and current 12 triggers saveInstalledVersion, while an equal or lower code
        // skips it.
        int oldVersionCode = preferences.getInt("current_version_installed", 0);
        preferences.commit();
        if (newVersionCode > oldVersionCode) {
            saveInstalledVersion(newVersionCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; result alone decides whether the selection counts as
        // handled.
        super.onOptionsItemSelected(item);
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_disclaimer:
                startActivity(new Intent(context, Disclaimer.class));
                // Replaces the default enter animation with a fast zoom and uses no exit
                // animation.
                overridePendingTransition(R.anim.zoom_in_fast, 0);
                result = true;
                break;

            case R.id.menu_about:
                // Inflates the about layout with no parent, fills in the version name and two link
                // views, and shows them in a dialog with Report, Rate and Share buttons.
                final View aboutView = View.inflate(context, R.layout.about, null);
                TextView aboutText = aboutView.findViewById(R.id.tvVersion);
                aboutText.setText(getString(R.string.version_info, AppUtils.getVersionName(this)));
                TextView tvURL = aboutView.findViewById(R.id.tvWebsite);
                tvURL.setMovementMethod(LinkMovementMethod.getInstance());//to make visible the link
                // toSpanned turns the HTML anchor into a link span, and the LinkMovementMethod set
                // just above is what makes taps on it open the link.
                tvURL.setText(AppUtils.toSpanned("<a  href='http://emulator-site.example'> Visit site </a>"));
                TextView tvFB = aboutView.findViewById(R.id.tvFacebook);
                tvFB.setMovementMethod(LinkMovementMethod.getInstance());//to make visible the link
                tvFB.setText(AppUtils.toSpanned("<a  href='https://www.facebook.com/example-emulator-page'> Visit Facebook </a>"));
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(context);
                aboutBuilder.setTitle("About " + getString(R.string.app_name))
                        .setView(aboutView)
                        .setNegativeButton("Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The body holds the build fingerprint, API level, device, model
                                // and product, then a divider and a prompt for the user's own
                                // text.
                                String mailBody = "Debug-info:";
                                mailBody += "\nVersion Code: " + Build.FINGERPRINT;
                                mailBody += "\nOS API Level: " + Build.VERSION.SDK_INT;
                                mailBody += "\nDevice: " + Build.DEVICE;
                                mailBody += "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

                                mailBody += "\n\n=================";
                                mailBody += "\n\nEnter your request here...\n\n";
                                String versionName = AppUtils.getVersionName(context);
                                String[] receiver = {getString(R.string.email)};
                                String app_name = getString(R.string.app_name);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("message/rfc822");
                                intent.putExtra(Intent.EXTRA_EMAIL, receiver);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "error/suggestion - " + app_name + " " + versionName);
                                intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                                // If no app can take the chooser intent, ActivityNotFoundException
                                // is caught and a short centered toast says no email client is
                                // installed.
                                try {
                                    startActivity(Intent.createChooser(intent, "Send mail..."));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast toast = Toast.makeText(getApplicationContext(),
                                            "There are no email clients installed.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        })
                        .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tries the store app's market: scheme first and falls back to the
                                // web listing only when no app handles it.
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.example.emulator")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/Store/apps/details?id=com.example.emulator")));
                                }
                            }
                        })
                        .setNeutralButton("Share", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Shares a plain-text message with the store link through a
                                // chooser.
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, "Check out this 8085 Emulator APP for Android https://play.google.com/Store/apps/details?id=com.example.emulator");
                                startActivity(Intent.createChooser(share, "Share using"));
                            }
                        })
                        .create().show();
                result = true;
                break;

            default:
                // Unrecognized items return false, so the selection is not reported as handled.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id: both cards slide the new screen in from the right while this
        // one zooms out, and any other id does nothing.
        switch (v.getId()) {
            case R.id.act_main_cv_assembler:
                startActivity(new Intent(context, Assembler.class));
                overridePendingTransition(R.anim.anim_in_right, R.anim.zoom_out_slow);
                break;
            case R.id.act_main_cv_trainer_kit:
                startActivity(new Intent(context, DefTrainer.class));
                overridePendingTransition(R.anim.anim_in_right, R.anim.zoom_out_slow);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, passing the ad view to
        // AnalyticsHelper for logging.
        AnalyticsHelper.getInstance(this).logAdView(findViewById(R.id.adView));
    }

    @Override
    public void onStart() {
        // Only calls the superclass; no extra start-up work happens here.
        super.onStart();
    }
}
