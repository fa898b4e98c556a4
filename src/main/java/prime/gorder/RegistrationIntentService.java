/*
 * Keeps this device's GCM registration token current on the IntentService worker thread. It reads
 * the sender id for allproc.pCompcode from compmast, then compares the in-memory allproc.pToken
 * with the token saved under the regid preference, fetching a fresh one from InstanceID when
 * either is empty or they differ. A fresh token goes to preferences and pToken, and updateToken
 * writes it to app_sal_part only when that table already has a row for this device and company.
 */
package prime.gorder;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;


public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String GCM_TOKEN = "gcmToken";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String scope = "GCM";
        String token = "";

        if ((new allproc().checkInternet(this)) && (new allproc().checkDb())) {
            try {
                String sql = "select * from compmast where compcode=?";
                PreparedStatement mStmt = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                mStmt.setString(1, allproc.pCompcode);
                ResultSet rs = mStmt.executeQuery();
                if (rs.next()) {
                    allproc.pSenderId = rs.getString("projectkey");
                }
                rs.close();
                token =sharedPreferences.getString("regid", "");
                // Example: a saved regid with an empty pToken, as in a new process, forces a
                // refresh; equal non-empty values skip it.
                if (allproc.pToken.length() == 0 || !allproc.pToken.equals(token) || token.length()==0)
                {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    // A blocking network call, which is acceptable here because onHandleIntent
                    // runs off the main thread.
                    token = instanceID.getToken(allproc.pSenderId,
                            scope, null);

                    sharedPreferences.edit().putString("regid", token).apply();

                    Log.i(TAG, "GCM Registration Token received");

                    allproc.pToken = token;

                    PreparedStatement mPartStmt = allproc.cDb.prepareStatement("select imeino from app_sal_part where imeino=? and compcode=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    mPartStmt.setString(1, allproc.pImeino);
                    mPartStmt.setString(2, allproc.pCompcode);
                    ResultSet mRs = mPartStmt.executeQuery();
                    if (mRs.next()) {
                        updateToken();
                    }
                    mRs.close();
                    mPartStmt.close();
                }
                mStmt.close();
            } catch (Throwable e) {
                Log.d(TAG, "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
            }
        }

        // Runs in every case: GCM_TOKEN gets the fresh token, the saved regid when no refresh was
        // needed, or an empty string when the network or database check failed.
        sharedPreferences.edit().putString(GCM_TOKEN, token).apply();
    }

    /**
     * Writes pToken into the device's app_sal_part row and stamps modifiedtime with the server's
     * getdate().
     */
    private void updateToken() {
        if ((new allproc().checkInternet(this)) && (new allproc().checkDb())) {
            try {
                String sql = "update app_sal_part set regid=?,modifiedtime=getdate() where imeino=? and compcode=?";
                PreparedStatement preparedStatement = allproc.cDb.prepareStatement(sql);
                preparedStatement.setString(1, allproc.pToken);
                preparedStatement.setString(2, allproc.pImeino);
                preparedStatement.setString(3, allproc.pCompcode);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
                // The next run of the service sends the token again.
                allproc.pToken = "";
            }
        }
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
    }

}
