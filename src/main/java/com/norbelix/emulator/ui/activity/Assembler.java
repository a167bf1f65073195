/*
 * Turns assembly text typed into an editor into hex machine code, and can then write that code
 * into emulator memory one byte at a time. A button click trims and uppercases the text and calls
 * assemble, which resets the shared addresses and the error and output builders before it starts
 * AssembleTask. The task appends to those builders, so it needs that reset first. On a background
 * thread the task looks up each line's mnemonic, records label addresses, patches forward label
 * references and checks for undefined and duplicate labels, collecting errors as parallel
 * "&#"-separated code and line lists. Back on the main thread it shows either the messages or a
 * table of addresses, source lines and bytes, whose load button runs LoadOpcodesTask from the
 * origin address.
 */
package com.norbelix.emulator.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelix.emulator.R;
import com.norbelix.emulator.util.AnalyticsHelper;
import com.norbelix.emulator.util.AppUtils;

import java.util.Arrays;
import java.util.Locale;

public class Assembler extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag that loadToMemory passes to AnalyticsHelper.logCrash when it starts a load.
     */
    private final String tag = Assembler.class.getSimpleName();
    /**
     * Source lines as the assembler works on them; AssembleTask rewrites each entry as it cuts
     * away comments, labels and the mnemonic, until only the operand remains.
     */
    String[] lines;
    /**
     * Start address of the program. assemble sets it to 8000 and a valid ORG operand replaces it;
     * the result table and memory loading both count from here.
     */
    String originAddress;
    /**
     * Address the next emitted byte will have, as four uppercase hex digits; a label takes this
     * value when its line is reached.
     */
    String currentAddress;
    private EditText codeEditor;
    /**
     * Text handed to AssembleTask, which replaces it with a copy lacking commas and spaces;
     * loadToMemory logs it.
     */
    String source;
    /**
     * Line of each error, each entry prefixed with "&#" and kept in step with errorCodes, so entry
     * n of both lists describes the same error.
     */
    private StringBuilder errorLines;
    /**
     * Error codes 1 to 8, each prefixed with "&#"; showResult turns each code into a message.
     */
    private StringBuilder errorCodes;
    /**
     * Address operands that were not four hex digits after label substitution, stored as
     * "operand@line&#" for the undefined-label check.
     */
    private StringBuilder labelRefs;
    /**
     * Machine code as text, two hex digits per byte, with word and address operands stored low
     * byte first.
     */
    private StringBuilder opcodes;
    /**
     * One "&#"-separated entry per emitted byte: the source line for an instruction's first byte
     * and a single space for each later byte, so it lines up with the byte column.
     */
    private StringBuilder listing;
    private TextView lineNumberView;
    String lastText;
    private InputMethodManager inputManager;
    ListView resultList;
    /**
     * The activity itself, kept so LoadOpcodesTask can pass it to AppUtils.writeData.
     */
    private Context context;
    /**
     * Number of bytes to load; it sets the maximum of the loading progress bar.
     */
    int totalBytes;
    /**
     * Address of the next byte LoadOpcodesTask writes. It advances once per byte, so after a load
     * it points past the last byte written.
     */
    String loadAddress;

    /**
     * Writes the assembled bytes to memory on a background thread while a progress dialog counts
     * them.
     */
    public class LoadOpcodesTask extends AsyncTask<Void, Integer, String> {
        ProgressDialog progressDialog;
        /**
         * Start address captured before writing begins, because writeOpcodes advances loadAddress;
         * the completion toast reports this value.
         */
        String address;

        @Override
        protected String doInBackground(Void... parms) {
            return writeOpcodes(parms);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        /**
         * Runs on the main thread before writeOpcodes. The dialog can't be cancelled, so the user
         * waits until every byte is written.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Assembler.this);
            progressDialog.setTitle(R.string.loading_dots);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading_opcode_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the byte count, and each publishProgress(1) from writeOpcodes moves
            // the bar by one, so it fills exactly at the end.
            progressDialog.setMax(totalBytes);
            progressDialog.show();
            address = loadAddress;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        /**
         * Takes the bytes two hex digits at a time from the activity's opcodes field, not from the
         * text given to loadToMemory; both hold the same bytes when the load button is pressed.
         * With loadAddress 8000 and opcodes "3E05", 3E goes to 8000 and 05 to 8001.
         */
        protected String writeOpcodes(Void... parms) {
            for (int i = 0; i < opcodes.length(); i += 2) {
                AppUtils.writeData(context, loadAddress, opcodes.substring(i, i + 2));
                loadAddress = incrementAddress(loadAddress);
                publishProgress(1);
            }
            return null;
        }

        /**
         * The result is null here, since writeOpcodes returns null.
         */
        protected void onLoadFinished(String result) {
            progressDialog.dismiss();
            Toast.makeText(Assembler.this, "Done loading OPCODES at " + address, Toast.LENGTH_SHORT).show();
        }

        protected void updateProgress(Integer... progress) {
            progressDialog.incrementProgressBy(progress[0]);
        }
    }

    /**
     * Assembles source off the main thread and then shows either the errors or the opcode table.
     */
    public class AssembleTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Label names in the order they are defined, joined with "&#".
         */
        StringBuilder labels;
        /**
         * Address of each label, matched by index with labelNames: "xLbl" until it is referenced
         * or defined, then a forward-reference marker or its hex address.
         */
        String[] labelAddresses;

        @Override
        protected String doInBackground(String... parms) {
            return assemble(parms);
        }

        /**
         * Runs on the main thread before assemble and shows a spinner, which showResult dismisses.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Assembler.this);
            progressDialog.setIcon(R.mipmap.ic_launcher);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Assembling...\nPlease wait a moment...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Makes two passes over the lines: the first collects label names, the second emits bytes.
         * Afterwards forward references are patched in, undefined and duplicate labels are
         * checked, and the listing is built. Results go to the activity fields opcodes, listing,
         * originAddress and the error builders, and the return value is null.
         */
        protected String assemble(String... parms) {
            // Each listing entry keeps the line's original text, taken before commas and spaces
            // are removed, and ends with the "&#" entry separator.
            lines = source.split("\n");
            String[] lineCodes = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                lineCodes[i] = lines[i] + "&#";
            }
            // Dropping every comma and space joins mnemonic, registers and operand, so "MVI A, 05"
            // becomes "MVIA05", which the prefix lookup below splits again.
            source = source.replace(",", "");
            source = source.replace(" ", "");
            source = source.toUpperCase(Locale.US);
            lines = source.split("\n");
            labels = new StringBuilder();
            StringBuilder labelLines = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                lines[i] = lines[i];
                // The comment is cut before testing, so a colon inside a comment does not make a
                // label.
                if (lines[i].replaceAll("//.*", "").contains(":")) {
                    int index = lines[i].indexOf(":");
                    String label = lines[i].substring(0, index);
                    if (labels.length() == 0) {
                        labels.append(label);
                    } else {
                        labels.append("&#").append(label);
                    }
                    // Records the line of each label, counted from 1, for the duplicate check at
                    // the end.
                    labelLines.append("&#").append(i + 1);
                }
            }
            String[] labelNames = new String[0];
            if (labels.length() != 0) {
                // With no labels, labelNames stays empty and labelAddresses stays null; each later
                // loop over labelAddresses is bounded by labelNames.length, so it is never indexed
                // then.
                labelNames = labels.toString().split("&#");
                labelAddresses = new String[labelNames.length];
                // Placeholder for a label whose address is not known yet
                for (int i = 0; i < labelAddresses.length; i++) {
                    labelAddresses[i] = "xLbl";
                }
            }
            for (int i = 0; i < lines.length; i++) {
                // Cuts the comment from both the compact line and its listing text, so comments
                // never reach the opcode table.
                if (lines[i].contains("//")) {
                    int index = lines[i].indexOf("//");
                    lines[i] = lines[i].substring(0, index);
                    index = lineCodes[i].indexOf("//");
                    lineCodes[i] = lineCodes[i].substring(0, index) + "&#";
                }
                // Each replace shrinks every run of spaces by about half, as four spaces become
                // two and then one, so repeating it once per character leaves single spaces in the
                // listing text.
                for (int j = 0; j < lineCodes[i].length(); j++) {
                    lineCodes[i] = lineCodes[i].replace("  ", " ");
                }
                lines[i] = lines[i].replace(" ", "");
                // Blank and comment-only lines emit nothing and get an empty listing entry.
                if (!lines[i].contentEquals("")) {
                    // The label takes the address its line's first byte will have. The first
                    // matching name in labelNames is updated, which also overwrites any
                    // forward-reference marker stored for it. Once the label is cut away, a line
                    // holding only a label is empty, finds no mnemonic and gives error 2.
                    if (lines[i].contains(":")) {
                        int index = lines[i].indexOf(":");
                        String label = lines[i].substring(0, index);
                        lines[i] = lines[i].substring(index + 1, lines[i].length());
                        for (int j = 0; j < labelNames.length; j++) {
                            if (label.contentEquals(labelNames[j])) {
                                labelAddresses[j] = currentAddress;
                                break;
                            }
                        }
                    }
                    int length = lines[i].length();
                    String code = "";
                    // Longest matching mnemonic prefix wins; the rest of the line is the operand
                    for (int j = length; j > 1; j--) {
                        // Prefixes are tried from the full length down to two characters: in
                        // "MVIB05" the first hit is "MVIB" at j=4, which leaves "05" as the
                        // operand.
                        code = mnemonicToOpcode(lines[i].substring(0, j));
                        if (!code.contentEquals("")) {
                            // With spaces gone, a longer match can take a label's first letter,
                            // as JPE in "JPEND" for JP END. A shorter jump or call whose operand
                            // is then a whole label is taken instead. A match that leaves no
                            // operand, as CMPB, stays.
                            for (int k = j - 1; k > 1 && j < length
                                    && !Arrays.asList(labelNames).contains(lines[i].substring(j)); k--) {
                                String shorter = mnemonicToOpcode(lines[i].substring(0, k));
                                // The third character 'A' marks an address operand, the only kind
                                // a label can fill.
                                if (shorter.length() > 2 && shorter.charAt(2) == 'A'
                                        && Arrays.asList(labelNames).contains(lines[i].substring(k))) {
                                    code = shorter;
                                    j = k;
                                }
                            }
                            lines[i] = lines[i].substring(j, lines[i].length());
                            break;
                        }
                    }
                    // Error 2 when no prefix of the line is a known mnemonic.
                    if (code.length() == 0) {
                        errorCodes.append("&#2");
                        errorLines.append("&#").append(i + 1);
                    } else if (code.contentEquals("ORG")) {
                        if (lines.length > 1) {
                            if (i == 0) {
                                // The ORG line emits no bytes, so it gets no listing entry.
                                lineCodes[i] = "";
                                switch (lines[i].length()) {
                                    case 4:
                                        if (isInvalidHex(lines[i])) {
                                            errorCodes.append("&#4");
                                            errorLines.append("&#").append(i + 1);
                                        } else {
                                            originAddress = lines[i];
                                            currentAddress = originAddress;
                                        }
                                        break;
                                    case 5:
                                        if (lines[i].charAt(4) == 'H') {
                                            lines[i] = lines[i].substring(0, 4);
                                        }
                                        if (lines[i].length() != 4 || isInvalidHex(lines[i])) {
                                            errorCodes.append("&#4");
                                            errorLines.append("&#").append(i + 1);
                                        } else {
                                            originAddress = lines[i];
                                            currentAddress = originAddress;
                                        }
                                        break;
                                    default:
                                        errorCodes.append("&#2");
                                        errorLines.append("&#").append(i + 1);
                                }
                            } else {
                                errorCodes.append("&#7");
                                errorLines.append("&#").append(i + 1);
                            }
                        } else {
                            errorCodes.append("&#6");
                            errorLines.append("&#").append(i + 1);
                        }
                        lines[i] = "";
                    } else {
                        // The first two characters of the code are the opcode byte.
                        opcodes.append(code.substring(0, 2));
                        // A known label is replaced by its address once defined. Before that it
                        // becomes the marker "xLbl" + name + "&", which the patch step after this
                        // loop finds in opcodes. The marker is stored in labelAddresses, so later
                        // references reuse it until the label's own line overwrites it.
                        if (code.charAt(2) == 'A') {
                            for (int j = 0; j < labelNames.length; j++) {
                                if (lines[i].contentEquals(labelNames[j])) {
                                    if (labelAddresses[j].contentEquals("xLbl")) {
                                        labelAddresses[j] = "xLbl" + labelNames[j] + "&";
                                    }
                                    lines[i] = labelAddresses[j];
                                    break;
                                }
                            }
                            // Anything still not four hex digits, such as an undefined name or a
                            // marker, is noted in labelRefs and appended as text. A four-digit
                            // address is written low byte first, so 8003 becomes 0380.
                            if (isInvalidHex(lines[i]) || lines[i].length() != 4) {
                                labelRefs.append(lines[i]).append("@").append(i + 1).append("&#");
                            } else {
                                lines[i] = lines[i].substring(2, 4) + lines[i].substring(0, 2);
                            }
                            opcodes.append(lines[i]);
                        } else {
                            // A trailing H marks hex and is dropped, so "05H" becomes "05".
                            if (lines[i].length() != 0)
                                if (lines[i].charAt(lines[i].length() - 1) == 'H')
                                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                            // Operand kind from the third character: 0 means no operand, 2 one
                            // byte, 4 a word written low byte first, so "1234" is appended as
                            // "3412".
                            int dataLength = Integer.valueOf("" + code.charAt(2));
                            switch (dataLength) {
                                case 0:
                                    if (lines[i].length() != 0) {
                                        errorCodes.append("&#2");
                                        errorLines.append("&#").append(i + 1);
                                    }
                                    break;
                                case 2:
                                    if (lines[i].length() != 2) {
                                        errorCodes.append("&#1");
                                        errorLines.append("&#").append(i + 1);
                                    } else if (isInvalidHex(lines[i])) {
                                        errorCodes.append("&#4");
                                        errorLines.append("&#").append(i + 1);
                                    } else {
                                        opcodes.append(lines[i].substring(0, 2));
                                    }
                                    break;
                                case 4:
                                    if (lines[i].length() != 4) {
                                        errorCodes.append("&#1");
                                        errorLines.append("&#").append(i + 1);
                                    } else if (isInvalidHex(lines[i])) {
                                        errorCodes.append("&#4");
                                        errorLines.append("&#").append(i + 1);
                                    } else {
                                        opcodes.append(lines[i].substring(2, 4));
                                        opcodes.append(lines[i].substring(0, 2));
                                    }
                                    break;
                            }
                        }
                        // The fourth character is the instruction length. currentAddress advances
                        // once per byte, so after ORG 8000 a two-byte MVI leaves it at 8002. Each
                        // byte after the first adds a " &#" listing entry to keep the listing in
                        // line with the bytes.
                        int byteCount = Integer.valueOf("" + code.charAt(3));
                        for (int j = 0; j < byteCount; j++) {
                            currentAddress = incrementAddress(currentAddress);
                        }
                        for (int j = 0; j < byteCount - 1; j++) {
                            lineCodes[i] += " &#";
                        }
                    }
                } else {
                    lineCodes[i] = "";
                }
            }
            // Resolve forward label references
            if (opcodes.toString().contains("xLbl")) {
                // Every piece after the first starts with a marker's label name and "&", and the
                // name is swapped for the label's address, low byte first. With JMP END at 8000,
                // then NOP, then END: HLT, END is 8004 and "C3xLblEND&0076" splits into "C3" and
                // "END&0076", giving "C304800076".
                String[] opcodeSplit = opcodes.toString().split("xLbl");
                for (int i = 1; i < opcodeSplit.length; i++) {
                    String label = opcodeSplit[i].substring(0, opcodeSplit[i].indexOf("&"));
                    opcodeSplit[i] = opcodeSplit[i].substring(opcodeSplit[i].indexOf("&") + 1, opcodeSplit[i].length());
                    for (int j = 0; j < labelNames.length; j++) {
                        if (label.contentEquals(labelNames[j])) {
                            label = labelAddresses[j].substring(2, 4) + labelAddresses[j].substring(0, 2);
                            opcodeSplit[i] = label + opcodeSplit[i];
                            break;
                        }
                    }
                }
                // opcodes is rebuilt from the patched pieces.
                opcodes = new StringBuilder();
                for (String code : opcodeSplit) {
                    opcodes.append(code);
                }
            }
            if (labelRefs.length() != 0) {
                // Drops the final "&#" before splitting. An operand that still appears in opcodes
                // after patching becomes error 3 at its line, while markers no longer match
                // because they were replaced by addresses. Walking from the last entry lists these
                // errors in reverse line order.
                labelRefs = new StringBuilder(labelRefs.toString().substring(0, labelRefs.length() - 2));
                String[] refs = labelRefs.toString().split("&#");
                for (int i = refs.length - 1; i >= 0; i--) {
                    int index = refs[i].indexOf("@");
                    String lineNumber = refs[i].substring(index + 1, refs[i].length());
                    refs[i] = refs[i].substring(0, index);
                    if (opcodes.toString().contains(refs[i])) {
                        errorCodes.append("&#3");
                        errorLines.append("&#").append(lineNumber);
                    }
                }
            }
            // Every pair of equal names gives error 5 citing both lines; labelLines begins with
            // "&#", which substring(2) removes before the split.
            if (labels.length() != 0) {
                String[] check = labels.toString().split("&#");
                String[] checkLines = labelLines.substring(2).split("&#");
                for (int i = 0; i < check.length; i++) {
                    for (int j = i + 1; j < check.length; j++) {
                        if (check[j].contentEquals(check[i])) {
                            errorCodes.append("&#5");
                            // checkLines holds each label's source line, counted from 1.
                            errorLines.append("&#").append(checkLines[i]).append(" and ").append(checkLines[j]);
                        }
                    }
                }
            }
            for (int i = 0; i < lineCodes.length; i++) {
                lineCodes[i] = lineCodes[i].replace("\n", "");
            }
            // The listing is empty only when each line was blank, a comment or the leading ORG.
            // That gives error 8, with "main" in place of a line number; otherwise the final "&#"
            // is removed.
            listing = new StringBuilder();
            for (String code : lineCodes) {
                listing.append(code);
            }
            if (listing.toString().contentEquals("")) {
                errorCodes.append("&#8");
                errorLines.append("&#main");
            } else {
                listing = new StringBuilder(listing.substring(0, listing.length() - 2));
            }
            return null;
        }

        /**
         * Runs on the main thread after assemble and replaces the spinner with either the error
         * dialog or the opcode dialog.
         */
        protected void showResult(String result) {
            progressDialog.dismiss();
            StringBuilder outputResult = new StringBuilder();
            if (errorLines.length() != 0) {
                // Each builder starts with "&#", so dropping two characters avoids an empty first
                // entry. The two arrays have equal length because each error appends to both.
                errorLines = new StringBuilder(errorLines.substring(2, errorLines.length()));
                errorCodes = new StringBuilder(errorCodes.substring(2, errorCodes.length()));
                // These local arrays shadow the fields of the same names, so the fields are
                // reached through Assembler.this. An error 5 entry holds text like "3 and 7", so
                // its message names both lines.
                String[] errorCodes = Assembler.this.errorCodes.toString().split("&#");
                String[] errorLines = Assembler.this.errorLines.toString().split("&#");
                for (int i = 0; i < errorCodes.length; i++) {
                    switch (Integer.valueOf(errorCodes[i])) {
                        case 1:
                            outputResult.append("line ").append(errorLines[i]).append(": check the data\n");
                            break;
                        case 2:
                            outputResult.append("line ").append(errorLines[i]).append(": check the instruction\n");
                            break;
                        case 3:
                            outputResult.append("line ").append(errorLines[i]).append(": label is not defined\n");
                            break;
                        case 4:
                            outputResult.append("line ").append(errorLines[i]).append(": check the HEX data\n");
                            break;
                        case 5:
                            outputResult.append("line ").append(errorLines[i]).append(": same labels has been defined twice\n");
                            break;
                        case 6:
                            outputResult.append("line ").append(errorLines[i])
                                    .append(": write some instructions after ORG before assembling\n");
                            break;
                        case 7:
                            outputResult.append("line ").append(errorLines[i])
                                    .append(": ORG instruction should be placed before the start of the program\n");
                            break;
                        case 8:
                            outputResult.append("line ").append(errorLines[i]).append(": Nothing to Assemble");
                            break;
                    }
                }
                // Cleared so a later run starts without these errors; assemble clears them as
                // well.
                Assembler.this.errorCodes = new StringBuilder();
                Assembler.this.errorLines = new StringBuilder();
                outputResult = new StringBuilder(outputResult.toString().trim());
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(Assembler.this);
                errorDialog.setTitle("error").setMessage(outputResult.toString());
                errorDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                errorDialog.create().show();
            } else {
                // This branch runs only when no error was recorded, so listing holds at least
                // one entry and opcodes holds at least one byte.
                String table = buildResult(originAddress, listing, opcodes);
                // OpcodeListAdapter receives the "IOP"-joined text that buildResult returns.
                resultList = new ListView(Assembler.this);
                if (table.length() != 0) {
                    resultList.setAdapter(new OpcodeListAdapter(Assembler.this, table));
                } else {
                    resultList.setAdapter(null);
                }
                AlertDialog.Builder opcodeDialog = new AlertDialog.Builder(Assembler.this);
                opcodeDialog.setTitle("OPCODE:").setView(resultList);
                // Loads from originAddress, which a valid ORG sets and which otherwise stays at
                // 8000.
                opcodeDialog.setPositiveButton(R.string.load_to_memory, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadToMemory(originAddress, opcodes.toString());
                    }
                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                opcodeDialog.create().show();
            }
        }

        // Builds "addresses IOP listing IOP bytes", each part joined with "&#"
        private String buildResult(String baseAddress, StringBuilder listing, StringBuilder opcodes) {
            // Each byte gets its own address. Base 8000 with bytes "3E05" gives "8000&#8001", then
            // the listing, then "3E&#05".
            String[] bytes = new String[opcodes.length() / 2];
            String address = baseAddress;
            for (int i = 0; i < opcodes.length(); i += 2) {
                bytes[i / 2] = opcodes.substring(i, i + 2);
            }
            StringBuilder byteColumn = new StringBuilder();
            for (String hexByte : bytes) {
                byteColumn.append(hexByte).append("&#");
            }
            // Removes the trailing "&#" left by the loop.
            byteColumn = new StringBuilder(byteColumn.substring(0, byteColumn.length() - 2));
            StringBuilder addressColumn = new StringBuilder();
            for (String hexByte : bytes) {
                addressColumn.append(address).append("&#");
                // Addresses come from incrementAddress, so once they reach 9FFF every later byte
                // is shown at 9FFF.
                address = incrementAddress(address);
            }
            addressColumn = new StringBuilder(addressColumn.substring(0, addressColumn.length() - 2));
            return addressColumn + "IOP" + listing + "IOP" + byteColumn;
        }
    }

    /**
     * Two hex digits make one byte, so "3E05" gives totalBytes 2. loadAddress must be set before
     * LoadOpcodesTask starts, because its onPreExecute captures it for the final toast.
     */
    private void loadToMemory(String address, String opcodes) {
        totalBytes = opcodes.length() / 2;
        this.loadAddress = address;
        AnalyticsHelper.logCrash(tag, Log.INFO, "loadingGeneratedOpcodeToMemory()", source);
        new LoadOpcodesTask().execute();
    }

    /**
     * Counts lines the way String.split does, which drops trailing empty strings: "A\nB\n" counts
     * 2, and text of only line breaks counts 0, which is raised to 1. Empty text splits into one
     * empty string and also shows 1. The numbers are joined with line breaks and trimmed, so
     * "1\n2" has no break at the end.
     */
    private void updateLineNumbers(String text) {
        int linesCount = text.split("\r\n|\r|\n").length;
        if (linesCount == 0) linesCount = 1;
        StringBuilder numbers = new StringBuilder();
        for (int i = 1; linesCount != 0; linesCount--, i++) numbers.append(i).append("\n");
        lineNumberView.setText(numbers.toString().trim());
    }

    /**
     * Has to run before AssembleTask. It resets both addresses to 8000 and replaces the builders
     * the task appends to; the listing is rebuilt by the task itself.
     */
    private void assemble(String source) {
        currentAddress = "8000";
        originAddress = "8000";
        errorLines = new StringBuilder();
        labelRefs = new StringBuilder();
        errorCodes = new StringBuilder();
        opcodes = new StringBuilder();
        this.source = source;
        new AssembleTask().execute("");
    }

    // Code format: opcode byte in hex, operand kind (0 none, 2 byte, 4 word, A address or label),
    // then the instruction length in bytes
    private String mnemonicToOpcode(String mnemonic) {
        // Exact match only. It returns "" for unknown text, which assemble reads as no match, and
        // "ORG" for the directive. Register names are part of each key because spaces and commas
        // are already removed, so "MOV A, B" is looked up as "MOVAB". For "MVIB" the result "0622"
        // means byte 06, one byte of operand and a length of 2.
        return mnemonic.contentEquals("ORG") ? "ORG" : mnemonic.contentEquals("NOP") ? "0001" : mnemonic.contentEquals("LXIB") ? "0143"
                : mnemonic.contentEquals("STAXB") ? "0201" : mnemonic.contentEquals("INXB") ? "0301" : mnemonic.contentEquals("INRB") ? "0401"
                : mnemonic.contentEquals("DCRB") ? "0501" : mnemonic.contentEquals("MVIB") ? "0622" : mnemonic.contentEquals("RLC") ? "0701"
                : mnemonic.contentEquals("DADB") ? "0901" : mnemonic.contentEquals("LDAXB") ? "0A01" : mnemonic.contentEquals("DCXB") ? "0B01"
                : mnemonic.contentEquals("INRC") ? "0C01" : mnemonic.contentEquals("DCRC") ? "0D01" : mnemonic.contentEquals("MVIC") ? "0E22"
                : mnemonic.contentEquals("RRC") ? "0F01" : mnemonic.contentEquals("LXID") ? "1143" : mnemonic.contentEquals("STAXD") ? "1201"
                : mnemonic.contentEquals("INXD") ? "1301" : mnemonic.contentEquals("INRD") ? "1401" : mnemonic.contentEquals("DCRD") ? "1501"
                : mnemonic.contentEquals("MVID") ? "1622" : mnemonic.contentEquals("RAL") ? "1701" : mnemonic.contentEquals("DADD") ? "1901"
                : mnemonic.contentEquals("LDAXD") ? "1A01" : mnemonic.contentEquals("DCXD") ? "1B01" : mnemonic.contentEquals("INRE") ? "1C01"
                : mnemonic.contentEquals("DCRE") ? "1D01" : mnemonic.contentEquals("MVIE") ? "1E22" : mnemonic.contentEquals("RAR") ? "1F01"
                : mnemonic.contentEquals("RIM") ? "2001" : mnemonic.contentEquals("LXIH") ? "2143" : mnemonic.contentEquals("SHLD") ? "2243"
                : mnemonic.contentEquals("INXH") ? "2301" : mnemonic.contentEquals("INRH") ? "2401" : mnemonic.contentEquals("DCRH") ? "2501"
                : mnemonic.contentEquals("MVIH") ? "2622" : mnemonic.contentEquals("DAA") ? "2701" : mnemonic.contentEquals("DADH") ? "2901"
                : mnemonic.contentEquals("LHLD") ? "2A43" : mnemonic.contentEquals("DCXH") ? "2B01" : mnemonic.contentEquals("INRL") ? "2C01"
                : mnemonic.contentEquals("DCRL") ? "2D01" : mnemonic.contentEquals("MVIL") ? "2E22" : mnemonic.contentEquals("CMA") ? "2F01"
                : mnemonic.contentEquals("SIM") ? "3001" : mnemonic.contentEquals("LXISP") ? "3143" : mnemonic.contentEquals("STA") ? "3243"
                : mnemonic.contentEquals("INXSP") ? "3301" : mnemonic.contentEquals("INRM") ? "3401" : mnemonic.contentEquals("DCRM") ? "3501"
                : mnemonic.contentEquals("MVIM") ? "3622" : mnemonic.contentEquals("STC") ? "3701" : mnemonic.contentEquals("DADSP") ? "3901"
                : mnemonic.contentEquals("LDA") ? "3A43" : mnemonic.contentEquals("DCXSP") ? "3B01" : mnemonic.contentEquals("INRA") ? "3C01"
                : mnemonic.contentEquals("DCRA") ? "3D01" : mnemonic.contentEquals("MVIA") ? "3E22" : mnemonic.contentEquals("CMC") ? "3F01"
                : mnemonic.contentEquals("MOVBB") ? "4001" : mnemonic.contentEquals("MOVBC") ? "4101" : mnemonic.contentEquals("MOVBD") ? "4201"
                : mnemonic.contentEquals("MOVBE") ? "4301" : mnemonic.contentEquals("MOVBH") ? "4401" : mnemonic.contentEquals("MOVBL") ? "4501"
                : mnemonic.contentEquals("MOVBM") ? "4601" : mnemonic.contentEquals("MOVBA") ? "4701" : mnemonic.contentEquals("MOVCB") ? "4801"
                : mnemonic.contentEquals("MOVCC") ? "4901" : mnemonic.contentEquals("MOVCD") ? "4A01" : mnemonic.contentEquals("MOVCE") ? "4B01"
                : mnemonic.contentEquals("MOVCH") ? "4C01" : mnemonic.contentEquals("MOVCL") ? "4D01" : mnemonic.contentEquals("MOVCM") ? "4E01"
                : mnemonic.contentEquals("MOVCA") ? "4F01" : mnemonic.contentEquals("MOVDB") ? "5001" : mnemonic.contentEquals("MOVDC") ? "5101"
                : mnemonic.contentEquals("MOVDD") ? "5201" : mnemonic.contentEquals("MOVDE") ? "5301" : mnemonic.contentEquals("MOVDH") ? "5401"
                : mnemonic.contentEquals("MOVDL") ? "5501" : mnemonic.contentEquals("MOVDM") ? "5601" : mnemonic.contentEquals("MOVDA") ? "5701"
                : mnemonic.contentEquals("MOVEB") ? "5801" : mnemonic.contentEquals("MOVEC") ? "5901" : mnemonic.contentEquals("MOVED") ? "5A01"
                : mnemonic.contentEquals("MOVEE") ? "5B01" : mnemonic.contentEquals("MOVEH") ? "5C01" : mnemonic.contentEquals("MOVEL") ? "5D01"
                : mnemonic.contentEquals("MOVEM") ? "5E01" : mnemonic.contentEquals("MOVEA") ? "5F01" : mnemonic.contentEquals("MOVHB") ? "6001"
                : mnemonic.contentEquals("MOVHC") ? "6101" : mnemonic.contentEquals("MOVHD") ? "6201" : mnemonic.contentEquals("MOVHE") ? "6301"
                : mnemonic.contentEquals("MOVHH") ? "6401" : mnemonic.contentEquals("MOVHL") ? "6501" : mnemonic.contentEquals("MOVHM") ? "6601"
                : mnemonic.contentEquals("MOVHA") ? "6701" : mnemonic.contentEquals("MOVLB") ? "6801" : mnemonic.contentEquals("MOVLC") ? "6901"
                : mnemonic.contentEquals("MOVLD") ? "6A01" : mnemonic.contentEquals("MOVLE") ? "6B01" : mnemonic.contentEquals("MOVLH") ? "6C01"
                : mnemonic.contentEquals("MOVLL") ? "6D01" : mnemonic.contentEquals("MOVLM") ? "6E01" : mnemonic.contentEquals("MOVLA") ? "6F01"
                : mnemonic.contentEquals("MOVMB") ? "7001" : mnemonic.contentEquals("MOVMC") ? "7101" : mnemonic.contentEquals("MOVMD") ? "7201"
                : mnemonic.contentEquals("MOVME") ? "7301" : mnemonic.contentEquals("MOVMH") ? "7401" : mnemonic.contentEquals("MOVML") ? "7501"
                : mnemonic.contentEquals("HLT") ? "7601" : mnemonic.contentEquals("MOVMA") ? "7701" : mnemonic.contentEquals("MOVAB") ? "7801"
                : mnemonic.contentEquals("MOVAC") ? "7901" : mnemonic.contentEquals("MOVAD") ? "7A01" : mnemonic.contentEquals("MOVAE") ? "7B01"
                : mnemonic.contentEquals("MOVAH") ? "7C01" : mnemonic.contentEquals("MOVAL") ? "7D01" : mnemonic.contentEquals("MOVAM") ? "7E01"
                : mnemonic.contentEquals("MOVAA") ? "7F01" : mnemonic.contentEquals("ADDB") ? "8001" : mnemonic.contentEquals("ADDC") ? "8101"
                : mnemonic.contentEquals("ADDD") ? "8201" : mnemonic.contentEquals("ADDE") ? "8301" : mnemonic.contentEquals("ADDH") ? "8401"
                : mnemonic.contentEquals("ADDL") ? "8501" : mnemonic.contentEquals("ADDM") ? "8601" : mnemonic.contentEquals("ADDA") ? "8701"
                : mnemonic.contentEquals("ADCB") ? "8801" : mnemonic.contentEquals("ADCC") ? "8901" : mnemonic.contentEquals("ADCD") ? "8A01"
                : mnemonic.contentEquals("ADCE") ? "8B01" : mnemonic.contentEquals("ADCH") ? "8C01" : mnemonic.contentEquals("ADCL") ? "8D01"
                : mnemonic.contentEquals("ADCM") ? "8E01" : mnemonic.contentEquals("ADCA") ? "8F01" : mnemonic.contentEquals("SUBB") ? "9001"
                : mnemonic.contentEquals("SUBC") ? "9101" : mnemonic.contentEquals("SUBD") ? "9201" : mnemonic.contentEquals("SUBE") ? "9301"
                : mnemonic.contentEquals("SUBH") ? "9401" : mnemonic.contentEquals("SUBL") ? "9501" : mnemonic.contentEquals("SUBM") ? "9601"
                : mnemonic.contentEquals("SUBA") ? "9701" : mnemonic.contentEquals("SBBB") ? "9801" : mnemonic.contentEquals("SBBC") ? "9901"
                : mnemonic.contentEquals("SBBD") ? "9A01" : mnemonic.contentEquals("SBBE") ? "9B01" : mnemonic.contentEquals("SBBH") ? "9C01"
                : mnemonic.contentEquals("SBBL") ? "9D01" : mnemonic.contentEquals("SBBM") ? "9E01" : mnemonic.contentEquals("SBBA") ? "9F01"
                : mnemonic.contentEquals("ANAB") ? "A001" : mnemonic.contentEquals("ANAC") ? "A101" : mnemonic.contentEquals("ANAD") ? "A201"
                : mnemonic.contentEquals("ANAE") ? "A301" : mnemonic.contentEquals("ANAH") ? "A401" : mnemonic.contentEquals("ANAL") ? "A501"
                : mnemonic.contentEquals("ANAM") ? "A601" : mnemonic.contentEquals("ANAA") ? "A701" : mnemonic.contentEquals("XRAB") ? "A801"
                : mnemonic.contentEquals("XRAC") ? "A901" : mnemonic.contentEquals("XRAD") ? "AA01" : mnemonic.contentEquals("XRAE") ? "AB01"
                : mnemonic.contentEquals("XRAH") ? "AC01" : mnemonic.contentEquals("XRAL") ? "AD01" : mnemonic.contentEquals("XRAM") ? "AE01"
                : mnemonic.contentEquals("XRAA") ? "AF01" : mnemonic.contentEquals("ORAB") ? "B001" : mnemonic.contentEquals("ORAC") ? "B101"
                : mnemonic.contentEquals("ORAD") ? "B201" : mnemonic.contentEquals("ORAE") ? "B301" : mnemonic.contentEquals("ORAH") ? "B401"
                : mnemonic.contentEquals("ORAL") ? "B501" : mnemonic.contentEquals("ORAM") ? "B601" : mnemonic.contentEquals("ORAA") ? "B701"
                : mnemonic.contentEquals("CMPB") ? "B801" : mnemonic.contentEquals("CMPC") ? "B901" : mnemonic.contentEquals("CMPD") ? "BA01"
                : mnemonic.contentEquals("CMPE") ? "BB01" : mnemonic.contentEquals("CMPH") ? "BC01" : mnemonic.contentEquals("CMPL") ? "BD01"
                : mnemonic.contentEquals("CMPM") ? "BE01" : mnemonic.contentEquals("CMPA") ? "BF01" : mnemonic.contentEquals("RNZ") ? "C001"
                : mnemonic.contentEquals("POPB") ? "C101" : mnemonic.contentEquals("JNZ") ? "C2A3" : mnemonic.contentEquals("JMP") ? "C3A3"
                : mnemonic.contentEquals("CNZ") ? "C4A3" : mnemonic.contentEquals("PUSHB") ? "C501" : mnemonic.contentEquals("ADI") ? "C622"
                : mnemonic.contentEquals("RST0") ? "C701" : mnemonic.contentEquals("RZ") ? "C801" : mnemonic.contentEquals("RET") ? "C901"
                : mnemonic.contentEquals("JZ") ? "CAA3" : mnemonic.contentEquals("CZ") ? "CCA3" : mnemonic.contentEquals("CALL") ? "CDA3"
                : mnemonic.contentEquals("ACI") ? "CE22" : mnemonic.contentEquals("RST1") ? "CF01" : mnemonic.contentEquals("RNC") ? "D001"
                : mnemonic.contentEquals("POPD") ? "D101" : mnemonic.contentEquals("JNC") ? "D2A3" : mnemonic.contentEquals("OUT") ? "D322"
                : mnemonic.contentEquals("CNC") ? "D4A3" : mnemonic.contentEquals("PUSHD") ? "D501" : mnemonic.contentEquals("SUI") ? "D622"
                : mnemonic.contentEquals("RST2") ? "D701" : mnemonic.contentEquals("RC") ? "D801" : mnemonic.contentEquals("JC") ? "DAA3"
                : mnemonic.contentEquals("IN") ? "DB22" : mnemonic.contentEquals("CC") ? "DCA3" : mnemonic.contentEquals("SBI") ? "DE22"
                : mnemonic.contentEquals("RST3") ? "DF01" : mnemonic.contentEquals("RPO") ? "E001" : mnemonic.contentEquals("POPH") ? "E101"
                : mnemonic.contentEquals("JPO") ? "E2A3" : mnemonic.contentEquals("XTHL") ? "E301" : mnemonic.contentEquals("CPO") ? "E4A3"
                : mnemonic.contentEquals("PUSHH") ? "E501" : mnemonic.contentEquals("ANI") ? "E622" : mnemonic.contentEquals("RST4") ? "E701"
                : mnemonic.contentEquals("RPE") ? "E801" : mnemonic.contentEquals("PCHL") ? "E901" : mnemonic.contentEquals("JPE") ? "EAA3"
                : mnemonic.contentEquals("XCHG") ? "EB01" : mnemonic.contentEquals("CPE") ? "ECA3" : mnemonic.contentEquals("XRI") ? "EE22"
                : mnemonic.contentEquals("RST5") ? "EF01" : mnemonic.contentEquals("RP") ? "F001" : mnemonic.contentEquals("POPPSW") ? "F101"
                : mnemonic.contentEquals("JP") ? "F2A3" : mnemonic.contentEquals("DI") ? "F30101" : mnemonic.contentEquals("CP") ? "F4A3"
                : mnemonic.contentEquals("PUSHPSW") ? "F501" : mnemonic.contentEquals("ORI") ? "F622" : mnemonic.contentEquals("RST6") ? "F701"
                : mnemonic.contentEquals("RM") ? "F801" : mnemonic.contentEquals("SPHL") ? "F901" : mnemonic.contentEquals("JM") ? "FAA3"
                : mnemonic.contentEquals("EI") ? "FB01" : mnemonic.contentEquals("CM") ? "FCA3" : mnemonic.contentEquals("CPI") ? "FE22"
                : mnemonic.contentEquals("RST7") ? "FF01" : "";
    }

    private String incrementAddress(String address) {
        // Integer.valueOf throws on text that isn't hex. The addresses that reach here are the
        // 8000 default, ORG operands checked by isInvalidHex, or earlier results of this method.
        int data = Integer.valueOf(address, 16);
        // Addresses stop at 9FFF, where incrementing returns 9FFF again. The result keeps four
        // digits, so "00FF" gives "0100", and its letters are uppercase.
        if (!address.contentEquals("9FFF")) data += 1;
        return String.format(Locale.US, "%04X", data);
    }

    /**
     * Has to run after setContentView, because it looks up views in that layout.
     */
    private void setupViews() {
        // Kept for LoadOpcodesTask, which passes it to AppUtils.writeData.
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.assembler);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setSupportActionBar(toolbar);
        lastText = "";
        lineNumberView = findViewById(R.id.act_ass_tv_line_number);
        codeEditor = findViewById(R.id.etCode);
        // The line numbers are rebuilt on each text change.
        codeEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLineNumbers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Shows "1" beside the empty editor before any typing.
        updateLineNumbers("");
        // Used by onClick to hide the keyboard before assembling.
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Length is checked by the callers; this only checks that Integer.valueOf can parse the text
     * in base 16. An empty string is invalid. A sign is no hex digit, so "-1" and "+1" are
     * invalid too.
     */
    public boolean isInvalidHex(String hex) {
        // Integer.valueOf accepts a leading sign, so this prefix test is what rejects one.
        boolean invalid = hex.startsWith("-") || hex.startsWith("+");
        try {
            Integer.valueOf(hex, 16);
        } catch (Exception e) {
            invalid = true;
        }
        return invalid;
    }

    /**
     * Plays the exit animation each time the activity closes, including through the Up arrow.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zoom_in_slow, R.anim.anim_out_right);
    }

    /**
     * The assemble button hides the keyboard, then trims and uppercases the text; empty text shows
     * an error dialog instead of assembling. bHOwINassem opens HowToUseAssembler with its own
     * animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAssemble:
                inputManager.hideSoftInputFromWindow(codeEditor.getWindowToken(), 0);
                String source = codeEditor.getText().toString().trim();
                source = source.toUpperCase(Locale.US);
                if (source.contentEquals("")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setTitle(R.string.error).setMessage("Type instruction before pressing this button");
                    errorDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    errorDialog.create().show();
                } else assemble(source);
                break;
            case R.id.bHOwINassem:
                startActivity(new Intent(this, HowToUseAssembler.class));
                overridePendingTransition(R.anim.zoom_in_fast, 0);
                break;
        }
    }

    /**
     * The content view is set first, because setupViews looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assembler);
        setupViews();
    }

    /**
     * The Up arrow closes the activity, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the ad view to AnalyticsHelper each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance(this).logAdView(findViewById(R.id.adView));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
