/*
 * Stand-in for the support library's ActionBarDrawerToggle. It listens to the DrawerLayout
 * stand-in and shows the drawer's state on the activity's action bar, when the activity has one:
 * the home indicator becomes an arrow drawable, and its description follows the drawer.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;
    private final DrawerArrowDrawable arrow;
    private boolean indicatorEnabled;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescription,
            int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        this.arrow = new DrawerArrowDrawable(activity);
    }

    /** Turns the drawer indicator on or off. */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
        syncState();
    }

    /** Syncs the indicator with the drawer's state. */
    public void syncState() {
        android.app.ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(indicatorEnabled);
        if (indicatorEnabled) {
            boolean open = drawerLayout.isDrawerOpen(GravityCompat.END);
            actionBar.setHomeAsUpIndicator(arrow);
            actionBar.setHomeActionContentDescription(open ? closeDescription : openDescription);
        }
    }

    @Override
    public void onDrawerOpened(View drawer) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawer) {
        syncState();
    }
}
