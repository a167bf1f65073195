/*
 * Runs a hex keypad trainer screen in which every key press goes through onClick. onClick edits a
 * four-character address string and a two-character data string, then repaints the matching
 * display cells. Register selection reads stored register values from Preferences by register
 * letter. EXAM MEM reads and writes memory through AppUtils at the typed address, and GO stores
 * the typed address under "PC" before starting the Executing screen. The mode and editing flags
 * are shared by all key handlers and are cleared together by resetDisplay, while onResume fills
 * the result panel from saved execution details, PC and SP.
 */
package com.norbelix.emulator.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norbelix.emulator.R;
import com.norbelix.emulator.data.Preferences;
import com.norbelix.emulator.instruction.Instruction;
import com.norbelix.emulator.memory.MemoryHelper;
import com.norbelix.emulator.util.AnalyticsHelper;
import com.norbelix.emulator.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keypad screen with a four-character address field and a two-character data field. The keys
 * switch between register selection, EXAM MEM and GO. The modes are boolean flags
 * that resetDisplay clears together, and pressing a mode key while another mode is active shows "
 * ERR" and resets.
 */
public class ActivityTrainerKit extends BaseActivity implements View.OnClickListener
{
    /**
     * Keypad cards. resetDisplay and the register-select key relabel the digit keys by casting
     * getChildAt(0) to TextView, so each digit card's first child must be a TextView.
     */
    CardView examineMemoryButton, goButton, registerSelectButton, resetButton, helpButton,
            key0Button, key1Button, key2Button, key3Button, key4Button, key5Button, key6Button,
            key7Button, key8Button, key9Button, keyAButton, keyBButton, keyCButton, keyDButton,
            keyEButton, keyFButton, confirmButton, decrementButton, runButton;

    /**
     * Four address cells and two data cells. updateLabelDisplay and updateValueDisplay fill them
     * by character position.
     */
    TextView labelChar0, labelChar1, labelChar2, labelChar3, valueChar0, valueChar1;
    /**
     * Result panel views filled by onResume and showExecutionDetails. errorText holds the
     * address-range message for three seconds at a time.
     */
    TextView spareText, mnemonicText, hexText, tStatesText, totalTStatesText, pcText, spText, errorText;

    /**
     * Drawer attached at the END edge; both the toolbar button and the back key open or close it
     * at that gravity.
     */
    private DrawerLayout drawerLayout;

    /**
     * Set to this in initViews and used for every Preferences and AppUtils call, including in
     * onResume, which runs after onCreate has set it.
     */
    private Context context;
    /**
     * Register shown in register-select mode. Confirm and decrement step it through the order A,
     * B, C, D, E, F, H, L, and resetDisplay returns it to A.
     */
    String selectedRegister;
    /**
     * Address field text, normally four characters. Partial entries are padded with leading
     * spaces, so any space marks the field as incomplete or as a message such as " ERR", and
     * confirm, decrement and run reject it.
     */
    String labelText;
    /**
     * Data field text, normally two hex characters, loaded from Preferences or memory and shifted
     * left as digits are typed.
     */
    String valueText;
    /**
     * Decides where typed hex digits go. Both may be false, and then digit keys outside
     * register-select mode change nothing.
     */
    boolean editingLabel;
    boolean editingValue;
    /**
     * The mode keys' ERR paths leave at most one of these three flags set, which the confirm,
     * decrement and run handlers rely on when they test one mode after another.
     */
    boolean registerSelectMode;
    boolean goMode;
    boolean examineMemoryMode;
    /**
     * firstKey separates the first confirm in EXAM MEM mode, which only loads, from later confirms,
     * which store the shown value before moving on. resetDisplay and every mode key set it back to
     * true.
     */
    boolean firstKey;

