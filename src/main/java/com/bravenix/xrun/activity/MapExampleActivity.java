package com.bravenix.xrun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravenix.xrun.map.Tour;

/**
 * Opens MapActivity and closes. The tour comes from the "tour" extra, else from the last one that
 * MapActivity handed back through updateTour; with neither a new route is selected. The "mode"
 * extra, if given, is passed on; with a tour it defaults to "runmode".
 */
public class MapExampleActivity extends Activity {

    private static Tour sTour;

    public static void updateTour(Tour t) {
        sTour = t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tour = getIntent().getStringExtra("tour");
        if (tour == null && sTour != null) {
            tour = sTour.toString();
        }
        String mode = getIntent().getStringExtra("mode");
        Intent i = new Intent(this, MapActivity.class);
        if (tour == null) {
            i.putExtra("mode", "selectroute");
        } else {
            i.putExtra("mode", mode != null ? mode : "runmode");
            i.putExtra("tour", tour);
        }
        startActivity(i);
        finish();
    }
}
