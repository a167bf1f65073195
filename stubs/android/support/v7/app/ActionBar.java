/*
 * Stand-in for the support library's ActionBar: each call is handed on to the framework
 * android.app.ActionBar that the activity's Toolbar provides.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title. */
    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Sets the title from a string resource. */
    public void setTitle(int title) {
        actionBar.setTitle(title);
    }

    /** Shows home as an up button. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Enables the home button. */
    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
