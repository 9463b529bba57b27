/*
 * Base activity that ties the navigation drawer in R.id.drawer_layout to the action bar's home
 * button. The back button closes an open drawer before leaving the screen, and refreshAdapters
 * runs each time the activity restarts. Subclasses must set a content view with that drawer id
 * before onStart runs.
 */
package com.BelriTro.AudioBibleV2;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer and only leaves the screen when no drawer is
        // open.
        DrawerLayout drawer =   (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The title is blanked here, and setDisplayShowTitleEnabled in onStart then shows this
        // empty title.
        this.setTitle("");
    }


    // Subclasses refresh their lists here when the screen comes back to the front.
    protected void refreshAdapters() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        refreshAdapters();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart, so the toggle built there already exists when its icon
        // state is synced.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A new toggle is made on every start. Setting it as the drawer listener replaces the one
        // from the previous start.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);

        drawerLayout.setDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
    }

}
