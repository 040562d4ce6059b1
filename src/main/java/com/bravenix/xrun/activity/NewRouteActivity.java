package com.bravenix.xrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.map.IUpdateTourCallback;
import com.bravenix.xrun.map.PoiSearchListener;
import com.bravenix.xrun.map.SelectRouteListener;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XMapFragment;
import com.bravenix.xrun.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * Plans a new route on the map in select mode and saves it. A "word" extra, from SearchPopActivity,
 * is searched on the map; the name box is filled from the start address once the route has two
 * points and the box is empty.
 */
public class NewRouteActivity extends FragmentActivity implements SelectRouteListener, View.OnClickListener,
        PoiSearchListener, XMapFragment.NameNotify, IUpdateTourCallback {

    private XMapFragment mapView = new XMapFragment();
    private EditText nameEdit;
    private TextView tip;
    /**
     * Searched in onResume, when the map fragment has its view.
     */
    private String word;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_route_activity);
        nameEdit = (EditText) findViewById(R.id.new_route_name);
        tip = (TextView) findViewById(R.id.new_route_tip);
        findViewById(R.id.new_route_search).setOnClickListener(this);
        findViewById(R.id.new_route_undo).setOnClickListener(this);
        findViewById(R.id.new_route_clear).setOnClickListener(this);
        findViewById(R.id.new_route_save).setOnClickListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.new_route_container, mapView).commit();
        mapView.SelectMode(this);
        word = getIntent().getStringExtra("word");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        word = intent.getStringExtra("word");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (word != null) {
            mapView.Search(word, this);
            word = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.new_route_search:
            startActivity(new Intent(getApplicationContext(), SearchPopActivity.class));
            break;
        case R.id.new_route_undo:
            mapView.popPath();
            break;
        case R.id.new_route_clear:
            mapView.clearPath();
            break;
        case R.id.new_route_save:
            save();
            break;
        }
    }

    private void save() {
        if (!mapView.isRouteOk()) {
            Toast.makeText(getApplicationContext(), "请至少选择两点规划线路", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(getApplicationContext(), "请输入线路名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // The camera centre and zoom are saved with the tour; without a centre it cannot be sent.
        mapView.updateCameraPosition();
        Tour t = mapView.getTour();
        t.setName(name);
        findViewById(R.id.new_route_save).setEnabled(false);
        // The reply also calls MainActivity.routeChange, so home reloads its routes.
        t.updateTour(getApplicationContext(), null, this);
    }

    @Override
    public void change(List<LatLonPoint> wayPoints, float distance) {
        tip.setText(String.format("%.2fkm", distance / 1000));
        if (mapView.isRouteOk() && nameEdit.getText().length() == 0) {
            mapView.makeName(this);
        }
    }

    @Override
    public void name(String n) {
        if (nameEdit.getText().length() == 0) {
            nameEdit.setText(n);
        }
    }

    @Override
    public void searchSuccess() {
        OtzLog.i("new route", "search ok");
    }

    @Override
    public void searchFailure(int rCode) {
        OtzLog.i("new route", "search failure " + rCode);
    }

    @Override
    public void onUpdateSuccess(JSONObject request) {
        Utils.toastMsg(R.string.save_success, getApplicationContext());
        finish();
    }

    @Override
    public void onUpdateFail(JSONObject request) {
        Utils.toastMsg(R.string.save_fail, getApplicationContext());
        findViewById(R.id.new_route_save).setEnabled(true);
    }
}
