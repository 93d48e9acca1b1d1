/*
 * Finds an attached fingerprint scanner, shows its model and serial number, then registers that
 * serial with a server for the current session. onCreate reads three keys from the launching
 * intent and starts detection; detectDevice probes for an FM220 first and an MFS100 only when none
 * is found, and results come back through the IDetectDevice callbacks onDeviceInfo or DeviceError.
 * onDeviceInfo stores the description and serial number that doRegister later posts, so
 * registration depends on a successful detection first. Each operation replaces the shared
 * progress dialog, and whichever path ends it dismisses it.
 */
package com.brivinex.devreg.v;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivinex.utils.DialogUtils;
import com.brivinex.utils.HttpConnector;
import com.brivinex.utils.TelcoResponse;
import com.ecs.fm220.FM220DeviceSearch;
import com.ecs.fm220.FM220Interface;
import com.ecs.mfs100.MFS100DeviceSearch;
import com.ecs.mfs100.MFS100Interface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

public class DetectDeviceActivity extends AppCompatActivity implements IDetectDevice {

    /**
     * Dialog of the operation in flight; detectDevice and doRegister each create a new one, and
     * the callbacks dismiss whichever is current.
     */
    private ProgressDialog pd;
    private LinearLayout buttons;
    private RelativeLayout layoutDetectDevice;
    private RelativeLayout layoutDeviceDetails;
    private TextView tvDeviceModel;
    private TextView tvDeviceSerialNumber;

    private MFS100Interface mantra;
    private FM220Interface startek;

    /**
     * Read from the intent extras: the session id sent with the registration, and the lock
     * passwords passed to each scanner's Connect.
     */
    private String sessionKey;
    private String mfs100Key;
    private String fm220Key;

    /**
     * Set by detectDevice to the wrapper of the scanner found; both callbacks close each one that
     * is non-null.
     */
    private MFS100Device mfs100Device = null;
    private FM220Device fm220Device = null;

