/*
 * Lists eleven trainer-kit programs and, for the first two, writes a fixed run of hex opcode
 * strings into emulator memory starting at address 8000 before opening the trainer kit. A tap on a
 * list item stores the chosen index, an instruction text and a byte count in fields, then starts
 * OpcodeLoader. OpcodeLoader reads those fields: the count sizes its progress dialog, the index
 * picks the opcode array written on a background thread, and the instruction text appears in the
 * dialog shown when writing ends. The other list items only offer an upgrade through a store link.
 */
package com.norbelix.emulator.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelix.emulator.R;
import com.norbelix.emulator.memory.MemoryHelper;
import com.norbelix.emulator.util.AppUtils;

public class DefTrainer extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Set in setupToolbar and used by OpcodeLoader as the context for AppUtils.writeData, so
     * setupToolbar must run before any load starts.
     */
    private Context context;


    ListView listView;
    String[] programNames;
    /**
     * Written by the item click listener on the UI thread and read by loadOpcodes on the
     * background thread to choose which opcode array to write.
     */
    int selectedIndex;

    /**
     * Shown in the dialog after loading, between the fixed lead-in line and the execute steps.
     */
    String instructions;
    /**
     * Must equal the length of the opcode array for selectedIndex, because each written byte
     * advances the progress bar by exactly one; for index 0 that is 22 bytes, for index 1 it is
     * 24.
     */
    int maxProgress;

    /**
     * Every exit, including the toolbar home button, passes through here, so the closing animation
     * is applied in one place.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zoom_in_slow, R.anim.anim_out_right);
    }

    /**
     * Runs from onCreate after setContentView, since it looks up the toolbar and, through
     * populateProgramList, the list view in that layout.
     */
    private void setupToolbar() {
        context = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setTitle("Choose program");

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setSupportActionBar(toolbar);
        populateProgramList();
    }

    private void populateProgramList() {
        programNames = new String[]
                {
                        "1 - 8 bit Addition",
                        "2 - 8 bit Subtraction",
                        "3 - 16 bit Addition",
                        "4 - 16 bit Subtraction",
                        "5 - 8  bit Multiplication",
                        "6 - 8 bit by 8 bit Division ",
                        "7 - 16 bit by 8 bit Division",
                        "8 - 1'S Complement of a 8 bit no.",
                        "9 - 1'S Complement of a 16 bit no.",
                        "10 - 2'S Complement of a 8 bit no.",
                        "11 - 2'S Complement of a 16 bit no."
                };


        listView = findViewById(R.id.listView1);

        if (programNames.length == 0) {
            try {
                listView.setAdapter(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                ArrayAdapter adapter = new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, android.R.id.text1,
                        programNames);
                listView.setAdapter(adapter);

                // Maintain scroll position
                int firstVisible = listView.getFirstVisiblePosition();
                int lastScrollPosition = firstVisible;
                if (firstVisible != 0) {
                    lastScrollPosition = listView.getLastVisiblePosition();
                }

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
                        // selectedIndex, instructions and maxProgress must all be set before
                        // execute(), since onPreExecute, loadOpcodes and the final dialog each
                        // read one of them.
                        selectedIndex = index;
                        switch (index) {
                            case 0:

                                instructions =
                                        "\nAdd the two desired numbers at 9000H and 9001H. The SUM will be saved at 9002H and CARRY at 9003H\n";

                                // 22 matches the number of strings in the index 0 opcode array.
                                maxProgress = 22;
                                new OpcodeLoader().execute("");
                                break;
                            case 1:

                                instructions =
                                        "\nAdd the two desired numbers at 9000H and 9001H. The DIFFERENCE will be saved at 9002H and BORROW at 9003H\n";

                                // 24 matches the number of strings in the index 1 opcode array.
                                maxProgress = 24;

                                new OpcodeLoader().execute("");
                                break;
                            // All remaining entries share one branch that shows an upgrade prompt
                            // instead of loading anything.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                TextView tv = new TextView(DefTrainer.this);
                                tv.setTextAppearance(DefTrainer.this, android.R.style.TextAppearance_Medium);
                                tv.setText("This Feature Requires Pro Version. BUY NOW?\n\nIt will improve  the performance and will add more features");
                                tv.setGravity(Gravity.CENTER);
                                // The framed background is only applied below Honeycomb.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    tv.setBackgroundResource(android.R.drawable.editbox_dropdown_light_frame);
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(DefTrainer.this);
                                builder.setView(tv).setTitle("Download Full Version").setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    // The market scheme needs an app that handles it; if
                                                    // none exists, ActivityNotFoundException falls
                                                    // through to the same page as a web URL.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.emulatorpro")));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/Store/apps/details?id=com.example.emulatorpro")));
                                                }
                                            }
                                        });

                                builder.create().show();
                                break;

                            default:
                                break;
                        }
                    }
                });

                listView.startLayoutAnimation();
                listView.setSelectionFromTop(lastScrollPosition, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The home id comes from the up button enabled in setupToolbar; the event is still passed to
     * the superclass after finish().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.def_trainer);

        setupToolbar();
    }

    @Override
    public void onClick(View v) {
        // Opens the trainer kit directly, without writing any opcodes first.
        switch (v.getId()) {
            case R.id.bTrainerDirect:
                startActivity(new Intent(this, ActivityTrainerKit.class));
                overridePendingTransition(R.anim.anim_in_right, R.anim.zoom_out_slow);

                break;


            default:
                break;
        }
    }

    /**
     * Created fresh for each tap, since an AsyncTask instance runs only once; it is an inner class
     * so it can read the activity's selectedIndex, maxProgress, context and instructions.
     */
    public class OpcodeLoader extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        /**
         * Picks an array of two-digit hex strings for selectedIndex and writes them one by one,
         * starting at address 8000 and advancing the address with MemoryHelper.increment after
         * every byte. Each write publishes a progress step of 1, so after the loop the bar equals
         * the array length. An index with no case leaves the array empty, writes nothing and still
         * returns null.
         */
        protected String loadOpcodes(String... strings) {
            String[] opcodes=new String[0];
            switch (selectedIndex){
                case 0://8 bit Addition
                    opcodes=new String[]{"0E",
                            "00",

                            "3A",
                            "00",
                            "90",

                            "47",

                            "3A",
                            "01",
                            "90",

                            "80",
                            "D2",
                            "0E",
                            "80",
                            "0C",

                            "32",
                            "02",
                            "90",

                            "79",
                            "32",
                            "03",
                            "90",

                            "76"

                    };
                    break;
                case 1://8 bit Subtraction
                    opcodes=new String[]{"0E",
                            "00",

                            "3A",
                            "00",
                            "90",

                            "47",

                            "3A",
                            "01",
                            "90",

                            "90",
                            "D2",
                            "10",
                            "80",
                            "2F",

                            "3C",

                            "0C",
                            "32",
                            "02",
                            "90",

                            "79",
                            "32",
                            "03",
                            "90",

                            "76"
                    };
                    break;
                case 2://16 bit Addition
                    opcodes = new String[]{"2A",
                            "00",
                            "90",

                            "EB",

                            "2A",
                            "02",
                            "90",

                            "7D",

                            "83",
                            "6F",
                            "7C",
                            "8A",
                            "67",

                            "22",
                            "04",
                            "90",

                            "76"
                    };

                    break;
                default:
                    break;
            }
            if(opcodes.length!=0) {
                // The start address matches the 8000H that showOpcodesLoadedDialog tells the user
                // to run from.
                String nextAddress = "8000";
                for (String opcode : opcodes) {
                    AppUtils.writeData(context, nextAddress, opcode);
                    nextAddress = MemoryHelper.increment(nextAddress);
                    // publishProgress hands the step to onProgressUpdate on the UI thread, because
                    // the dialog cannot be touched from this background thread.
                    publishProgress(1);
                }
            }

            return null;
        }

        /**
         * The result is always null and is not used; dismissing first keeps the progress dialog
         * from staying under the completion dialog.
         */
        protected void onLoadFinished(String result) {
            progressDialog.dismiss();
            showOpcodesLoadedDialog();

        }

        /**
         * Only values[0] is used, since loadOpcodes always publishes a single value.
         */
        protected void advanceProgress(Integer... values) {

            progressDialog.incrementProgressBy(values[0]);
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadOpcodes(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        // Initialize the progress dialog.
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DefTrainer.this);
            progressDialog.setTitle("Loading...");
            // Not cancelable, so the user cannot leave the dialog while bytes are still being
            // written.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading OPCODE onto the stack memory");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // maxProgress is read here, on the UI thread, before doInBackground starts.
            progressDialog.setMax(maxProgress);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            advanceProgress(values);
        }
    }


    /**
     * Called only after loading ends; the OK button dismisses it and opens the trainer kit, where
     * the user runs the loaded bytes.
     */
    public void showOpcodesLoadedDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("OPCODES are Loaded");

        dialog.setMessage("OPCODES are now loaded onto the stack memory at 8000H.\n" + instructions + "\nNow execute the program \npress Go -> type 8000 -> press EXEC");
        // The dialog can only be left through the OK button, so the trainer kit opens only by that
        // path.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                dialog.dismiss();
                startActivity(new Intent(DefTrainer.this, ActivityTrainerKit.class));
                DefTrainer.this.overridePendingTransition(R.anim.anim_in_right, 0);
            }
        });

        dialog.show();
    }

}
