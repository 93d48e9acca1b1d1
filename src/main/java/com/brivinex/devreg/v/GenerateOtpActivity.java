/*
 * Walks the user through each operator in the order Global.getOperatorOrder gives for the
 * leadership operator. For each one, doGenerateOtp sends the typed demo number to api/GenerateOTP
 * and doValidateOtp sends the OTP to api/ValidateOTP. A successful validation, or doSkipOtp, fills
 * that operator's slot and calls doNextOperator. Every server call runs on its own thread behind a
 * non-cancelable progress dialog and posts its view changes back with runOnUiThread. After the
 * last operator, the collected arrays go to OtpSuccessActivity, or, in an exceptional rollout,
 * first through a server eligibility check.
 */
package com.brivinex.devreg.v;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class GenerateOtpActivity  extends AppCompatActivity {

    private EditText etDemoNumber, etOtp;
    private ImageView imgViewOperatorBackground;
    private TextView textViewDemoNumber;
    private RelativeLayout layoutValidateOtp;
    private Button btnSkipOtp;

    /**
     * Comes in the SESSION_KEY extra and is sent as SessionId with every request this screen
     * makes.
     */
    private String sessionKey;
    private RolloutType rolloutType;
    /**
     * demoNumber is assigned only in doGenerateOtp, so doValidateOtp sends the number the OTP was
     * generated for even if the field was edited afterwards. Both values are read by the request
     * threads.
     */
    private String demoNumber, otp;
    private int leadershipOperatorId, currentOperatorId;
    /**
     * One reference reused by every request: each call replaces it before starting its thread, and
     * that thread's UI callbacks dismiss the dialog pd points to at that moment.
     */
    private ProgressDialog pd;
    private boolean isPrimaryNumber;

    /**
     * operatorOrder and operatorDemoNumbers are parallel: slot i of the second holds the validated
     * demo number or "Skipped" for operator operatorOrder[i]. currentOperatorIndex runs from 0 up
     * to operatorOrder.length, and reaching the length means every operator has been handled.
     */
    private int[] operatorOrder = null;
    private String[] operatorDemoNumbers = null;
    private int currentOperatorIndex = 0;

    /**
     * Becomes true only when detectIfEligibleDemoNumberFound gets a true answer. Once set,
     * finishing the list goes straight to OtpSuccessActivity without
     * checkIfWeHaveOneEligibleNumber.
     */
    private boolean validDemoNumberFoundForExceptionalRollout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generate_otp_activity);

        etDemoNumber = findViewById(R.id.etDemoNumber);
        layoutValidateOtp = findViewById(R.id.layoutValidateOtp);
        etOtp = findViewById(R.id.etOtp);
        btnSkipOtp = findViewById(R.id.btnSkipOtp);
        Bundle bundle = getIntent().getExtras();
        sessionKey = (String)bundle.getSerializable("SESSION_KEY");
        leadershipOperatorId = (Integer) bundle.getSerializable("OPERATOR_ID");
        rolloutType = (RolloutType) bundle.getSerializable("ROLLOUT_TYPE");
        // Skip is offered from the first operator in an exceptional rollout and hidden in a normal
        // one. Only detectIfEligibleDemoNumberFound changes it later.
        if(rolloutType == RolloutType.Exceptional)
            btnSkipOtp.setVisibility(View.VISIBLE);
        else
            btnSkipOtp.setVisibility(View.GONE);

        try {
            // Without an operator list nothing below can run, so the failure path finishes the
            // activity and returns before operatorOrder is used.
            operatorOrder = Global.getOperatorOrder(leadershipOperatorId);
        }
        catch (Exception ex){
            String errorMessage = "Unknown Leadership Operator!";
            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
            GenerateOtpActivity.this.finish();
            return;
        }

        // Sized to match operatorOrder so both share currentOperatorIndex. Slots start null and
        // are filled as each operator is validated or skipped.
        operatorDemoNumbers = new String[operatorOrder.length];
        initializeOperator(operatorOrder[currentOperatorIndex]);

    }

    /**
     * Prepares the screen for one operator: it looks up the name, swaps the background and label,
     * and clears the stored number and OTP and their fields, so nothing from the previous operator
     * is resent. A lookup exception is swallowed and handled like a null name.
     */
    private void initializeOperator(int operatorId){
        String operatorName = null;
        try {
            operatorName = Global.getOperatorName(operatorId);
        }
        catch (Exception ex){
        }
        if(operatorName == null){
            String errorMessage = "Unknown Operator!";
            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
            GenerateOtpActivity.this.finish();
        }
        else{
            //Change background image
            imgViewOperatorBackground = findViewById(R.id.imgViewOperatorBackground);
            Context context = imgViewOperatorBackground.getContext();
            // The drawable is found by name: for example, an operator named "Abc" looks for a
            // drawable called abc_background. getIdentifier returns 0 when no such resource
            // exists.
            int imageOperatorBackgroundId = context.getResources().getIdentifier(operatorName.toLowerCase() + "_background", "drawable", context.getPackageName());
            imgViewOperatorBackground.setImageResource(imageOperatorBackgroundId);

            //Change Demo Number TextView
            textViewDemoNumber = findViewById(R.id.textViewDemoNumber);
            textViewDemoNumber.setText(operatorName + " Demo Number:");

            demoNumber = null;otp = null;
            // Requests send currentOperatorId, so it must change together with the index that
            // doNextOperator moves.
            currentOperatorId = operatorId;
            etDemoNumber.setText("");etOtp.setText("");
            // Hiding the OTP section means this operator needs a new Generate step before any
            // validation.
            layoutValidateOtp.setVisibility(View.GONE);
            etDemoNumber.requestFocus();
        }
    }


    /**
     * Looks the name up again only for the toast. Marking the slot "Skipped" keeps one entry per
     * operator for OtpSuccessActivity.
     */
    public void doSkipOtp(View v){
        String operatorName = null;
        try {
            operatorName = Global.getOperatorName(currentOperatorId);
        }
        catch (Exception ex){
        }
        if(operatorName == null){
            String errorMessage = "Unknown Operator!";
            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
            GenerateOtpActivity.this.finish();
        }
        else{
            operatorDemoNumbers[currentOperatorIndex] = "Skipped";
            Toast.makeText(GenerateOtpActivity.this, "OTP for operator " + operatorName + "Skipped!", Toast.LENGTH_SHORT).show();
            doNextOperator();
        }
    }

    public void doGenerateOtp(View v){
        demoNumber = etDemoNumber.getText().toString().trim();
        // Only the length is checked after trimming, so any 10 characters pass, for example
        // "9876543210"; digits are not enforced here.
        if(demoNumber.length() != 10){
            String errorMessage = "Please enter a valid demo number!";
            DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
        }
        else{
            pd = new ProgressDialog(GenerateOtpActivity.this);
            pd.setTitle("Generating OTP...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

            Thread thr = new Thread() {
                public void run() {
                    HashMap<String, String> postValues = new HashMap<>();
                    postValues.put("SessionId", sessionKey);
                    postValues.put("OperatorId", Integer.toString(currentOperatorId));
                    postValues.put("DemoNumber", demoNumber);
                    // Sent as "true" only while the current operator is the leadership operator
                    // passed in by MainActivity.
                    postValues.put("IsMainDemoNumber", Boolean.toString(currentOperatorId == leadershipOperatorId));

                    String respString;
                    final TelcoResponse<Boolean> response;
                    try {
                        respString = HttpConnector.getInstance().postData("api/GenerateOTP", postValues);
                        Type returnType = new TypeToken<TelcoResponse<Boolean>>(){}.getType();
                        // Gson returns null for an empty body, so requireNonNull sends that case
                        // through the same catch as a network or parse failure.
                        response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Views and dialogs may only be touched on the UI thread, so each outcome
                        // is posted back with runOnUiThread.
                        GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                String errorMessage = "Error in sending/receiving data!";
                                DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
                            }
                        });
                        // Returning here keeps the code below from using response, which has no
                        // value when the request failed.
                        return;
                    }

                    // On success, the OTP section appears with an empty field. A failed response
                    // shows the server's error text and leaves the user on the demo number step.
                    if (response.isSuccess()) {
                        GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                etOtp.setText("");
                                layoutValidateOtp.setVisibility(View.VISIBLE);
                                etOtp.requestFocus();
                            }
                        });
                    }
                    else{
                        GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                String errorMessage = response.getErrors();
                                DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
                            }
                        });
                    }
                }
            };

            thr.start();

        }
    }


    public void doValidateOtp(View v){
        otp = etOtp.getText().toString().trim();
        // The OTP must be exactly 6 characters after trimming, for example "123456". As with the
        // demo number, the content itself is not checked.
        if(otp.length() != 6){
            String errorMessage = "Please enter a valid OTP!";
            DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
        }
        else{
            pd = new ProgressDialog(GenerateOtpActivity.this);
            pd.setTitle("Validating OTP...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

            Thread thr = new Thread() {
                public void run() {
                    HashMap<String, String> postValues = new HashMap<>();
                    postValues.put("SessionId", sessionKey);
                    postValues.put("OperatorId", Integer.toString(currentOperatorId));
                    // Uses the demoNumber stored by doGenerateOtp, not the current text of
                    // etDemoNumber.
                    postValues.put("DemoNumber", demoNumber);
                    postValues.put("OTP",otp);

                    String respString;
                    final TelcoResponse<Boolean> response;
                    try {
                        respString = HttpConnector.getInstance().postData("api/ValidateOTP", postValues);
                        Type returnType = new TypeToken<TelcoResponse<Boolean>>(){}.getType();
                        response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                String errorMessage = "Error in sending/receiving data!";
                                DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
                            }
                        });
                        return;
                    }

                    // There are two levels of outcome: isSuccess says whether the request was
                    // handled, and getItems says whether the OTP matched. Only when both are true
                    // is the number recorded and the flow advanced. A false getItems keeps the
                    // user on the OTP field to retry.
                    if (response.isSuccess()) {
                        if(response.getItems()) {
                            GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();

                                    // The slot must be filled before doNextOperator, because that
                                    // call increments the index.
                                    operatorDemoNumbers[currentOperatorIndex] = demoNumber;
                                    Toast.makeText(GenerateOtpActivity.this, "OTP Validated Successfully!", Toast.LENGTH_LONG).show();
                                    doNextOperator();
                                }
                            });
                        }
                        else{
                            GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    String errorMessage = "OTP Validation failed. Please enter a valid OTP";
                                    DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
                                }
                            });
                        }
                    }
                    else{
                        GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                String errorMessage = response.getErrors();
                                DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage);
                            }
                        });
                    }
                }
            };

            thr.start();

        }
    }

    /**
     * Advances after the current slot has been filled. Example with three operators: index 1 loads
     * the second operator; index 2 loads the third; index 3 equals the length, so the flow either
     * moves on or, in an exceptional rollout without the flag, runs
     * checkIfWeHaveOneEligibleNumber.
     */
    public void doNextOperator(){
        currentOperatorIndex++;
        if(currentOperatorIndex == operatorOrder.length){
            if(!validDemoNumberFoundForExceptionalRollout && rolloutType == RolloutType.Exceptional)
                checkIfWeHaveOneEligibleNumber();
            else
                MoveToNextIntent();
        }
        else {
            initializeOperator(operatorOrder[currentOperatorIndex]);
            // In an exceptional rollout, reaching the last index also runs the eligibility check,
            // which sets Skip visibility and the flag.
            if (rolloutType == RolloutType.Exceptional && currentOperatorIndex == operatorOrder.length - 1) {
                detectIfEligibleDemoNumberFound();
            }
        }
    }

    //region Move To Next Intent
    private void MoveToNextIntent(){
        // Both arrays are passed together and share positions. NEW_TASK with CLEAR_TASK removes
        // this activity and the back stack, so Back cannot reopen a finished flow.
        Intent intent = new Intent(GenerateOtpActivity.this, OtpSuccessActivity.class);
        intent.putExtra("SESSION_KEY", sessionKey);
        intent.putExtra("OPERATORS", operatorOrder);
        intent.putExtra("DEMO_NUMBERS", operatorDemoNumbers);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        GenerateOtpActivity.this.finish();
    }
    //endregion

    //region Check to see if we have an eligible demo number (in exceptional rollout)
    private void detectIfEligibleDemoNumberFound(){
        // Runs when the last operator is loaded in an exceptional rollout and asks
        // api/EligibleDemoNumberFound whether the session already has a qualifying number. A true
        // answer keeps Skip and sets the flag. A false answer hides Skip, so the last operator
        // must be validated. An unsuccessful reply leaves Skip visible, and a network failure only
        // shows an error, leaving Skip as it was.
        pd = new ProgressDialog(GenerateOtpActivity.this);
        pd.setTitle("Processing...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        Thread thr = new Thread() {
            public void run() {
                HashMap<String, String> postValues = new HashMap<>();
                postValues.put("SessionId", sessionKey);
                String respString;
                final TelcoResponse<Boolean> response;
                try {
                    respString = HttpConnector.getInstance().postData("api/EligibleDemoNumberFound", postValues);
                    Type returnType = new TypeToken<TelcoResponse<Boolean>>(){}.getType();
                    response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();

                            // The flag is set only here, so later calls to doNextOperator can use
                            // it to bypass the final check.
                            if(response.getItems()){
                                btnSkipOtp.setVisibility(View.VISIBLE);
                                validDemoNumberFoundForExceptionalRollout = true;
                            }
                            else
                                btnSkipOtp.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            btnSkipOtp.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };

        thr.start();
    }
    //endregion

    //region Check to see if we have an eligible demo number (it is an error condition)
    private void checkIfWeHaveOneEligibleNumber(){
        // The final gate for an exceptional rollout where the earlier check never answered true. A
        // true answer moves on to OtpSuccessActivity. A false answer explains the rule and, once
        // the dialog is dismissed, restarts from MainActivity with a cleared task, without passing
        // on the numbers collected here.
        pd = new ProgressDialog(GenerateOtpActivity.this);
        pd.setTitle("Processing...");
        pd.setMessage("Please wait.");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        Thread thr = new Thread() {
            public void run() {
                HashMap<String, String> postValues = new HashMap<>();
                postValues.put("SessionId", sessionKey);
                String respString;
                final TelcoResponse<Boolean> response;
                try {
                    respString = HttpConnector.getInstance().postData("api/EligibleDemoNumberFound", postValues);
                    Type returnType = new TypeToken<TelcoResponse<Boolean>>(){}.getType();
                    response = Objects.requireNonNull(new Gson().fromJson(respString, returnType));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            // Undoes doNextOperator's increment, so the index points at the last
                            // operator again instead of one past the array end.
                            currentOperatorIndex--;
                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();

                            // Reaching this point with true means a qualifying number exists in
                            // the session, even though the earlier check did not report one.
                            if(response.getItems())
                                MoveToNextIntent();
                            else {
                                pd.dismiss();
                                String errorMessage = "You need to enter atleast one valid demo number that is marked for exception rollout!";
                                DialogUtils.showErrorDialog(GenerateOtpActivity.this, errorMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Restarting at MainActivity means a new NewSession
                                        // request and a new session key before another attempt.
                                        Intent intent = new Intent(GenerateOtpActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        GenerateOtpActivity.this.finish();
                                    }
                                });
                            }
                        }
                    });
                }
                else{
                    // A failed response leaves the user on this screen with a generic message. As
                    // after a network failure, the index goes back to the last operator, so
                    // validating or skipping it again repeats this check.
                    GenerateOtpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            currentOperatorIndex--;
                            String errorMessage = "Error in sending/receiving data!";
                            DialogUtils.showErrorDialog(GenerateOtpActivity.this,errorMessage);
                        }
                    });
                }

            }
        };

        thr.start();
    }
    //endregion
}
