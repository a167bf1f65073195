/*
 * Stand-in for the support library's CardView: a FrameLayout that holds the card's content (its
 * first child) and takes the card's background, clicks and enabled state from the layout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
