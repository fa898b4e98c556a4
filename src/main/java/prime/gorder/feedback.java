/*
 * Collects a comment, with an optional name and mobile number, and inserts it as one row in a
 * feedback table. The insert goes through the shared connection on allproc, carries its company
 * and device values and is dated by the database server. btnUpdate validates the comment, checks
 * the network and the database, and runs the insert on the calling thread. On success it closes
 * the activity after a thank-you toast; any failure shows an indefinite snackbar. The options menu
 * opens the contact message screen or goes back to home.
 */
package prime.gorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.Types;

public class feedback extends AppCompatActivity {

    public Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

    }

    /**
     * Unlike the list screens, this bar has no Retry action; the user sends again with the button.
     */
    public void showMessage(String strErrorMsg) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), strErrorMsg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    /**
     * The button is disabled while a call runs and enabled again at its end, so a refused or failed
     * send can be tried again.
     */
    public void btnUpdate(View v) {
        v.setEnabled(false);
        EditText txtMob = (EditText) findViewById(R.id.txtMob);
        EditText txtName = (EditText) findViewById(R.id.txtName);
        EditText txtComment = (EditText) findViewById(R.id.txtComment);
        boolean blnError = false;
        // Only the comment is required; an empty one marks the field with an error and skips the
        // send.
        if (txtComment.getText().length() == 0) {
            txtComment.setError("Comments Required");
            blnError = true;
        }

        if (!blnError) {
            /* Check Internet Connection */
            if (new allproc().checkInternet(this)) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            /* Check Sql Connection*/
                if (!new allproc().checkDb()) {
                    showMessage(getResources().getString(R.string.connectError));
                } else {
                    try {
                        String strName;
                        String strMob;

                        // Empty name and mobile fields become null, so they are stored as SQL NULL
                        // rather than as empty strings.
                        if (txtName.getText().length() != 0) {
                            strName = txtName.getText().toString();
                        } else {
                            strName = null;
                        }

                        if (txtMob.getText().length() != 0) {
                            strMob = txtMob.getText().toString();
                        } else {
                            strMob = null;
                        }
                        // The feedback date comes from the database server's getdate(), not from
                        // the device clock.
                        String cqry = "insert into app_feedback(compcode,imeino,feedbackdate,name,mobno,comments) " +
                                "values(?,?,getdate()," +
                                "?,?,?)";
                        // The insert runs on the calling thread through the shared connection on
                        // allproc, with the company and device values taken from its statics.
                        PreparedStatement cappStatement = allproc.cDb.prepareStatement(cqry);
                        cappStatement.setString(1, allproc.pCompcode);
                        cappStatement.setString(2, allproc.pImeino);
                        if (strName != null) {
                            cappStatement.setString(3, strName);
                        } else {
                            cappStatement.setNull(3, Types.VARCHAR);
                        }
                        if (strMob != null) {
                            cappStatement.setString(4, strMob);
                        } else {
                            cappStatement.setNull(4, Types.VARCHAR);
                        }
                        cappStatement.setString(5, txtComment.getText().toString());
                        cappStatement.executeUpdate();
                        cappStatement.close();
                        // Hides the keyboard using the window token of the name field before the
                        // activity closes.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                        Toast.makeText(this, "Thank you for your valuable feedback.!!!", Toast.LENGTH_SHORT).show();
                        // The activity closes only after the insert has succeeded; on a failure
                        // the user stays on this screen and sees the error bar.
                        feedback.this.finish();
                    } catch (Throwable t) {
                        showMessage(getResources().getString(R.string.internalError));
                    }
                }
            } else {
                showMessage(getResources().getString(R.string.internetError));
            }
        }
        v.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.contact) {
            Intent contactIntent = new Intent(feedback.this, message.class);
            // TYPE 0 with NTYPE "C" are the same extras that the home screen's contact item sends
            // to the message screen.
            contactIntent.putExtra("TYPE",0);
            contactIntent.putExtra("NTYPE","C");
            startActivity(contactIntent);
        }
        if (id == R.id.home) {
            // pData is cleared before going home; CLEAR_TOP brings an existing home forward and
            // closes the activities above it, including this one.
            allproc.pData=null;
            Intent intent = new Intent(getApplicationContext(), home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
