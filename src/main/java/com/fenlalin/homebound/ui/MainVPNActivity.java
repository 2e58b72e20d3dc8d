package com.fenlalin.homebound.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.logic.CheckInService;
import com.fenlalin.homebound.tasks.GetLocalIPLogTask;
import com.fenlalin.homebound.tasks.SendVPNServerDetailsTask;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.activities.ParentActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.NetworkChangeService;
import com.fenlalin.homebound.utils.Utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home screen after setup. While shown it is recorded as "HomeActivity" (OkHttpHelper navigates
 * on error 104 only then). It starts the watchdog, the network change service and the charon.log
 * reader, shows the network state from "LocalIP.DataReceiver" broadcasts with the VPN local IP,
 * and returns to setup on "MainVPNActivity.DataReceiver" (device removed, local data wiped).
 */
public class MainVPNActivity extends ParentActivity {

    TextView lblWiFiState;
    TextView lblCustomerSupport;
    TextView lblUninstall;
    GetLocalIPLogTask localIPLogTask;
    /**
     * Last "type" received (Same, Other or No); broadcasts without a type keep it.
     */
    String networkType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        lblWiFiState = findViewById(R.id.lblWiFiState);
        lblCustomerSupport = findViewById(R.id.lblCustomerSupport);
        lblUninstall = findViewById(R.id.lblUninstall);
        lblCustomerSupport.setOnClickListener(new OnClick());
        lblUninstall.setOnClickListener(new OnClick());

        registerReceiver(localIPReceiver, new IntentFilter("LocalIP.DataReceiver"));
        registerReceiver(removedReceiver, new IntentFilter("MainVPNActivity.DataReceiver"));

        startService(new Intent(this, CheckInService.class));
        startService(new Intent(this, NetworkChangeService.class));
        // The reader starts its own thread and its charon.log directory observer in its
        // constructor; its Handler needs this UI thread.
        localIPLogTask = new GetLocalIPLogTask(this);
        showState();
        Utilities.logI("MainVPNActivity screen opened");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationPreferences.setCurrentActivity(this, "HomeActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationPreferences.setCurrentActivity(this, "");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(localIPReceiver);
        unregisterReceiver(removedReceiver);
        localIPLogTask.close();
        super.onDestroy();
    }

    /**
     * Network state, then the VPN local IP while the VPN can be up (not on home Wi-Fi, not
     * offline) and one is stored.
     */
    void showState() {
        String text = "";
        if (networkType.equals("Same")) {
            text = getString(R.string.home_state_same);
        } else if (networkType.equals("Other")) {
            text = getString(R.string.home_state_other);
        } else if (networkType.equals("No")) {
            text = getString(R.string.home_state_no);
        }
        String localIp = ApplicationPreferences.getVPNLocalIp(this);
        if (!networkType.equals("Same") && !networkType.equals("No") && localIp.length() > 0) {
            if (text.length() > 0) {
                text += "\n";
            }
            text += getString(R.string.home_vpn_local_ip, localIp);
        }
        lblWiFiState.setText(text);
    }

    final BroadcastReceiver localIPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("type")) {
                networkType = intent.getStringExtra("type");
            }
            Utilities.logI("MainVPNActivity LocalIP.DataReceiver type : " + networkType);
            showState();
            if (ApplicationPreferences.getVPNLocalIp(MainVPNActivity.this).length() > 0) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new SendVPNServerDetailsTask(getApplicationContext()));
                executorService.shutdown();
            }
        }
    };

    final BroadcastReceiver removedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.logI("MainVPNActivity MainVPNActivity.DataReceiver : back to setup");
            Intent setup = new Intent(MainVPNActivity.this, MainActivity.class);
            setup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(setup);
            finish();
        }
    };

    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainVPNActivity.this, MainActivity.class);
            switch (v.getId()) {
                case R.id.lblCustomerSupport:
                    intent.putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_SUPPORT);
                    break;
                case R.id.lblUninstall:
                    intent.putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_UNINSTALL);
                    break;
            }
            startActivity(intent);
        }
    }
}
