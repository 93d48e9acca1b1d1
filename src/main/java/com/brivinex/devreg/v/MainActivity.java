/*
 * Starting screen that opens a server session before the OTP flow. Both buttons post to
 * api/NewSession on a background thread behind a non-cancelable progress dialog. They differ only
 * in the rollout string sent and the RolloutType handed on. On success, the returned session key,
 * Global.leadershipOperatorId and the rollout type go to GenerateOtpActivity as extras, and this
 * activity finishes. Any failure keeps the user here with an error dialog.
 */
package com.brivinex.devreg.v;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brivinex.utils.DialogUtils;
import com.brivinex.utils.Global;
import com.brivinex.utils.HttpConnector;
import com.brivinex.utils.RolloutType;
import com.brivinex.utils.TelcoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by both buttons. The thread started by a click dismisses it on the UI thread when its
     * request ends.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

    }

    /**
     * Normal rollout. The server receives "NORMAL" while GenerateOtpActivity gets
     * RolloutType.Normal, and the two must describe the same mode, because that extra decides
     * whether Skip is offered there.
     */
    public void doLeadershipRollout(View v){
        pd = new ProgressDialog(MainActivity.this);
        pd.setTitle("Processing...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        Thread thr = new Thread() {
            public void run() {
                HashMap<String, String> postValues = new HashMap<>();
                postValues.put("RolloutType","NORMAL");
                // Converted to text because every posted value is a String.
                postValues.put("MainOperatorId", Integer.toString(Global.leadershipOperatorId));
                String respString;
                final TelcoResponse<String> response;
                try {
                    respString = HttpConnector.getInstance().postData("api/NewSession", postValues);
                    Type returnType = new TypeToken<TelcoResponse<String>>(){}.getType();
                    // requireNonNull makes a null Gson result, such as from an empty body, fail
                    // here like a network error instead of later on response.
                    response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(MainActivity.this,errorMessage);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();

                            Intent intent = new Intent(MainActivity.this, GenerateOtpActivity.class);
                            // For this request getItems is the session key
                            // (TelcoResponse<String>), which GenerateOtpActivity sends as
                            // SessionId with every later call.
                            intent.putExtra("SESSION_KEY",response.getItems());
                            intent.putExtra("OPERATOR_ID",Global.leadershipOperatorId);
                            intent.putExtra("IS_PRIMARY_NUMBER",true);
                            intent.putExtra("ROLLOUT_TYPE",RolloutType.Normal);
                            startActivity(intent);
                            // Finishing removes the start screen from the stack.
                            // GenerateOtpActivity opens MainActivity again itself when an
                            // exceptional rollout ends without an eligible number.
                            MainActivity.this.finish();
                        }
                    });
                }
                else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            // An unsuccessful response shows this fixed text rather than the
                            // server's own errors.
                            String errorMessage = "Internal Server error!";
                            DialogUtils.showErrorDialog(MainActivity.this,errorMessage);
                        }
                    });
                }
            }
        };

        thr.start();
    }

    /**
     * Same request as doLeadershipRollout but with "EXCEPTIONAL", passing RolloutType.Exceptional
     * so GenerateOtpActivity shows Skip and runs its eligibility checks.
     */
    public void doExceptionRollout(View v){
        pd = new ProgressDialog(MainActivity.this);
        pd.setTitle("Processing...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        Thread thr = new Thread() {
            public void run() {
                HashMap<String, String> postValues = new HashMap<>();
                postValues.put("RolloutType", "EXCEPTIONAL");
                postValues.put("MainOperatorId", Integer.toString(Global.leadershipOperatorId));
                String respString;
                final TelcoResponse<String> response;
                try {
                    respString = HttpConnector.getInstance().postData("api/NewSession", postValues);
                    Type returnType = new TypeToken<TelcoResponse<String>>(){}.getType();
                    response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(MainActivity.this,errorMessage);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();

                            Intent intent = new Intent(MainActivity.this, GenerateOtpActivity.class);
                            intent.putExtra("SESSION_KEY",response.getItems());
                            intent.putExtra("OPERATOR_ID",Global.leadershipOperatorId);
                            intent.putExtra("IS_PRIMARY_NUMBER",true);
                            // This value, not the string sent above, is what GenerateOtpActivity
                            // reads to choose its exceptional behaviour.
                            intent.putExtra("ROLLOUT_TYPE",RolloutType.Exceptional);
                            startActivity(intent);
                            MainActivity.this.finish();
                        }
                    });
                }
                else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            String errorMessage = "Internal Server error!";
                            DialogUtils.showErrorDialog(MainActivity.this,errorMessage);
                        }
                    });
                }
            }
        };

        thr.start();
    }



}