    /**
     * Filled by onDeviceInfo and read by doRegister; both stay null until a device reports its
     * details.
     */
    private String deviceDescription;
    private String deviceSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detect_device_activity);

        Bundle bundle = getIntent().getExtras();
        sessionKey = (String) bundle.getSerializable("SESSION_KEY");
        mfs100Key = (String) bundle.getSerializable("MFS100_KEY");
        fm220Key = (String) bundle.getSerializable("FM220_KEY");

        buttons = findViewById(R.id.buttons);
        layoutDetectDevice = findViewById(R.id.layoutDetectDevice);
        layoutDeviceDetails = findViewById(R.id.layoutDeviceDetails);
        tvDeviceModel = findViewById(R.id.tvDeviceModel);
        tvDeviceSerialNumber = findViewById(R.id.tvDeviceSerialNumber);

        detectDevice();
    }

    /**
     * Runs one detection pass. The dialog and section visibility are set on the calling thread,
     * then a worker thread does the probing. doDetectDevice reruns it for a retry.
     */
    public void detectDevice() {
        pd = new ProgressDialog(this);
        pd.setTitle("Detecting Device...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        // With all three sections hidden, only the dialog shows until a result path brings up
        // either the detect layout or the device details.
        buttons.setVisibility(View.GONE);
        layoutDetectDevice.setVisibility(View.GONE);
        layoutDeviceDetails.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                boolean deviceDetected = false;

                // FM220 takes priority: when one is attached, the MFS100 check is skipped
                // entirely.
                if (FM220DeviceSearch.isFM220DeviceConnected(DetectDeviceActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isDeviceConnected = false;

                            try {
                                // The FM220 wrapper is built and connected on the UI thread,
                                // unlike the MFS100 path below, which connects on the worker
                                // thread.
                                fm220Device = new FM220Device(DetectDeviceActivity.this, DetectDeviceActivity.this);
                                isDeviceConnected = fm220Device.Connect(fm220Key);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A failed Connect or an exception from construction counts as failure
                            // here. Otherwise the outcome arrives through the callbacks.
                            if (!isDeviceConnected) {
                                pd.dismiss();
                                buttons.setVisibility(View.GONE);
                                layoutDetectDevice.setVisibility(View.VISIBLE);
                                tvDeviceModel.setText("");
                                tvDeviceSerialNumber.setText("");
                                layoutDeviceDetails.setVisibility(View.GONE);
                                pd.dismiss();
                            }
                        }
                    });
                } else {
                    // When Connect returns true nothing is shown here; the dialog stays up, and on
                    // this path only onDeviceInfo or DeviceError dismiss it.
                    if (MFS100DeviceSearch.isMFS100DeviceConnected(DetectDeviceActivity.this)) {
                        try {
                            mfs100Device = new MFS100Device(DetectDeviceActivity.this, DetectDeviceActivity.this);
                            deviceDetected = mfs100Device.Connect(mfs100Key);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // This covers both cases: no MFS100 present, or its connect failed.
                    if (!deviceDetected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                buttons.setVisibility(View.GONE);
                                layoutDetectDevice.setVisibility(View.VISIBLE);
                                tvDeviceModel.setText("");
                                tvDeviceSerialNumber.setText("");
                                layoutDeviceDetails.setVisibility(View.GONE);
                                pd.dismiss();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Takes a View so it can serve as a click handler; it reruns the full detection pass.
     */
    public void doDetectDevice(View v) {
        detectDevice();
    }

    /**
     * Posts the detected serial and description with the session id on a worker thread. A success
     * reply moves to SuccessActivity; any other outcome stays here with an error dialog.
     */
    public void doRegister(View v) {
        pd = new ProgressDialog(this);
        pd.setTitle("Registering Device...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        new Thread() {
            @Override
            public void run() {
                // The serial and description come from the last onDeviceInfo, and the register
                // buttons are shown only after a non-empty serial arrived there.
                HashMap<String, String> postValues = new HashMap<>();
                postValues.put("SessionId", sessionKey);
                postValues.put("DeviceSerialNumber", deviceSerialNumber);
                postValues.put("DeviceDescription", deviceDescription);

                String respString = "";
                final TelcoResponse<Boolean> response;

                // On a network failure, or a reply that is empty or not JSON, a generic error is
                // shown and the thread returns.
                try {
                    respString = HttpConnector.getInstance().postData("api/SubmitData", postValues);
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // TelcoResponse<Boolean> rather than a raw type.
                    Type returnType = new TypeToken<TelcoResponse<Boolean>>() {
                    }.getType();
                    // Gson returns null for an empty body, so requireNonNull turns that case into
                    // an exception caught below.
                    response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                } catch (Exception ex) {
                    ex.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();

                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(DetectDeviceActivity.this, errorMessage);
                        }
                    });

                    return;
                }

                // isSuccess alone decides the branch; on failure the server's text from getErrors
                // is shown as is.
                if (response.isSuccess()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();

                            Intent intent = new Intent(DetectDeviceActivity.this, SuccessActivity.class);
                            // NEW_TASK with CLEAR_TASK clears this and any earlier activities from
                            // the task, so Back from the success screen cannot return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();

                            String errorMessage = response.getErrors();
                            DialogUtils.showErrorDialog(DetectDeviceActivity.this, errorMessage);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stores the details, releases the scanners, then updates the UI through runOnUiThread, so it
     * works from whatever thread the wrapper calls it on.
     */
    @Override
    public void onDeviceInfo(String deviceDescription, String deviceSerialNumber) {
        try {
            this.deviceDescription = deviceDescription;
            this.deviceSerialNumber = deviceSerialNumber;

            // Closing errors are swallowed so that the UI update below still runs.
            if (mfs100Device != null)
                mfs100Device.CloseDevice();

            if (fm220Device != null)
                fm220Device.CloseDevice();
        } catch (Exception ex) {

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();

                // A null or empty serial counts as a failed read: for example "" has length 0, so
                // the details stay hidden and the register buttons never appear.
                if (deviceSerialNumber == null || deviceSerialNumber.length() == 0) {
                    buttons.setVisibility(View.GONE);

                    layoutDetectDevice.setVisibility(View.VISIBLE);
                    tvDeviceModel.setText("");
                    tvDeviceSerialNumber.setText("");
                    layoutDeviceDetails.setVisibility(View.GONE);

                    String errorMessage = "Unable to read Serial Number of the device. Please remove and reconnect the fingerprint scanner and try again!";
                    DialogUtils.showErrorDialog(DetectDeviceActivity.this, errorMessage);

                    return;
                }

                buttons.setVisibility(View.VISIBLE);

                layoutDetectDevice.setVisibility(View.GONE);
                tvDeviceModel.setText(deviceDescription);
                tvDeviceSerialNumber.setText(deviceSerialNumber);
                layoutDeviceDetails.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Failure callback, fed for example by the FM220 permission denial or connect error: the
     * scanners are released and the screen returns to the detect layout with a short toast.
     */
    @Override
    public void DeviceError(String errorMessage) {
        try {
            if (mfs100Device != null)
                mfs100Device.CloseDevice();

            if (fm220Device != null)
                fm220Device.CloseDevice();
        } catch (Exception ex) {

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();

                buttons.setVisibility(View.GONE);
                layoutDetectDevice.setVisibility(View.VISIBLE);
                tvDeviceModel.setText("");
                tvDeviceSerialNumber.setText("");
                layoutDeviceDetails.setVisibility(View.GONE);

                Toast.makeText(DetectDeviceActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
