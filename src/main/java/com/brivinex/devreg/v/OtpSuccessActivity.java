package com.brivinex.devreg.v;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brivinex.utils.Global;

/**
 * Lists each operator with its proved demo number or "Skipped", then goes on to the scanner.
 */
public class OtpSuccessActivity extends AppCompatActivity {

    private String sessionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_success_activity);

        // Extras from GenerateOtpActivity.MoveToNextIntent: parallel arrays of operators and numbers.
        Bundle bundle = getIntent().getExtras();
        sessionKey = bundle.getString("SESSION_KEY");
        int[] operators = bundle.getIntArray("OPERATORS");
        String[] demoNumbers = bundle.getStringArray("DEMO_NUMBERS");

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < operators.length; i++)
            text.append(Global.getOperatorName(operators[i])).append(": ").append(demoNumbers[i]).append('\n');
        ((TextView) findViewById(R.id.tvDemoNumbers)).setText(text.toString().trim());
    }

    /**
     * Click handler. Opens DetectDeviceActivity with the session and the scanners' unlock keys.
     */
    public void doDetectDevice(View v) {
        Intent intent = new Intent(OtpSuccessActivity.this, DetectDeviceActivity.class);
        intent.putExtra("SESSION_KEY", sessionKey);
        intent.putExtra("MFS100_KEY", Global.mfs100Key);
        intent.putExtra("FM220_KEY", Global.fm220Key);
        startActivity(intent);
    }
}
