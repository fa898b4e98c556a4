/*
 * Launcher screen. It makes sure allproc.pImeino holds a device id, then in LoadData checks the
 * connection and the database. It looks up the device's party in app_sal_part to fill pCompcode
 * and pPar_name, starts RegistrationIntentService, and routes by chkUser. After a successful route
 * it finishes itself. A failed check or query shows an indefinite snackbar whose Retry calls
 * LoadData again.
 */
package prime.gorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The launcher. It finds the device's party, starts RegistrationIntentService and routes the
 * device: active to home, unknown to register, any other state to message.
 */
public class main extends AppCompatActivity {

    public Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The device id is read only when the stored value is empty or starts with "0".
        if(allproc.pImeino.length()==0 || allproc.pImeino.startsWith("0")) {
            TelephonyManager telephonyManager=  (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            allproc.pImeino = telephonyManager.getDeviceId();
        }
        LoadData();
    }

    public void LoadData() {
        if (new allproc().checkInternet(this)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
                return;
            }
            try {
                PreparedStatement stmt = allproc.cDb.prepareStatement("select compcode,par_name from app_sal_part where imeino=?");
                stmt.setString(1, allproc.pImeino);
                ResultSet rs = stmt.executeQuery();
                // With no matching row, pCompcode and pPar_name keep their earlier values, and
                // routing still happens through chkUser.
                if (rs.next()) {
                    allproc.pCompcode = rs.getString("compcode");
                    allproc.pPar_name = rs.getString("par_name");
                }
                rs.close();
                stmt.close();
            } catch (Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
                // Returning here skips the service start and routing until Retry succeeds.
                return;
            }
            startService(new Intent(this, RegistrationIntentService.class));
            byte userStatus = new allproc().chkUser();
            Intent intent;
            // 1 goes to home, -1 to register with the status as an extra, and any other value to
            // message as TYPE.
            if (userStatus == 1) {
                intent = new Intent(this, home.class);
            } else if (userStatus == -1) {
                intent = new Intent(this, register.class);
                intent.putExtra("register", userStatus);
            } else {
                intent = new Intent(this, message.class);
                intent.putExtra("TYPE", userStatus);
            }
            startActivity(intent);
            // Finishing removes the launcher, so Back from the next screen does not return to it.
            finish();
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    public void showMessage(String msg) {
        // Only the newest message stays shown; Retry runs the whole LoadData again.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadData();
            }
        });
        snackbar.show();
    }
}
