package com.norbelix.emulator.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.norbelix.emulator.R
import com.norbelix.emulator.util.AppUtils
import java.util.Calendar

class Disclaimer : BaseActivity() {

    override fun finish() {
        super.finish()
        // This runs after super.finish() so it replaces the close animation: 0 means no entry
        // animation for the screen underneath.
        overridePendingTransition(0, R.anim.zoom_out_fast)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must come before setContentView, because Android throws if a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.disclaimer)

        val version = AppUtils.getVersionName(this)
        val year = Calendar.getInstance().get(Calendar.YEAR)

        // trimIndent strips the shared leading indent and drops the blank first and last lines, so
        // the appended "\n" puts the trailing newline back.
        val disclaimerText = """
            App version: $version
            
            Memory Range of this app is from 8000 - 9FFF
            Try to adjust your program in this range. Some JUMP and CALL instructions take around 2000 clock cycles depending on your program, so please be patient while executing.
            
            Some instructions are not added in this version.
            Those are : RIM, SIM, IN Port-address, OUT Port-address, EI, DI.
            Make sure to put HLT or RST instruction at end of your program else your answer will alter.
            
            
            
            © $year, Jordan Ellis
            ALL RIGHTS RESERVED. This app contains material protected under International and Federal Copyright Laws and Treaties. Any unauthorized reprint or use of this material is prohibited. No part of this app may be reproduced or transmitted in any form or by any means, electronic or mechanical, including photocopying, recording, or by any information storage and retrieval system without express written permission from the Developer.
        """.trimIndent() + "\n"

        // The disclaimer layout must contain tLong, otherwise this assignment fails at runtime.
        findViewById<TextView>(R.id.tLong).text = disclaimerText
    }
}