    /**
     * Builds the toolbar with an extra END-aligned button that shows an end-pointing arrow and
     * toggles the drawer. It then links the drawer toggle and wires up the keypad through
     * initViews.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_trainer_kit );
        setTitle( "" );

        drawerLayout = findViewById( R.id.drawer_layout );
        final Toolbar toolbar = findViewById( R.id.toolbar );
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close );

        DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable( toolbar.getContext() );
        arrowDrawable.setDirection( DrawerArrowDrawable.ARROW_DIRECTION_END );

        // Styled with the toolbar navigation button attribute and added with END gravity, so it
        // sits at the trailing edge of the toolbar.
        AppCompatImageButton imgBtnOptionsMenu = new AppCompatImageButton( toolbar.getContext(), null, R.attr.toolbarNavigationButtonStyle );
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams( GravityCompat.END );
        toolbar.addView( imgBtnOptionsMenu, layoutParams );

        imgBtnOptionsMenu.setImageDrawable( arrowDrawable );
        imgBtnOptionsMenu.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                toggleDrawer();
            }
        } );

        // syncState after adding the listener makes the toggle's indicator match the drawer's
        // current open or closed state.
        toggle.setDrawerIndicatorEnabled( true );
        drawerLayout.addDrawerListener( toggle );
        toggle.syncState();

        // initViews must run after setContentView, because it looks up every key and display view
        // in that layout.
        initViews();
    }

    /**
     * Plays the custom exit animation whenever the screen closes, including through the home item
     * and a back press that reaches super.onBackPressed.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition( R.anim.zoom_in_slow, R.anim.anim_out_right );
    }

    /**
     * Sets the starting flags, binds every key to this listener, looks up the display views and
     * then paints the default display. resetDisplay already calls both update methods, so the two
     * calls after it repaint the same text.
     */
    private void initViews()
    {
        context = this;
        editingLabel = false;
        editingValue = false;
        registerSelectMode = false;
        goMode = false;
        examineMemoryMode = false;
        selectedRegister = "A";
        firstKey = true;

        key0Button = findViewById( R.id.button43 );
        key0Button.setOnClickListener( this );
        key1Button = findViewById( R.id.button44 );
        key1Button.setOnClickListener( this );
        key2Button = findViewById( R.id.button45 );
        key2Button.setOnClickListener( this );
        key3Button = findViewById( R.id.button46 );
        key3Button.setOnClickListener( this );
        key4Button = findViewById( R.id.button33 );
        key4Button.setOnClickListener( this );
        key5Button = findViewById( R.id.button34 );
        key5Button.setOnClickListener( this );
        key6Button = findViewById( R.id.button35 );
        key6Button.setOnClickListener( this );
        key7Button = findViewById( R.id.button36 );
        key7Button.setOnClickListener( this );
        key8Button = findViewById( R.id.button23 );
        key8Button.setOnClickListener( this );
        key9Button = findViewById( R.id.button24 );
        key9Button.setOnClickListener( this );
        keyAButton = findViewById( R.id.button25 );
        keyAButton.setOnClickListener( this );
        keyBButton = findViewById( R.id.button26 );
        keyBButton.setOnClickListener( this );
        keyCButton = findViewById( R.id.button13 );
        keyCButton.setOnClickListener( this );
        keyDButton = findViewById( R.id.button14 );
        keyDButton.setOnClickListener( this );
        keyEButton = findViewById( R.id.button15 );
        keyEButton.setOnClickListener( this );
        keyFButton = findViewById( R.id.button16 );
        keyFButton.setOnClickListener( this );
        resetButton = findViewById( R.id.bReset );
        resetButton.setOnClickListener( this );
        examineMemoryButton = findViewById( R.id.button28 );
        examineMemoryButton.setOnClickListener( this );
        registerSelectButton = findViewById( R.id.button18 );
        registerSelectButton.setOnClickListener( this );
        confirmButton = findViewById( R.id.button31 );
        confirmButton.setOnClickListener( this );
        decrementButton = findViewById( R.id.button41 );
        decrementButton.setOnClickListener( this );
        goButton = findViewById( R.id.button38 );
        goButton.setOnClickListener( this );
        runButton = findViewById( R.id.button48 );
        runButton.setOnClickListener( this );
        helpButton = findViewById( R.id.button21 );
        helpButton.setOnClickListener( this );

        labelChar0 = findViewById( R.id.textView1 );
        labelChar1 = findViewById( R.id.textView2 );
        labelChar2 = findViewById( R.id.textView3 );
        labelChar3 = findViewById( R.id.textView4 );
        spareText = findViewById( R.id.textView5 );
        valueChar0 = findViewById( R.id.textView6 );
        valueChar1 = findViewById( R.id.textView7 );

        totalTStatesText = findViewById( R.id.textView8 );
        mnemonicText = findViewById( R.id.textView9 );
        hexText = findViewById( R.id.textView10 );
        tStatesText = findViewById( R.id.textView11 );
        pcText = findViewById( R.id.tPC );
        spText = findViewById( R.id.tSP );

        errorText = findViewById( R.id.act_trainer_tv_error );

        resetDisplay();
        updateLabelDisplay();
        updateValueDisplay();
    }

