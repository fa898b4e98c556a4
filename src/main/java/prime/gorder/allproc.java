/*
 * Application class whose static fields hold process-wide state shared by screens and services:
 * one JDBC connection in cDb, session values such as pCompcode, pImeino, pToken and pCategory,
 * saved list positions and the current product list. Its instance methods are called on throwaway
 * instances and act only on that static state or their arguments. checkDb opens, reopens or probes
 * the connection and must succeed before chkUser or other queries on cDb; the other methods check
 * the network, download a bitmap and style snackbars.
 */
package prime.gorder;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class allproc extends Application {

    /**
     * Null until the first successful setcDb; replaced by a new connection when found closed.
     */
    public static Connection cDb;
    /**
     * Message of the last failed connection attempt.
     */
    public static String pErr="";
    /**
     * pCls names the jTDS driver class loaded by setcDb; pDriver is the connection URL it then
     * passes to DriverManager.
     */
    public static String pCls="net.sourceforge.jtds.jdbc.Driver";
    public static String pDriver="jdbc:jtds:sqlserver://203.0.113.10;databaseName=YOUR_DB_NAME;user=YOUR_DB_USER;password=YOUR_DB_PASSWORD;";
    public static String pImgPath="";
    public static String pToken="";
    public static String pSenderId="";
    public static String pImeino="";
    public static String pCompcode="";
    public static String pNType="";
    public static String pImgLoc="";
    public static  boolean pFirst=true;
    public static String pCategory="";
    public static ArrayList<ListPrdData> pData;
    public static String pSubCatg="";
    public static int pSIndex =0;
    public static int pCIndex =0;
    public static int pPIndex =0;
    public static String pPar_name="";

    public void allproc(){

    }

    public String getDriver(){
        return pDriver;
    }

    public String getCls(){
        return pCls;
    }

    /**
     * Returns the active byte from this device's app_sal_part row for pCompcode; -1 when there is
     * no row or anything throws, including a null cDb, since the catch is empty.
     */
    public byte chkUser() {
        byte rValue = -1;
        try {
            final String sql = "select * from app_sal_part where imeino=? and compcode=?";
            PreparedStatement mStmt = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            mStmt.setString(1, pImeino);
            mStmt.setString(2, pCompcode);
            ResultSet rs = mStmt.executeQuery();
            if (rs.next()) {
                rValue=rs.getByte("active");
            }
            rs.close();
            mStmt.close();
        } catch (Throwable e) {
        }
        return rValue;
    }

    /**
     * True only for a non-null active network that reports connected; a missing
     * ConnectivityManager or no network gives false.
     */
    public boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (connectivityManager != null) {
            netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Opens a fresh connection into cDb. The permit-all thread policy lets network work run on the
     * calling thread and is installed only when cDb is null. On failure pErr gets the message, cDb
     * keeps its old value and false is returned.
     */
    public boolean setcDb() {
        try {
            if (cDb==null) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            Class.forName(pCls);
            cDb = DriverManager.getConnection(pDriver);
            return true;
        } catch (Exception ex2) {
            pErr = ex2.getMessage();
            ex2.printStackTrace();
            return false;
        }
    }

    public String getpErr(){
        return pErr;
    }

    /**
     * Null or closed connections are reopened through setcDb. An open one gets the permit-all
     * policy again and is probed with a query on the system table; if that throws, false is
     * returned and no reconnect is tried.
     */
    public boolean checkDb(){
        boolean bReturn=false;
        if (cDb==null) {
            return setcDb();
        }else{
            try {
                if (cDb.isClosed()){
                    return setcDb();
                }else {
                    Statement cStmt = cDb.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    final String sql = "select version from system";
                    ResultSet rs = cStmt.executeQuery(sql);
                    rs.close();
                    cStmt.close();
                    bReturn=true;
                }
            }catch(Throwable e){
                bReturn=false;
            }
        }
        return bReturn;
    }

    /**
     * get() blocks the calling thread until the download ends; the result is null when the request
     * or decoding fails.
     */
    public Bitmap getImage(String image){
        Bitmap bitmap = null;
        try {
            bitmap = new DownloadImageWithURLTask(bitmap).execute(image).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private class DownloadImageWithURLTask extends AsyncTask<String, Void, Bitmap> {

        public Bitmap cBitmap;

        public DownloadImageWithURLTask(Bitmap bitmap) {
            this.cBitmap = bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

        }

        /**
         * Decodes the body at full size (inSampleSize 1) only on HTTP 200; other statuses, a URL
         * that is not HTTP, or any exception give null.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap mybitmap = null;
            try {
                URLConnection conn = new URL(urls[0]).openConnection();
                try {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.setRequestMethod("GET");
                    httpConn.connect();
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        InputStream iStream = httpConn.getInputStream();
                        BitmapFactory.Options op=new BitmapFactory.Options();
                        op.inSampleSize=1;
                        op.inJustDecodeBounds = false;
                        mybitmap= BitmapFactory.decodeStream(iStream, null, op);
                        iStream.close();
                    }
                    httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mybitmap;
        }
    }

    /**
     * Styles a snackbar: white action text on a black background, the selector drawable behind the
     * action button, and 20sp white message text.
     */
    public void setSnackbar(Snackbar snkBar){
        snkBar.setActionTextColor(Color.WHITE);
        View sbView = snkBar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(sbView.getContext(), R.color.Black));
        Button bClose = (Button)sbView.findViewById(R.id.snackbar_action);
        // Set a custom background drawable
        bClose.setBackgroundResource(R.drawable.selector);

        TextView snackTxt= (TextView)sbView.findViewById(R.id.snackbar_text);
        snackTxt.setTextSize(20);
        snackTxt.setTextColor(Color.WHITE);

    }

}
