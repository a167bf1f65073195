/*
 * Stand-in for the support library's Toolbar: the framework android.widget.Toolbar under the name
 * the layouts and the code use.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends android.widget.Toolbar.LayoutParams {

        public LayoutParams(int gravity) {
            super(gravity);
        }
    }
}
