/*
 * Shows a debug dialog with the app and framework versions and an editable device name, and
 * registers the device once the name is accepted. show builds the dialog and wires the register
 * button to this listener, so onClick depends on show having set etDeviceName and alert. A name of
 * three or more characters is saved through KioskUtil, then RegisterDeviceTask starts with the
 * push token, device UUID and install date, and the dialog closes.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

public class DebugDialog implements View.OnClickListener {
    /**
     * Set only by show; the null check in onClick covers a click delivered before any dialog was
     * created.
     */
    private AlertDialog alert;
    private KioskActivity kioskActivity;
    private EditText etDeviceName;

    public DebugDialog(KioskActivity mContext) {
        kioskActivity = mContext;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
        LayoutInflater inflater = LayoutInflater.from(kioskActivity);
        View debuglayout = inflater.inflate(R.layout.debug_layout, null);
        builder.setView(debuglayout);

        TextView tvAppName = (TextView) debuglayout.findViewById(R.id.tvDebugAppName);
        // The title combines the app name with the framework version and build, for example
        // "Reader (framework 5 build 120)".
        tvAppName.setText(kioskActivity.getResources().getString(R.string.app_name) + " (framework " + PlistProperties.getTwixlPublisherVersion() + " build " + PlistProperties.getTwixlPublisherBuild() + ")");

        etDeviceName = (EditText) debuglayout.findViewById(R.id.etDeviceName);
        etDeviceName.setText(KioskUtil.getDeviceName(kioskActivity));
        Button bRegister = (Button) debuglayout.findViewById(R.id.bRegisterDevice);
        bRegister.setOnClickListener(this);

        alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bRegisterDevice) {
            if (saveDeviceName()) {
                // Runs only after saveDeviceName has stored the name. A rejected name leaves the
                // dialog open so the user can correct it.
                RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(PlistProperties.getPushToken(), DeviceUtil.getUUID(kioskActivity), KioskUtil.getInstallDate(kioskActivity), kioskActivity, true);
                registerDeviceTask.execute();
                if (alert != null) {
                    alert.dismiss();
                }
            }
        }
    }

    private boolean saveDeviceName() {
        boolean saved = false;
        String deviceName = etDeviceName.getText().toString();
        // The length counts characters exactly as typed, with no trimming, so "ab" is rejected
        // with a toast while three spaces pass.
        if (deviceName.length() < 3) {
            Toast.makeText(kioskActivity, R.string.devicenameerror, Toast.LENGTH_SHORT).show();
        } else {
            KioskUtil.setDeviceName(kioskActivity, deviceName);
            saved = true;
        }

        return saved;
    }
}