    /**
     * A back press first closes the END drawer if it is open, so leaving the screen takes a second
     * press.
     */
    @Override
    public void onBackPressed()
    {
        if( drawerLayout.isDrawerOpen( GravityCompat.END ) )
        {
            drawerLayout.closeDrawer( GravityCompat.END );
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches every key by view id. Keys C–F, 8, 9, A and B pick a register in register-select
     * mode and otherwise type a digit, while keys 0–7 only type. Typing shifts the field left:
     * starting from "    ", pressing 8, 0, 0, 0 gives "   8", "  80", " 800", "8000".
     */
    @Override
    public void onClick( View v )
    {
        // Every key, including disabled-looking ones that still receive clicks, gives a
        // keyboard-tap haptic before its action.
        v.performHapticFeedback( HapticFeedbackConstants.KEYBOARD_TAP );

        switch( v.getId() )
        {
            case R.id.bReset:
                resetDisplay();
                break;

            // C key, which selects register C in register-select mode. Register values come from
            // Preferences under the register letter, with "00" when none is stored.
            case R.id.button13:
                if( registerSelectMode )
                {
                    selectedRegister = "C";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    // A digit goes into both fields if both editing flags are set. Appending and
                    // then dropping the first character keeps each field's length unchanged.
                    if( editingLabel )
                    {
                        labelText += "C";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "C";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // D key, with the same register-or-digit split as the C key.
            case R.id.button14:
                if( registerSelectMode )
                {
                    selectedRegister = "D";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "D";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "D";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // E key, with the same register-or-digit split.
            case R.id.button15:
                if( registerSelectMode )
                {
                    selectedRegister = "E";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "E";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "E";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // F key, with the same register-or-digit split.
            case R.id.button16:
                if( registerSelectMode )
                {
                    selectedRegister = "F";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "F";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "F";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // Register-select key, which enters register mode showing A and its stored value. The
            // mode and display are set before the conflict check, so on a conflict resetDisplay
            // undoes them and ERR replaces the A display. Otherwise keys 0–7 lose their labels and
            // 8 and 9 read H and L, matching the registers those keys select. Pressing it again
            // while already in register mode just returns to A.
            case R.id.button18:
                firstKey = true;
                editingLabel = false;
                registerSelectMode = true;
                editingValue = false;
                labelText = "   A";
                valueText = Preferences.open( context ).getString( "A", "00" );
                updateLabelDisplay();
                updateValueDisplay();

                if( examineMemoryMode || goMode )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    ( ( TextView ) key0Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key1Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key2Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key3Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key4Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key5Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key6Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key7Button.getChildAt( 0 ) ).setText( "" );
                    ( ( TextView ) key8Button.getChildAt( 0 ) ).setText( "H" );
                    ( ( TextView ) key9Button.getChildAt( 0 ) ).setText( "L" );
                }
                break;

            // Opens the help screen with a fast zoom transition and leaves all keypad state
            // unchanged.
            case R.id.button21:
                startActivity( new Intent( context, HowToUseTrainer.class ) );
                overridePendingTransition( R.anim.zoom_in_fast, 0 );
                break;

            // 8 key, which selects H in register mode, matching the relabel done by the
            // register-select key.
            case R.id.button23:
                if( registerSelectMode )
                {
                    selectedRegister = "H";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "8";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "8";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // 9 key, which selects L in register mode.
            case R.id.button24:
                if( registerSelectMode )
                {
                    selectedRegister = "L";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "9";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "9";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // A key, which selects register A in register mode and types A otherwise.
            case R.id.button25:
                if( registerSelectMode )
                {
                    selectedRegister = "A";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "A";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "A";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // B key, which selects register B in register mode and types B otherwise.
            case R.id.button26:
                if( registerSelectMode )
                {
                    selectedRegister = "B";
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    if( editingLabel )
                    {
                        labelText += "B";
                        labelText = labelText.substring( 1 );
                        updateLabelDisplay();
                    }

                    if( editingValue )
                    {
                        valueText += "B";
                        valueText = valueText.substring( 1 );
                        updateValueDisplay();
                    }
                }
                break;

            // EXAM MEM key, which starts with a blank address and sends digits to the address
            // field. firstKey becomes true, so the first confirm after this only loads and does
            // not store.
            case R.id.button28:
                firstKey = true;
                editingLabel = true;
                editingValue = false;
                // The mode is set even when the check below fails, but resetDisplay on the ERR
                // path clears it again.
                examineMemoryMode = true;

                // Pressing EXAM MEM again while already in EXAM MEM is not a conflict; it just
                // clears the address for a new entry.
                if( registerSelectMode || goMode )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    labelText = "    ";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                break;

            // Confirm key. It shows ERR in GO mode, steps to the next register in register mode,
            // and in EXAM MEM either loads or stores and advances. With no mode set it does
            // nothing.
            case R.id.button31:
                if( goMode )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else if( registerSelectMode )
                {
                    // Keys 0–7 stay disabled from here until resetDisplay enables them again.
                    key0Button.setEnabled( false );
                    key1Button.setEnabled( false );
                    key2Button.setEnabled( false );
                    key3Button.setEnabled( false );
                    key4Button.setEnabled( false );
                    key5Button.setEnabled( false );
                    key6Button.setEnabled( false );
                    key7Button.setEnabled( false );
                    editingValue = true;
                    editingLabel = false;

                    // selection of next register will be decided by current selectedRegister
                    int index;
                    // The first switch maps the current register to its position and the second
                    // picks the following one. L has no entry, gets -1 and matches no case, so it
                    // stays L. For example, F maps to 5 and becomes H.
                    switch( selectedRegister )
                    {
                        case "A":
                            index = 0;
                            break;
                        case "B":
                            index = 1;
                            break;
                        case "C":
                            index = 2;
                            break;
                        case "D":
                            index = 3;
                            break;
                        case "E":
                            index = 4;
                            break;
                        case "F":
                            index = 5;
                            break;
                        case "H":
                            index = 6;
                            break;
                        default:
                            index = -1;
                            break;
                    }

                    switch( index )
                    {
                        case 0:
                            selectedRegister = "B";
                            break;
                        case 1:
                            selectedRegister = "C";
                            break;
                        case 2:
                            selectedRegister = "D";
                            break;
                        case 3:
                            selectedRegister = "E";
                            break;
                        case 4:
                            selectedRegister = "F";
                            break;
                        case 5:
                            selectedRegister = "H";
                            break;
                        case 6:
                            selectedRegister = "L";
                            break;
                    }
                    // The shown value is reloaded from Preferences for the newly selected
                    // register.
                    labelText = "   " + selectedRegister;
                    valueText = Preferences.open( context ).getString( selectedRegister, "00" );
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else if( examineMemoryMode )
                {
                    // Digits now go to the data field. If the address check below fails, the ERR
                    // path's resetDisplay clears these flags again.
                    editingValue = true;
                    editingLabel = false;

                    // A space means fewer than four digits were typed or the field holds a
                    // message, so the address is rejected before any hex parse. For example, "
                    // 80" fails here.
                    if( labelText.contains( " " ) )
                    {
                        resetDisplay();
                        labelText = " ERR";
                        valueText = "  ";
                        updateLabelDisplay();
                        updateValueDisplay();
                    }
                    else
                    {
                        // First confirm after EXAM MEM: load the byte at the typed address without
                        // writing anything.
                        if( firstKey )
                        {
                            firstKey = false;
                            valueText = AppUtils.readData( context, labelText );
                            updateValueDisplay();
                        }
                        else
                        {
                            // Later confirms store the shown byte at the current address, move to
                            // the next address and load its byte. For example, at "8000" with "3E"
                            // shown, 3E is written to 8000 and the field moves to 8001. At 9FFF
                            // the address does not advance, so the next confirm writes 9FFF again.
                            AppUtils.writeData( context, labelText, valueText );
                            labelText = incrementHex( labelText );
                            updateLabelDisplay();
                            valueText = AppUtils.readData( context, labelText );
                            updateValueDisplay();
                        }
                    }
                }
                break;

            // 4 key. Keys 0–7 have no register role and only type. In register mode neither
            // editing flag is set until confirm or decrement, and after that these keys are
            // disabled.
            case R.id.button33:
                if( editingLabel )
                {
                    labelText += "4";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "4";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 5 key, typing only.
            case R.id.button34:
                if( editingLabel )
                {
                    labelText += "5";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "5";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 6 key, typing only.
            case R.id.button35:
                if( editingLabel )
                {
                    labelText += "6";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "6";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 7 key, typing only.
            case R.id.button36:
                if( editingLabel )
                {
                    labelText += "7";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "7";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // GO key, which starts GO mode with a blank address and sends digits to the address
            // field. Unlike the other two mode keys it does not set firstKey, which is only read
            // in EXAM MEM, and GO cannot stay set together with EXAM MEM.
            case R.id.button38:
                editingLabel = true;
                editingValue = false;
                goMode = true;

                if( registerSelectMode || examineMemoryMode )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else
                {
                    labelText = "    ";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                break;

            // Decrement key, which mirrors confirm. It shows ERR in GO mode, steps to the previous
            // register in register mode, and moves the address down in EXAM MEM. With no mode set
            // it does nothing.
            case R.id.button41:
                if( goMode )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else if( registerSelectMode )
                {
                    key0Button.setEnabled( false );
                    key1Button.setEnabled( false );
                    key2Button.setEnabled( false );
                    key3Button.setEnabled( false );
                    key4Button.setEnabled( false );
                    key5Button.setEnabled( false );
                    key6Button.setEnabled( false );
                    key7Button.setEnabled( false );
                    editingValue = true;
                    editingLabel = false;

                    // selection of previous register will be decided by current selectedRegister
                    int index;
                    // Reverse mapping of the confirm path. A has no entry, gets -1 and stays A.
                    // For example, H maps to 5 and becomes F.
                    switch( selectedRegister )
                    {
                        case "B":
                            index = 0;
                            break;
                        case "C":
                            index = 1;
                            break;
                        case "D":
                            index = 2;
                            break;
                        case "E":
                            index = 3;
                            break;
                        case "F":
                            index = 4;
                            break;
                        case "H":
                            index = 5;
                            break;
                        case "L":
                            index = 6;
                            break;
                        default:
                            index = -1;
                            break;
                    }

                    switch( index )
                    {
                        case 0:
                            selectedRegister = "A";
                            break;
                        case 1:
                            selectedRegister = "B";
                            break;
                        case 2:
                            selectedRegister = "C";
                            break;
                        case 3:
                            selectedRegister = "D";
                            break;
                        case 4:
                            selectedRegister = "E";
                            break;
                        case 5:
                            selectedRegister = "F";
                            break;
                        case 6:
                            selectedRegister = "H";
                            break;
                    }
                    labelText = "   " + selectedRegister;
                    Preferences preferences = Preferences.open( context );
                    valueText = preferences.getString( selectedRegister, "00" );
                    preferences.commit();
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else if( examineMemoryMode )
                {
                    // Moves down one address and loads its byte without storing the shown value
                    // and without clearing firstKey. So if decrement comes before any confirm, the
                    // next confirm only loads again. At 8000 the address stays put.
                    editingValue = true;
                    editingLabel = false;

                    if( labelText.contains( " " ) )
                    {
                        resetDisplay();
                        labelText = " ERR";
                        valueText = "  ";
                        updateLabelDisplay();
                        updateValueDisplay();
                    }
                    else
                    {
                        labelText = decrementHex( labelText );
                        updateLabelDisplay();
                        valueText = AppUtils.readData( context, labelText );
                        updateValueDisplay();
                    }
                }
                break;

            // 0 key, typing only.
            case R.id.button43:
                if( editingLabel )
                {
                    labelText += "0";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "0";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 1 key, typing only.
            case R.id.button44:
                if( editingLabel )
                {
                    labelText += "1";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "1";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 2 key, typing only.
            case R.id.button45:
                if( editingLabel )
                {
                    labelText += "2";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "2";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // 3 key, typing only.
            case R.id.button46:
                if( editingLabel )
                {
                    labelText += "3";
                    labelText = labelText.substring( 1 );
                    updateLabelDisplay();
                }

                if( editingValue )
                {
                    valueText += "3";
                    valueText = valueText.substring( 1 );
                    updateValueDisplay();
                }
                break;

            // Run key. The space check comes first and covers the idle " UAP", " ERR", register
            // labels such as "   A" and partial addresses, so all of these show ERR before the
            // mode is even looked at.
            case R.id.button48:
                if( labelText.contains( " " ) )
                {
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                else if( goMode )
                {
                    // Only GO mode can start execution. The typed address is stored under "PC"
                    // and committed before Executing is started; onResume reads the same key.
                    if( MemoryHelper.isValidAddress( labelText ) )
                    {
                        Preferences.open( context ).putString( "PC", labelText ).commit();
                        // The display is reset before Executing starts, so this screen is back in
                        // its idle state when the user returns to it.
                        resetDisplay();
                        startActivity( new Intent( this, Executing.class ) );
                        overridePendingTransition( android.R.anim.slide_in_left, 0 );
                    }
                    else
                    {
                        // goMode is still set here, so showAddressError shows the range message
                        // for this address and resets the display three seconds later.
                        showAddressError();
                    }
                }
                else
                {
                    // A complete address outside GO mode, for example in EXAM MEM, cannot be run
                    // and shows ERR.
                    resetDisplay();
                    labelText = " ERR";
                    valueText = "  ";
                    updateLabelDisplay();
                    updateValueDisplay();
                }
                break;
        }
    }

    /**
     * Parses the hex digits, adds one unless the address is already 9FFF, and returns uppercase
     * hex. Integer.toHexString adds no leading zeros, so the result has four characters only for
     * values of 0x1000 and above. For example, "80FF" is 0x80FF, plus one gives 0x8100, returned
     * as "8100".
     */
    private String incrementHex( String hexString )
    {
        String resultantHexString;
        int hexDecimal = Integer.valueOf( hexString, 16 );

        // 9FFF is the top of the range named in the address error message, so stepping stops there
        // and the same address comes back.
        if( hexString.equals( "9FFF" ) )
        {
            resultantHexString = Integer.toHexString( hexDecimal );
        }
        else
        {
            hexDecimal++;
            resultantHexString = Integer.toHexString( hexDecimal );
        }

        resultantHexString = resultantHexString.toUpperCase( Locale.getDefault() );

        return resultantHexString;
    }

    /**
     * Works like incrementHex in the other direction and stops at 8000, the bottom of the same
     * range. For example, "8100" becomes 0x80FF and is returned as "80FF".
     */
    private String decrementHex( String hexString )
    {
        String resultantHexString;
        int hexDecimal = Integer.valueOf( hexString, 16 );

        if( hexString.equals( "8000" ) )
        {
            resultantHexString = Integer.toHexString( hexDecimal );
        }
        else
        {
            hexDecimal--;
            resultantHexString = Integer.toHexString( hexDecimal );
        }

        resultantHexString = resultantHexString.toUpperCase( Locale.getDefault() );

        return resultantHexString;
    }

    /**
     * Returns everything to the idle state: digit keys labeled 0–9, keys 0–7 enabled, register A,
     * " UAP" and "85" shown, and every mode and editing flag cleared. Each ERR path calls this
     * first and then overwrites labelText and valueText with the ERR display.
     */
    private void resetDisplay()
    {
        // restore the key labels and the default display
        ( ( TextView ) key0Button.getChildAt( 0 ) ).setText( "0" );
        ( ( TextView ) key1Button.getChildAt( 0 ) ).setText( "1" );
        ( ( TextView ) key2Button.getChildAt( 0 ) ).setText( "2" );
        ( ( TextView ) key3Button.getChildAt( 0 ) ).setText( "3" );
        ( ( TextView ) key4Button.getChildAt( 0 ) ).setText( "4" );
        ( ( TextView ) key5Button.getChildAt( 0 ) ).setText( "5" );
        ( ( TextView ) key6Button.getChildAt( 0 ) ).setText( "6" );
        ( ( TextView ) key7Button.getChildAt( 0 ) ).setText( "7" );
        ( ( TextView ) key8Button.getChildAt( 0 ) ).setText( "8" );
        ( ( TextView ) key9Button.getChildAt( 0 ) ).setText( "9" );
        key0Button.setEnabled( true );
        key1Button.setEnabled( true );
        key2Button.setEnabled( true );
        key3Button.setEnabled( true );
        key4Button.setEnabled( true );
        key5Button.setEnabled( true );
        key6Button.setEnabled( true );
        key7Button.setEnabled( true );
        selectedRegister = "A";
        labelText = " UAP";
        valueText = "85";
        // The display is repainted before the flags are cleared. updateValueDisplay reacts only to
        // "ER", which "85" is not, so the order has no effect here.
        updateLabelDisplay();
        updateValueDisplay();
        editingLabel = false;
        editingValue = false;
        registerSelectMode = false;
        goMode = false;
        examineMemoryMode = false;
        firstKey = true;
    }

    /**
     * Copies at most the first two characters of valueText into the data cells. A shorter string
     * leaves the second cell as it was, and characters past the second are ignored.
     */
    private void updateValueDisplay()
    {
        // A value of exactly "ER" is treated as an address error. The message appears only in EXAM
        // MEM or GO mode, and the E and R are still drawn in the two data cells below.
        if( valueText.equals( "ER" ) )
        {
            showAddressError();
        }

        // The ER check above does not return early, so an "ER" value is still drawn as E and R in
        // the two cells.
        for( int x = 0; x < valueText.length(); x++ )
        {
            String character = "" + valueText.charAt( x );
            if( x == 0 )
            {
                valueChar0.setText( character );
            }
            else if( x == 1 )
            {
                valueChar1.setText( character );
            }
        }
    }

    /**
     * Shows the range message with the current address. After three seconds, a background task
     * clears the message and resets the display on the UI thread.
     */
    private void showAddressError()
    {
        // Outside EXAM MEM and GO mode no message is shown and nothing is reset.
        if( examineMemoryMode || goMode )
        {
            errorText.setText( getString( R.string.error_unknown_address_range_is, labelText, "8000", "9FFF" ) );
            // AsyncTask.execute runs the task on a background executor, so the three-second sleep
            // does not block the UI thread. The view changes go back through runOnUiThread because
            // views may only be changed on that thread.
            AsyncTask.execute(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep( 3000 );
                            }
                            catch( InterruptedException ex )
                            {
                                // If the sleep is interrupted, the wait ends early, but the
                                // message is still cleared and the display reset.
                                ex.printStackTrace();
                            }

                            runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    errorText.setText( "" );
                                    // The reset runs whatever the user did during the three
                                    // seconds, so any mode entered or digits typed in that time
                                    // are discarded.
                                    resetDisplay();
                                }
                            } );
                        }
                    }
            );
        }
    }

    /**
     * Writes up to four characters of labelText into the address cells. Cells past a shorter
     * string keep their previous text, and characters past the fourth are not shown.
     */
    private void updateLabelDisplay()
    {
        for( int i = 0; i < labelText.length(); i++ )
        {
            String character = "" + labelText.charAt( i );
            if( i == 0 )
            {
                labelChar0.setText( character );
            }
            else if( i == 1 )
            {
                labelChar1.setText( character );
            }
            else if( i == 2 )
            {
                labelChar2.setText( character );
            }
            else if( i == 3 )
            {
                labelChar3.setText( character );
            }
        }
    }

    /**
     * Used by the toolbar's extra button; opens the END drawer when closed and closes it when
     * open.
     */
    private void toggleDrawer()
    {
        if( drawerLayout.isDrawerOpen( GravityCompat.END ) )
        {
            drawerLayout.closeDrawer( GravityCompat.END );
        }
        else
        {
            drawerLayout.openDrawer( GravityCompat.END );
        }
    }

    /**
     * Only the home item is handled, by calling finish so the exit animation plays. super is still
     * called, but its result is ignored.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        super.onOptionsItemSelected( item );
        boolean handled;

        switch( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Refreshes the result panel from Preferences each time the screen comes to the front, so
     * values stored under these keys while another screen was shown appear on return. With nothing
     * stored, "[]" gives an empty list, a total of 0, PC 8000 and SP 9FFF.
     */
    @Override
    protected void onResume()
    {
        Preferences preferences = Preferences.open( context );
        String instructionSet = preferences.getString( "execution_detail", "[]" );
        ArrayList<Instruction> instructions = AppUtils.parseInstructions( instructionSet );
        // The total is the sum of getCycles over the listed instructions. For example,
        // instructions of 7, 4 and 10 T-states show 21.
        int totalTStates = 0;

        for( Instruction instruction : instructions )
        {
            totalTStates += instruction.getCycles();
        }
        totalTStatesText.setText( getString( R.string.total_t_states, totalTStates ) );
        // PC shows the same key that the run key writes before starting Executing.
        pcText.setText( getString( R.string.pc_info_title, preferences.getString( "PC", "8000" ) ) );
        spText.setText( getString( R.string.sp_info_title, preferences.getString( "SP", "9FFF" ) ) );
        showExecutionDetails( instructions );

        super.onResume();

        // Runs after super.onResume on every resume, so the ad view is logged once per visit to
        // the screen.
        AnalyticsHelper.getInstance( this ).logAdView( findViewById( R.id.adView ) );
    }

    /**
     * @param instructions arraylist of Instruction
     */
    private void showExecutionDetails( ArrayList<Instruction> instructions )
    {
        // For an empty list only the mnemonic column gets the placeholder text, and the hex and
        // T-state columns keep whatever they showed before.
        if( instructions.size() == 0 )
        {
            mnemonicText.setText( R.string.detailed_execution_results_will_be_shown_here );
        }
        else
        {
            StringBuilder instructionSetMnemonic = new StringBuilder();
            StringBuilder instructionSetHex = new StringBuilder();
            StringBuilder instructionSetTStates = new StringBuilder();

            // Builds three parallel columns with one line per instruction, so row n of each column
            // belongs to the same instruction. For example, two instructions give "x\ny" in each
            // column after trim removes the trailing newline.
            for( Instruction instruction : instructions )
            {
                instructionSetMnemonic.append( instruction.getInstruction() ).append( "\n" );
                instructionSetHex.append( instruction.getOpcode() ).append( "\n" );
                instructionSetTStates.append( instruction.getCycles() ).append( "\n" );
            }
            mnemonicText.setText( instructionSetMnemonic.toString().trim() );
            hexText.setText( instructionSetHex.toString().trim() );
            tStatesText.setText( instructionSetTStates.toString().trim() );
        }
    }
}
