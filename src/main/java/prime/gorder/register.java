/*
 * Shows either a registration form or a wait-for-approval message, depending on the byte extra
 * "register" (-1 selects the form). In form mode, onCreate fills an industry spinner from
 * compmast, keeping the matching company codes in tIndustry at the same positions. btnRegister
 * checks the form, inserts an app_sal_part row for the chosen company code and then shows the
 * APP_SYSTEM registration text and posts a local notification. The skip menu item calls insertData
 * instead, which inserts a Guest row. The code reads and writes static state on allproc (the cDb
 * connection, pImeino, pToken, pCompcode, pPar_name), and cRegister decides menu visibility and
 * whether a back press asks for confirmation.
 */
package prime.gorder;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class register extends AppCompatActivity  {
    /**
     * -1 while the form is shown; btnRegister sets 0 after a successful insert and puts -1 back on
     * any failure. onCreateOptionsMenu and onBackPressed both read it, so it must hold the current
     * state before they run.
     */
    public byte cRegister=0;
    public Snackbar snackbar;
    private static final int MY_PERMISSIONS_SENDSMS =1;
    MenuItem skipMenu;
    /**
     * Company codes for the spinner entries, at the same positions as the labels; entry 0 is "-1"
     * for the "--Select Industry--" prompt, so a spinner position can be used directly as an index
     * here.
     */
    List<String> tIndustry;
    /**
     * Set by insertData and btnRegister after a successful insert to a text describing the new
     * registration.
     */
    String cMessage;
    /**
     * Starts from the "smsno" extra and is replaced by the typed mobile number once the form
     * passes its checks.
     */
    public String cMobileNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        // The intent must carry extras, since b is used without a null check; Bundle.getByte gives
        // 0 when "register" is absent, which selects the approval message rather than the form.
        cRegister=b.getByte("register");
        cMobileNo=b.getString("smsno");
        LinearLayout ll=(LinearLayout)findViewById(R.id.panel1);
        final TextView txtView = (TextView) findViewById(R.id.txtView);
        txtView.setText("");
        // The device id is read only when none is stored or the stored one starts with "0";
        // TelephonyManager.getDeviceId needs the phone state permission at run time.
        if(allproc.pImeino.length()==0 || allproc.pImeino.startsWith("0")) {
            TelephonyManager telephonyManager=  (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            allproc.pImeino = telephonyManager.getDeviceId();
        }
        if(cRegister==-1) {
            ll.setVisibility(View.VISIBLE);
            txtView.setVisibility(View.GONE);
            final EditText txtMob=(EditText)findViewById(R.id.txtMob);
            final EditText txtName=(EditText)findViewById(R.id.txtName);
            final EditText txtComp=(EditText)findViewById(R.id.txtComp);
            allproc ob=new allproc();
            Spinner spinner = (Spinner) findViewById(R.id.spnInd);
            spinner.requestFocus();
            spinner.setSelected(true);
            if(!ob.checkInternet(this)){
                showMessage(getResources().getString(R.string.internetError));
            }
            else{
                // Allows the JDBC calls below to run on the main thread, where Android would
                // otherwise raise NetworkOnMainThreadException; the policy stays set for this
                // thread, and btnRegister and insertData also query on it later.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                if(!new allproc().checkDb())
                {
                    showMessage(getResources().getString(R.string.connectError));
                }
                else{
                    try {
                        List<String> lIndustry = new ArrayList<String>();
                        tIndustry =new ArrayList<String>();
                        // isnull maps NULL to an empty string, so a company with a NULL othno is
                        // listed, while a NULL partner is not.
                        String str = "select * from compmast where isnull(othno,'')<>'NA' and isnull(partner,'')='GORDER'";
                        Statement stmt = allproc.cDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        ResultSet rs = stmt.executeQuery(str);
                        // The prompt takes position 0 and each row is added from position 1,
                        // keeping lIndustry and tIndustry in step.
                        lIndustry.add(0,"--Select Industry--");
                        tIndustry.add(0,"-1");
                        int i=1;
                        while (rs.next()) {
                            lIndustry.add(i,rs.getString("compname"));
                            tIndustry.add(i,rs.getString("compcode"));
                            i++;
                        }
                        rs.close();stmt.close();

                        ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this,
                                android.R.layout.simple_spinner_item, lIndustry);
                        adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adp1);
                        // A size of 2 means the query returned exactly one company, which is then
                        // preselected so the user need not choose it.
                        if(lIndustry.size()==2){
                            spinner.setSelection(1);
                        }
                    }catch (Throwable e) {
                        showMessage(getResources().getString(R.string.internalError));
                    }
                }
            }
            // The error is cleared on every focus change and set again only when focus leaves a
            // blank field.
            txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    txtName.setError(null);
                    if(!hasFocus){
                        if(txtName.getText().toString().trim().equalsIgnoreCase("")){
                            txtName.setError("Enter Name.");
                        }
                    }
                }
            });

            txtComp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    txtComp.setError(null);
                    if(!hasFocus){
                        if(txtComp.getText().toString().trim().equalsIgnoreCase("")){
                            txtComp.setError("Enter Company Name.");
                        }
                    }
                }
            });

            // Unlike the name and company fields, this listener never clears an old error; a new
            // error only appears when focus leaves the field.
            txtMob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        if(txtMob.getText().toString().trim().equalsIgnoreCase("")){
                            txtMob.setError("Enter Mobile No.");
                        }
                        else if(txtMob.getText().length()!=10){
                            txtMob.setError("Mobile No should be of 10 digits");
                        }
                        // This check is not part of the else-if chain, so for "0123" the 10-digit
                        // error is set first and then replaced by this one.
                        if(txtMob.getText().toString().trim().startsWith("0")){
                            txtMob.setError("Mobile No should not start with 0");
                        }
                    }
                }
            });
        }
        else{
            // Approval-pending view: the form is hidden and the text comes from APP_SYSTEM.
            ll.setVisibility(View.GONE);
            txtView.setVisibility(View.VISIBLE);
            TextView msg = (TextView) findViewById(R.id.msg);
            msg.setVisibility(View.VISIBLE);
            allproc ob = new allproc();
            String msg1="";
            // The database check runs only when online, but the query below runs either way; any
            // failure, such as no connection, falls back to the fixed text in the catch.
            if(ob.checkInternet(getBaseContext())){
                ob.checkDb();
            }
            try {
                Statement stmt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery("select * from APP_SYSTEM");
                if (rs.next()) {
                    // Line breaks are stored as the literal "//n" and turned into real newlines
                    // here; a NULL reg_appr throws and the fixed text is used instead.
                    msg1 = rs.getString("reg_appr").replace("//n", "\n");
                }
                stmt.close();
                rs.close();
            }catch(Throwable e){
                msg1="Your subscription is still under\nthe process of approval.\n\nPlease check back later...";
            }
            txtView.setText(msg1);
        }
    }

    /**
     * Dismisses a visible snackbar before making a new indefinite one, so this activity shows at
     * most one at a time; the new one is also passed to allproc.setSnackbar.
     */
    public void showMessage(String msg) {
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
        }
        snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        // Kept in a field because btnRegister hides it after success, which needs the menu to have
        // been created by then.
        skipMenu = menu.findItem(R.id.skip);
        if(cRegister!=-1){
            skipMenu.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Skip still requires an industry, since the Guest row needs a company code; only after
        // that does it register as a Guest through insertData.
        if(id==R.id.skip){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            EditText txt=(EditText)findViewById(R.id.txtName);
            imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
            Spinner spinner = (Spinner) findViewById(R.id.spnInd);
            if ((spinner.getSelectedItemPosition() == 0)) {
                // The spinner's child 0 is the view that shows the current selection, so the error
                // icon appears on the chosen entry.
                TextView errorText = (TextView) spinner.getChildAt(0);
                errorText.setError("Industry Required");
            } else {
                insertData();
            }
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Inserts one Guest row for the selected company with the device id and pToken, then sets
     * allproc.pCompcode and cMessage; it leaves cRegister and the visible layout unchanged.
     */
    public void insertData(){
        Spinner spinner = (Spinner) findViewById(R.id.spnInd);
        // Set before the connectivity and database checks, so it stays "Guest" even when the
        // insert does not happen.
        allproc.pPar_name="Guest";
        if (new allproc().checkInternet(this)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            if (!new allproc().checkDb())
                showMessage(getResources().getString(R.string.connectError));
            else {
                try {
                    // The spinner position indexes tIndustry directly, for example position 2
                    // gives the second company code read in onCreate.
                    String pItem = tIndustry.get(spinner.getSelectedItemPosition());
                    String myquery = "insert into app_sal_part(compcode,imeino,username,active,regid,createdtime,par_name) values(?,?,'Guest',1,?,getdate(),'Guest')";
                    PreparedStatement stmt1 = allproc.cDb.prepareStatement(myquery);
                    stmt1.setString(1, pItem);
                    stmt1.setString(2, allproc.pImeino);
                    stmt1.setString(3, String.valueOf(allproc.pToken));
                    stmt1.executeUpdate();
                    stmt1.close();
                    allproc.pCompcode=pItem;
                    cMessage="Guest having the IMEINO No " + allproc.pImeino + " has registered to Prime App.";
                }catch (Throwable e) {
                    showMessage(getResources().getString(R.string.internalError));
                }
            }
        }
        else{
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    /**
     * Runs when the register button is pressed: checks all fields, inserts the registration, then
     * switches the view to the result. flag records any check or database failure and decides
     * whether the form stays on screen.
     */
    public void btnRegister(View v){
        byte canRegister=cRegister;
        // The button stays disabled while the request runs, so repeated taps cannot insert twice;
        // every failure path enables it again.
        v.setEnabled(false);
        boolean flag=false;
        final EditText txtMob=(EditText)findViewById(R.id.txtMob);
        final EditText txtComp=(EditText)findViewById(R.id.txtComp);
        final EditText txtEmail=(EditText)findViewById(R.id.txtEmail);
        final EditText txtName=(EditText)findViewById(R.id.txtName);
        Spinner spinner = (Spinner) findViewById(R.id.spnInd);
        // Each check sets flag but none returns early, so every invalid field is marked in one
        // pass.
        if ((spinner.getSelectedItemPosition() == 0)) {
            TextView errorText = (TextView) spinner.getChildAt(0);
            errorText.setError("Industry Required");
            flag=true;
        }
        if(txtName.getText().toString().trim().equalsIgnoreCase("")){
            txtName.setError("Name Required");
            flag=true;
        }
        if(txtComp.getText().toString().trim().equalsIgnoreCase("")){
            txtComp.setError("Company Name Required");
            flag=true;
        }
        // Here the mobile checks form one chain, tried in order: empty, not 10 characters, leading
        // zero.
        if(txtMob.getText().length()==0) {
            txtMob.setError("Mobile No. Required");
            flag=true;
        }
        else if(txtMob.getText().length()!=10){
            txtMob.setError("Mobile No should be of 10 digits");
            flag=true;
        }
        else if(txtMob.getText().toString().trim().startsWith("0")){
            txtMob.setError("Mobile No should not start with 0");
            flag=true;
        }

        if(!flag){
            cMobileNo=txtMob.getText().toString();
            allproc.pPar_name=txtName.getText().toString();
            if (new allproc().checkInternet(this)) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                if (!new allproc().checkDb()){
                    showMessage(getResources().getString(R.string.connectError));
                    flag=true;
                }
                else {
                    String userName="";
                    try {
                        // Earlier registrations with the same mobile and company are collected
                        // only to be named in cMessage; they do not stop the insert.
                        PreparedStatement stmt = allproc.cDb.prepareStatement("select * from app_sal_part where mobno=? and compcode=?");
                        stmt.setString(1, txtMob.getText().toString());
                        stmt.setString(2, tIndustry.get(spinner.getSelectedItemPosition()));
                        ResultSet rs = stmt.executeQuery();
                        // Usernames are joined with commas: rows "A" and "B" give "A,B".
                        while (rs.next()){
                            if(userName.length()!=0){
                                userName += ",";
                            }
                            userName += rs.getString("username");
                        }
                        rs.close();
                        stmt.close();
                        String pItem = tIndustry.get(spinner.getSelectedItemPosition());
                        String myquery = "";
                        // Email is optional, so the email column and its placeholder are added
                        // only when the field is not empty, giving 7 placeholders with email or 6
                        // without.
                        boolean hasEmail = txtEmail.getText().length()!=0;
                        if(hasEmail) {
                            myquery = "insert into app_sal_part(compcode,imeino,username,mobno,active,regid,createdtime,email,par_name) values(?,?,?,?,1,?,getdate(),?,?)";
                        }
                        else{
                            myquery = "insert into app_sal_part(compcode,imeino,username,mobno,active,regid,createdtime,par_name) values(?,?,?,?,1,?,getdate(),?)";
                        }
                        PreparedStatement stmt1 = allproc.cDb.prepareStatement(myquery);
                        // user-entered values are bound as parameters
                        int p = 1;
                        stmt1.setString(p++, pItem);
                        stmt1.setString(p++, allproc.pImeino);
                        stmt1.setString(p++, txtName.getText().toString());
                        stmt1.setString(p++, txtMob.getText().toString());
                        stmt1.setString(p++, String.valueOf(allproc.pToken));
                        if(hasEmail) {
                            stmt1.setString(p++, txtEmail.getText().toString());
                        }
                        // The last placeholder is the par_name column, which receives the
                        // company-name field, not the person's name.
                        stmt1.setString(p, txtComp.getText().toString());
                        stmt1.executeUpdate();
                        stmt1.close();
                        allproc.pCompcode=pItem;
                        // For example, name N, mobile 9000000000, company C and no email give "N
                        // (9000000000,Company Name:C,Email:)".
                        String partyName=txtName.getText()+" ("+txtMob.getText()+",Company Name:"+txtComp.getText()+",Email:"+txtEmail.getText()+")";
                        cMessage=partyName+" having the IMEINO No " + allproc.pImeino + " has registered to Prime App.";
                        if(userName.length()!=0)
                            cMessage+="\n\nThis number already exists in the name of "+userName;
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    }catch (Throwable e) {
                        showMessage(getResources().getString(R.string.internalError));
                        flag=true;
                    }
                }
            } else{
                showMessage(getResources().getString(R.string.internetError));
                flag=true;
            }
            // Both are reset before flag is checked; after a failure cRegister goes back to -1, so
            // the form stays active and a back press asks for confirmation again.
            cRegister=0;
            canRegister=0;
            if(flag){
                // A failed registration leaves the form to be sent again.
                v.setEnabled(true);
                cRegister=-1;
            }
        }
        else{
            v.setEnabled(true);
            cRegister=-1;
        }
        LinearLayout ll=(LinearLayout)findViewById(R.id.panel1);
        final TextView txtView = (TextView) findViewById(R.id.txtView);
        // On failure the form stays visible; INVISIBLE keeps txtView's layout space, unlike GONE.
        if(flag){
            ll.setVisibility(View.VISIBLE);
            txtView.setVisibility(View.INVISIBLE);
            TextView msg = (TextView) findViewById(R.id.msg);
            msg.setVisibility(View.VISIBLE);
        }
        else{
            if(cRegister==-1){
                ll.setVisibility(View.VISIBLE);
                txtView.setVisibility(View.INVISIBLE);
                TextView msg = (TextView) findViewById(R.id.msg);
                msg.setVisibility(View.VISIBLE);
            }
            else{
                // Success: the skip item and the form are hidden and the registration text is
                // shown in their place.
                skipMenu.setVisible(false);
                ll.setVisibility(View.GONE);
                txtView.setVisibility(View.VISIBLE);
                String msg1 = "";
                if (canRegister==0) {
                    try {
                        Statement stmt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ResultSet rs = stmt.executeQuery("select * from APP_SYSTEM");
                        if (rs.next()) {
                            // The stored message uses "//n" for line breaks, and the hindimsg text
                            // follows after a blank line; a NULL regmsg throws and the built-in
                            // texts in the catch are used instead.
                            msg1 = rs.getString("regmsg").replace("//n", "\n");
                            msg1+="\n\n"+rs.getString("hindimsg");
                        }
                        stmt.close();
                        rs.close();
                    } catch (Throwable e) {
                        msg1 = "Thank you for registering with our demo app. \nVery shortly you will receive a notification from us. You may then reopen this app to use.";
                        msg1+="\n\n"+"धन्यवाद! आप के डिटेल्स हमतक पहुंच चुके हैं. अब आप कृपया हमारे अप्रूवल के नोटिफिकेशन का इन्तेजार करें।";
                    }
                    txtView.setText(msg1);
                    // This default is kept when APP_SYSTEM has no row or the query fails, since
                    // that catch is empty.
                    msg1 = "Congrats!! You have been approved. You can start using App.";
                    try {
                        Statement stmt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ResultSet rs = stmt.executeQuery("select * from APP_SYSTEM");
                        if (rs.next()) {
                            msg1 = rs.getString("APPR_MSG");
                        }
                        stmt.close();
                        rs.close();
                    } catch (Throwable e) {

                    }
                    // Tapping the notification opens main with ntype "A"; CLEAR_TOP with
                    // SINGLE_TOP reuses a main instance already on top of the task instead of
                    // stacking a new one.
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Intent intent = new Intent(this, main.class);
                    Bundle b = new Bundle();
                    b.putString("ntype", "A");
                    intent.putExtras(b);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent with
                    // request code 0.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationCompat.Builder gcmNotificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg1))
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(msg1)
                            .setContentIntent(pendingIntent);


                    // Posting with id 1 replaces any earlier notification this app posted with the
                    // same id.
                    mNotifyMgr.notify(1, gcmNotificationBuilder.build());

                }
                else{
                    skipMenu.setVisible(false);
                    try {
                        Statement stmt = allproc.cDb.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ResultSet rs = stmt.executeQuery("select * from APP_SYSTEM");
                        if (rs.next()) {
                            msg1 = rs.getString("reg_appr").replace("//n", "\n");
                        }
                        stmt.close();
                        rs.close();
                    } catch (Throwable e) {
                        msg1 = "Your subscription is still under\nthe process of approval.\n\nPlease check back later...";
                    }
                    txtView.setText(msg1);
                    TextView msg = (TextView) findViewById(R.id.msg);
                    msg.setVisibility(View.VISIBLE);
                }
            }
        }
        // Asks the root layout to redraw after the visibility changes above.
        LinearLayout lyt=(LinearLayout)findViewById(R.id.main);
        lyt.invalidate();
    }

    /**
     * Asks for confirmation only while the form is active (cRegister -1); in any other state the
     * activity closes at once.
     */
    public void onBackPressed() {
        if(cRegister==-1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Cancelling only closes the dialog and keeps the activity open.
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            finish();
        }
    }

}
