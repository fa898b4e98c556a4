/*
 * Shows either a status note or the company contact details, chosen by the TYPE and NTYPE extras,
 * and lets a Contact Us user move the device to another company. onCreate reads the extras, sets
 * the title and cPType, then switches on TYPE: -1 goes to home, 0 shows an approval note from
 * APP_SYSTEM or, with NTYPE "C", the contact view, 1 a fixed line, 2 an expiry note plus contact,
 * and 120 contact only. UpdateContact fills the contact views from compmast for allproc.pCompcode,
 * and OpenBrowser opens the address it stores as a tag. cPType decides whether the menu offers
 * ChangeIndustry, whose dialog updates app_sal_part and restarts at home.
 */
package prime.gorder;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class message extends AppCompatActivity {

    /**
     * Set in onCreate to "C" or "", before the options menu is created; onCreateOptionsMenu reads
     * it to show or hide the change-industry item.
     */
    public String cPType;
    /**
     * Filled by UpdateContact from the girno column, aliased callno.
     */
    public String callNo;
    public Snackbar snackbar;
    /**
     * Any BACKSTACK extra, whatever its value, makes Up open home and finish instead of going
     * back.
     */
    public boolean isBackStackPresent = true;
    private static final int MY_PERMISSIONS_CALL = 1;
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String msg = "";
        String nType = "";
        Bundle bundle = getIntent().getExtras();
        // A missing TYPE key reads as 0.
        byte bTestMsg = bundle.getByte("TYPE");
        if(getIntent().hasExtra("NTYPE")) {
            nType = bundle.getString("NTYPE");
        }
        if(getIntent().hasExtra("BACKSTACK")) {

            isBackStackPresent = false;
        }

        // Defaults: note text shown, contact block hidden; the cases below change them.
        findViewById(R.id.txtView).setVisibility(View.VISIBLE);
        findViewById(R.id.contact).setVisibility(View.GONE);
        if(!nType.equals("C")) {
            setTitle("Note");
            cPType = "";
        }else {
            setTitle("Contact Us");
            cPType = nType;
        }
        // checkDb's result is not used; when a query below throws, its catch supplies a fixed
        // fallback text.
        if(new allproc().checkInternet(getBaseContext())){
            new allproc().checkDb();
        }
        // A TYPE value not listed, such as 10, leaves msg empty and the note blank.
        switch(bTestMsg) {
            case -1:
                Intent i = new Intent(getApplicationContext(), home.class);
                // CLEAR_TOP with finish leaves this screen off the stack on the way to home.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                finish();
                break;
            case 0:
                if(!nType.equals("C")) {
                    try {
                        Statement cSt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        String sql = "select * from APP_SYSTEM";
                        ResultSet mSet = cSt.executeQuery(sql);
                        if (mSet.next()) {
                            // Stored texts mark line breaks with the literal "//n"; "A//nB"
                            // becomes two lines, A and B.
                            msg = mSet.getString("reg_appr").replace("//n", "\n");
                        }
                        cSt.close();
                        mSet.close();
                    } catch (Throwable e) {
                        msg = "Your subscription is still under\nthe process of approval.\n\nPlease check back later...";
                    }
                }else{
                    // TYPE 0 with NTYPE "C" swaps the note for the contact block.
                    findViewById(R.id.txtView).setVisibility(View.GONE);
                    findViewById(R.id.contact).setVisibility(View.VISIBLE);
                    UpdateContact();
                }
                break;
            case 1:
                msg = "You are active";
                break;
            case 2:
                // TYPE 2 shows the contact block and the expiry note together.
                findViewById(R.id.contact).setVisibility(View.VISIBLE);
                UpdateContact();

                try {
                    Statement cSt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    String sql = "select * from APP_SYSTEM";
                    ResultSet mSet = cSt.executeQuery(sql);
                    if (mSet.next()) {
                        msg = mSet.getString("expiredmsg").replace("//n", "\n");
                    }
                    cSt.close();
                    mSet.close();
                } catch (Throwable e) {
                    msg = "Your Subscription has expired. \nPlease contact : ";
                }
                break;

            case 120:
                // TYPE 120 leaves msg empty, so only the contact block carries text.
                findViewById(R.id.contact).setVisibility(View.VISIBLE);
                UpdateContact();
                break;

        }
        ((TextView) findViewById(R.id.txtView)).setText(msg);
        FloatingActionButton b = (FloatingActionButton)findViewById(R.id.homebutton);
        // Clears allproc.pData and returns to home with CLEAR_TOP, without finishing this activity
        // itself.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), home.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                allproc.pData = null;
                startActivity(i);
            }
        });
    }

    /**
     * Retry always reruns UpdateContact, including when the message came from ChangeIndustry.
     */
    public void showMessage(String msg) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // Snackbar
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateContact();
            }
        });

        snackbar.show();
    }

    /**
     * Queries only when both checks pass; otherwise, or when no company row matches, every field
     * is set to an empty string. The columns come through isnull, so a matched row yields empty
     * strings, never nulls: add1..add3 run together without separators, then a blank line, then
     * both phone numbers on separate lines, and an email line only when email is not empty.
     */
    private void UpdateContact()
    {
        String msg = "";
        String webAdd = "";
        String webTag = "";
        try {
            if (new allproc().checkInternet(getBaseContext()) && new allproc().checkDb()) {

                String sql = "select compname," +
                        "isnull(add1,'') as add1," +
                        "isnull(add2,'') as add2," +
                        "isnull(add3,'') as add3," +
                        "isnull(girno,'') as callno, " +
                        " isnull(telno1,'') as telno1," +
                        "isnull(telno2,'') as telno2," +
                        "isnull(email,'') as email," +
                        "isnull(web,'') as web " +
                        " from compmast where compcode=?";
                PreparedStatement cSt = allproc.cDb.prepareStatement(sql);
                cSt.setString(1, allproc.pCompcode);
                ResultSet rs = cSt.executeQuery();
                if (rs.next()) {
                    msg = rs.getString("add1") + rs.getString("add2") + rs.getString("add3");
                    msg = msg + "\n\n" +
                            rs.getString("telno1") + "\n" + rs.getString("telno2");
                    if (rs.getString("email").length() != 0) {
                        msg = msg + "\nEmail : " + rs.getString("email");
                    }
                    webAdd = rs.getString("web");
                    // The web address is kept both as the shown text and as the tag, and
                    // OpenBrowser reads the tag.
                    webTag = rs.getString("web");
                    callNo = rs.getString("callno");
                }
                rs.close();
                cSt.close();
            }
        } catch (Throwable e) {
            showMessage(getResources().getString(R.string.internalError));
        }
        ((TextView) findViewById(R.id.txtContact)).setText(msg);
        ((TextView) findViewById(R.id.txtWeb)).setText(webAdd);
        findViewById(R.id.txtWeb).setTag(webTag);
        ((TextView) findViewById(R.id.txtWeb)).setPaintFlags(((TextView) findViewById(R.id.txtWeb)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void OpenBrowser(View arg){
        String url = "http://" + arg.getTag();

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        MenuItem changeInd = menu.findItem(R.id.chnInd);

        // Only the Contact Us screen shows the change-industry item.
        if(cPType.equals("C")){
            changeInd.setVisible(true);
        }else{
            changeInd.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Up goes back only when the screen was opened without a BACKSTACK extra.
                if(isBackStackPresent) {
                    onBackPressed();
                }else {
                    Intent i = new Intent(getApplicationContext(), home.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                return true;
            case R.id.chnInd :
                ChangeIndustry();
                break;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a borderless dialog with a spinner of companies; if the checks fail or the query
     * throws, the spinner is left without an adapter but the dialog is still shown.
     */
    public void ChangeIndustry(){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.chngind);
        List<String> tDescription = new ArrayList<String>();
        List<String> tIndustry = new ArrayList<String>();
        final Spinner spnIndu = (Spinner) dialog.findViewById(R.id.spnInd);

        if(!new allproc().checkInternet(dialog.getContext())){
            showMessage(getResources().getString(R.string.internetError));
        } else if(!new allproc().checkDb()){
            showMessage(getResources().getString(R.string.connectError));
        } else {

            try {

                // Lists compmast rows whose othno is not 'NA' and whose partner equals the fixed
                // partner value, with nulls treated as empty.
                String sql = "select * from compmast where isnull(othno,'')<>'NA' and isnull(partner,'')='GORDER'";
                Statement mStmt = allproc.cDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                ResultSet mSet = mStmt.executeQuery(sql);
                int i = 1;

                // Position 0 is a placeholder with code "-1", and both lists grow by the same
                // index, so a spinner position always maps to the same place in tIndustry: with
                // two companies, positions 1 and 2 give their codes.
                tDescription.add(0, "--Select Industry--");
                tIndustry.add(0, "-1");
                while(mSet.next()) {
                    tDescription.add(i,mSet.getString("compname"));
                    tIndustry.add(i,mSet.getString("compcode"));
                    i ++;
                }
                mSet.close();mStmt.close();

                ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, tDescription);

                mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                //make the adapter and bind data
                spnIndu.setAdapter( mArrayAdapter );
                // A size of 2 means exactly one company, which is preselected.
                if(tDescription.size() == 2){
                    spnIndu.setSelection(1);
                }
            }catch(Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
        }

        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No industries were loaded: the snackbar already tells why.
                if(spnIndu.getSelectedItemPosition() == Spinner.INVALID_POSITION){
                    return;
                }
                if(spnIndu.getSelectedItemPosition() == 0){
                    ((TextView) spnIndu.getChildAt(0)).setError("Please Select Industry");
                    return;
                }
                final String cIndu = tIndustry.get(spnIndu.getSelectedItemPosition());
                if(!new allproc().checkInternet(dialog.getContext())){
                    showMessage(getResources().getString(R.string.internetError));
                    return;
                }
                // The snackbar is cleared before the database check, so a failure from here on is
                // shown as a Toast rather than a snackbar.
                if(snackbar != null){
                    snackbar.dismiss();
                }
                if(!new allproc().checkDb()){
                    Toast.makeText(message.this, getResources().getString(R.string.connectError), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {

                    // Moves this device's app_sal_part row to the chosen company, then stores the
                    // same code in allproc.pCompcode before restarting at home.
                    String sql = "update app_sal_part set compcode=? where imeino=?";
                    PreparedStatement mStmt1 = allproc.cDb.prepareStatement(sql);
                    mStmt1.setString(1, cIndu);
                    mStmt1.setString(2, allproc.pImeino);
                    mStmt1.executeUpdate();
                    mStmt1.close();
                    allproc.pCompcode = cIndu;

                    dialog.dismiss();
                    Intent i = new Intent(getApplicationContext(),home.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } catch (Throwable e) {
                    Toast.makeText(message.this, getResources().getString(R.string.internalError), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Cancel and the close view both only dismiss the dialog, leaving the company unchanged.
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
