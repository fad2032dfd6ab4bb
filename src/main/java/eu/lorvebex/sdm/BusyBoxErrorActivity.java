/*
 * Shows an error screen and marks both the shell as not ready and setup as not done in the app
 * settings, so both have to be redone on a later start; pressing back ends the whole process.
 */
package eu.lorvebex.sdm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import info.i07bd.i12e4d.R;

public class BusyBoxErrorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busybox_error);
        Button exitButton = (Button) findViewById(R.id.bt_exit);
        AppSettings.getInstance().setShellReady(false);
        AppSettings.getInstance().setSetupDone(false);
        exitButton.setOnClickListener(new BusyBoxExitListener(this));
    }

    @Override
    public void onBackPressed() {
        exitApp();
        super.onBackPressed();
    }

    final void exitApp() {
        // Finishing first and then killing its own process stops every component still running in
        // it, not only this activity.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
