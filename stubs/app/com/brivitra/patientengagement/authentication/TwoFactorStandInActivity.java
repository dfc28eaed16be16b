// Stand-in for the two-factor sign-in component (a sign-in service, not rebuilt here): it lets the sign-in flow run.
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Stand-in two-factor screen: reports the two-factor step as complete ("twoFactorFinished",
 * "twoFactorWorkflowComplete") and closes.
 */
public class TwoFactorStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent done = new Intent("twoFactorFinished").putExtra("twoFactorWorkflowComplete", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        setResult(RESULT_OK, done);
        finish();
    }
}
