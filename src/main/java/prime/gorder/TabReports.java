/*
 * Shows booking and sampling entries as two tabs, and drives a popup dialog that adds a new entry
 * or opens an existing one against the shared SQL connection in allproc. The dialog's text fields
 * query the database on every edit to fill their suggestion lists. A picture is taken from the
 * camera or the gallery, shrunk, sent to an external crop activity and shown in imgDesign. After a
 * new row is inserted, the picture is uploaded by FTP under a name built from the new bill number.
 * The fields dialog, prdname, tPhotoPath and imgDesign are shared across these steps, so NewOrder
 * must run before performFilter, saveOrder, TakePic or any image result that touches them.
 */
package prime.gorder;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The activity, not the dialog, receives the camera, gallery, crop and permission callbacks, so it
 * owns the image state as well as the tab pager.
 */
public class TabReports extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Stays empty unless the launching intent carries an "option" extra; CustomAdapter passes it
     * to both tab fragments under the same key.
     */
    String tOption="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_reports);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Reports");
        if (getIntent().hasExtra("option")){
            tOption =getIntent().getStringExtra("option");
        }

        FloatingActionButton fHome=(FloatingActionButton)findViewById(R.id.homebutton);
        fHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the static pData before leaving. With FLAG_ACTIVITY_CLEAR_TOP, a home
                // instance already in the task is brought forward and the activities above it,
                // this one included, are finished.
                allproc.pData=null;
                Intent intent=new Intent(getApplicationContext(), home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Only a result of 1 builds the tabs; any other value is forwarded as the TYPE extra to
        // the message screen, and this activity then finishes.
        byte iUser= new allproc().chkUser();

        if(iUser==1) {
            viewPager.setAdapter(new CustomAdapter(getSupportFragmentManager(), getApplicationContext()));
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            // Each of the three callbacks moves the pager to the touched tab's position, so
            // selecting and reselecting a tab behave the same way.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            });
        }else {
            Intent intent=new Intent(this,message.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TYPE",iUser);
            startActivity(intent);
            finish();
        }
        // This runs on both branches, even after finish() has been requested, because NewOrder
        // needs imageLoader to show a saved entry's picture.
        imageLoader=new ImageLoader(getApplicationContext());

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tab_reports, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id== R.id.add) {
                // A blank ReportItem has no item1, so NewOrder opens the dialog in NEW mode with
                // the camera and gallery options visible.
                NewOrder("", new ReportItem());
        }
        if (id==R.id.contact){
            // TYPE 0 with NTYPE "C" asks the message screen for its contact view, unlike the
            // chkUser path, which passes the user check result.
            Intent iconnect= new Intent(this,message.class);
            iconnect.putExtra("TYPE",0);
            iconnect.putExtra("NTYPE","C");
            startActivity(iconnect);
        }
        // Returns whatever the superclass decides, even when one of the branches above has already
        // handled the item.
        return super.onOptionsItemSelected(item);
    }


    /**
     * One suggestion list is shared by both autocomplete fields, so typing in either field clears
     * and refills the same list.
     */
    ArrayList<String> prdname;
    /**
     * Holds the one open entry dialog; saveOrder, performFilter and the close button all read it,
     * so it must be set by NewOrder first.
     */
    Dialog dialog;
    private AutoCompleteTextView txtPar_name,txtPrdName;
    ArrayAdapter<String> autoCompleteAdapter;
    boolean tfirstTime;
    /**
     * Path of the latest image file; it moves on every createImageFile call, and the
     * onActivityResult branches read it back.
     */
    String tPhotoPath;
    ImageView imgDesign;
    /**
     * Request code for the runtime permission prompt, answered in onRequestPermissionsResult and
     * separate from the activity-result codes.
     */
    private static final int MY_PERMISSIONS_CAMERA = 1;


    ImageLoader imageLoader;
    /**
     * iFlag is "B" or "S" and only matters in OPEN mode, where it picks which of the two buttons
     * stays visible as "Update". The tags set on both buttons later carry NEW or OPEN into
     * saveOrder.
     */
    public void NewOrder(String iFlag,final ReportItem lItem){

        // Dismissing any earlier dialog keeps a single live dialog, so the field always refers to
        // the one on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(this);
        String tFlag="NEW";
        // The presence of item1 alone decides the mode: null means a new entry, anything else
        // opens the given one.
        if (lItem.getItem1() !=null) {
            tFlag="OPEN";
            tfirstTime =false;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setContentView(R.layout.book);

        TextView tPrdName = (TextView) dialog.findViewById(R.id.lblPrdName);
        tPrdName.setVisibility(View.VISIBLE);

        EditText txtPurchaser =(EditText)dialog.findViewById(R.id.txtName);
        txtPurchaser.requestFocus();

        // This is the same view as txtPurchaser, because both use R.id.txtName. Focus still ends
        // on the product field, which requests it last.
        txtPar_name=(AutoCompleteTextView)dialog.findViewById(R.id.txtName);

        txtPrdName=(AutoCompleteTextView)dialog.findViewById(R.id.txtPrdName);
        txtPrdName.setVisibility(View.VISIBLE);
        txtPrdName.requestFocus();

        prdname=new ArrayList<>();

        final ImageButton btnClear=(ImageButton) dialog.findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the list and the adapter before clearing the text makes the text
                // watcher's requery start from an empty list.
                if(prdname.size() !=0){prdname.clear();}
                autoCompleteAdapter=null;
                txtPrdName.setText("");
            }
        });

        final ImageButton btnParClear=(ImageButton)dialog.findViewById(R.id.btnParClear);
        btnParClear.setVisibility(View.GONE);

        btnParClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(prdname.size() !=0){prdname.clear();}
                autoCompleteAdapter=null;
                txtPar_name.setText("");
            }
        });

        txtPrdName.addTextChangedListener(new TextWatcher() {

                                              @Override
                                              public void afterTextChanged(Editable s) {

                                              }

                                              @Override
                                              public void beforeTextChanged(CharSequence s, int start,
                                                                            int count, int after) {
                                                  // The list is emptied before each edit, so the
                                                  // onTextChanged query that follows rebuilds it
                                                  // without leftovers from the last search.
                                                  if(prdname.size() !=0){prdname.clear();}
                                              }

                                              @Override
                                              public void onTextChanged(CharSequence s, int start,
                                                                        int before, int count) {

                                                  // performFilter runs on every change, including
                                                  // single characters, but the dropdown only appears
                                                  // once the threshold below is reached.
                                                  autoCompleteAdapter=null;
                                                  performFilter(s, "PRD");
                                                  String parentString=s.toString();
                                                  int textLength=parentString.length();
                                                  if(textLength!=0) {
                                                      btnClear.setVisibility(View.VISIBLE);
                                                  }else{
                                                      btnClear.setVisibility(View.GONE);
                                                  }
                                              }
                                          }
        );

        txtPar_name.addTextChangedListener(new TextWatcher() {

                                               @Override
                                               public void afterTextChanged(Editable s) {

                                               }

                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start,
                                                                             int count, int after) {
                                                   if(prdname.size() !=0){prdname.clear();}
                                               }

                                               @Override
                                               public void onTextChanged(CharSequence s, int start,
                                                                         int before, int count) {

                                                   autoCompleteAdapter=null;
                                                   performFilter(s, "PAR");
                                                   String parentString=s.toString();
                                                   int textLength=parentString.length();
                                                   // The clear button shows only while the field holds
                                                   // text, e.g. after typing "a" it appears, and after
                                                   // deleting back to "" it hides.
                                                   if(textLength!=0) {
                                                       btnParClear.setVisibility(View.VISIBLE);
                                                   }else{
                                                       btnParClear.setVisibility(View.GONE);
                                                   }
                                               }
                                           }
        );

        // Suggestions drop down only from the second typed character, e.g. "co" shows matches and
        // "c" does not.
        txtPrdName.setThreshold(2);
        txtPar_name.setThreshold(2);

        TextView lblRate = (TextView) dialog.findViewById(R.id.lblRate);
        lblRate.setVisibility(View.VISIBLE);

        EditText txtRate = (EditText) dialog.findViewById(R.id.txtRate);
        txtRate.setVisibility(View.VISIBLE);

        Button btnBook = (Button) dialog.findViewById(R.id.btnBook);

        btnBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(txtPrdName.getWindowToken(), 0);
                // The button tag, NEW or OPEN, tells saveOrder whether to insert a row or update
                // one; the first argument becomes the row's btype.
                saveOrder("B", v.getTag().toString());
            }
        });

        Button btnSampling = (Button) dialog.findViewById(R.id.btnSample);
        btnSampling.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(txtPrdName.getWindowToken(), 0);
                saveOrder("S", v.getTag().toString());
            }
        });
        btnBook.setTag(tFlag);
        RelativeLayout prdDet = (RelativeLayout) dialog.findViewById(R.id.prddet);
        prdDet.setVisibility(View.VISIBLE);

        imgDesign=(ImageView) dialog.findViewById(R.id.imgDesign);
        imgDesign.setVisibility(View.VISIBLE);
        if(tFlag.equals("OPEN")){
            // In OPEN mode the stored picture is loaded from the entry's image name and FTP
            // folder, and the image options stay hidden.
            imageLoader.displayImage(lItem.getImage_name(), imgDesign, "1", true,lItem.getFtp_folder());
            if(iFlag.equals("B")) {
                btnBook.setText("Update");
                btnSampling.setVisibility(View.GONE);
            }else {
                btnSampling.setText("Update");
                btnBook.setVisibility(View.GONE);
            }
            // The bill number stored as this tag is what saveOrder puts in the update's where
            // clause.
            txtPrdName.setTag(lItem.getBillno());
            txtPar_name.setText(lItem.getPar_name());
            txtPrdName.setText(lItem.getPrd_name());
            // Product, quantity and rate are locked in OPEN mode, so an update can change only the
            // party name; the other columns are rewritten with the same values.
            txtPrdName.setEnabled(false);
            btnClear.setVisibility(View.GONE);

            EditText txtQty = (EditText) dialog.findViewById(R.id.txtQty);
            txtQty.setText(lItem.getQuantity());
            txtQty.setEnabled(false);

            txtRate = (EditText) dialog.findViewById(R.id.txtRate);
            txtRate.setText(lItem.getRate());
            txtRate.setEnabled(false);

            if (iFlag.equals("S"))
                ((TextView) dialog.findViewById(R.id.popupHead)).setText("Sampling No. " + lItem.getBillno());
            else
                ((TextView) dialog.findViewById(R.id.popupHead)).setText("Booking No. " + lItem.getBillno());
            btnBook.setTag("OPEN");
            btnSampling.setTag("OPEN");
        }else {
            ((TextView) dialog.findViewById(R.id.popupHead)).setText("Add New Product");
            LinearLayout llImgOption=(LinearLayout)dialog.findViewById(R.id.imgOpt);
            llImgOption.setVisibility(View.VISIBLE);
            ImageButton iCamera = (ImageButton) dialog.findViewById(R.id.camera);

            iCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without camera permission the prompt is shown instead of the camera, and
                    // onRequestPermissionsResult launches the camera once access is granted.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(TabReports.this,
                                new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_CAMERA);
                    } else {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // EXTRA_OUTPUT makes the camera write the full image to the file,
                                // whose path createImageFile has already put in tPhotoPath.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }
                        }
                    }
                }
            });
            ImageButton iGallery=(ImageButton)dialog.findViewById(R.id.gallery);

            iGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery result comes back as a content Uri under SELECT_FILE, and
                    // onActivityResult turns it into a file path.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                }
            });

        }

        // The tags are set again after the mode branch, so both buttons end with the same NEW or
        // OPEN value.
        btnBook.setTag(tFlag);
        btnSampling.setTag(tFlag);

        ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing, using the product field's window
                // token.
                inputManager.hideSoftInputFromWindow(txtPrdName.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_CAMERA:
            {
                // Only the first result, CAMERA, is checked; the storage permission asked in the
                // same prompt does not affect whether the camera starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                }

                break;
            }
        }
    }
    /**
     * Offers camera, gallery, cancel and clear in a separate popup. The camera button here starts
     * the capture without a permission check, and clear assumes NewOrder has already set
     * imgDesign.
     */
    public void TakePic(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.picpopup);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ImageButton iCamera = (ImageButton) dialog.findViewById(R.id.camera);

        iCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        });
        ImageButton iGallery=(ImageButton)dialog.findViewById(R.id.gallery);

        iGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"),
                        SELECT_FILE);
            }
        });

        Button btnCancel=(Button)dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnClear=(Button)dialog.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgDesign.setImageResource(R.drawable.noimg);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * REQUEST_IMAGE_CAPTURE has the same value as MY_PERMISSIONS_CAMERA, but they never clash
     * because they arrive in different callbacks.
     */
    int REQUEST_IMAGE_CAPTURE = 1,SELECT_FILE=2,PIC_CROP=3;

    /**
     * Names the file "PNG" plus a yyyyMMdd_HHmmss stamp and "_", then lets createTempFile add
     * unique digits and ".png", inside the dcim folder of external storage. It throws IOException
     * if the file can't be created there.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/dcim/");
        File image = File.createTempFile(imageFileName, /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );
        // Each call moves tPhotoPath to the new file; the gallery and crop steps rely on this side
        // effect to know which file to read next.
        tPhotoPath = image.getAbsolutePath();
        return image;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result is not RESULT_OK, nothing below runs, and both the picture and tPhotoPath
        // stay as they were.
        Bitmap mImageBitmap = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeFile returns null and only fills outWidth and
                // outHeight, which the loop needs to pick a scale.
                options.inJustDecodeBounds=true;
                mImageBitmap = BitmapFactory.decodeFile(tPhotoPath,options);
                int scale=1;
                // The scale doubles while both halved sides stay at least 300. For a 4000x3000
                // photo: 2000 and 1500 pass (scale 2), 1000 and 750 pass (scale 4), 500 and 375
                // pass (scale 8), then 250 fails, so the decode is about 500x375.
                while (options.outWidth/scale/2>=300 && options.outHeight/scale/2>=300) {
                    scale*=2;
                }
                options.inSampleSize=scale;
                options.inJustDecodeBounds=false;
                mImageBitmap= BitmapFactory.decodeFile(tPhotoPath,options);
                try {
                    // The camera's full-size file is overwritten in place with the smaller PNG, so
                    // the crop step below works on the reduced picture.
                    FileOutputStream out = new FileOutputStream(new File(tPhotoPath));
                    mImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                performCrop();
            }else if (requestCode==SELECT_FILE){
                // The picked Uri is resolved to a file path through the DATA column of the media
                // store, read from the first cursor row.
                Uri imgUri=data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                CursorLoader loader=new CursorLoader(this,imgUri,proj,null,null,null);
                Cursor cursor=loader.loadInBackground();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                tPhotoPath = cursor.getString(column_index);
                cursor.close();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                mImageBitmap = BitmapFactory.decodeFile(tPhotoPath,options);
                int scale=1;
                while (options.outWidth/scale/2>=300 && options.outHeight/scale/2>=300) {
                    scale*=2;
                }
                options.inSampleSize=scale;
                options.inJustDecodeBounds=false;
                mImageBitmap= BitmapFactory.decodeFile(tPhotoPath,options);
                try {
                    // The picked picture stays as it is: the smaller copy goes to a new file.
                    FileOutputStream out = new FileOutputStream(createImageFile());
                    mImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // By now createImageFile has moved tPhotoPath to the reduced copy, so the crop
                // starts from that copy and not from the picked original.
                performCrop();
            }else if (requestCode ==PIC_CROP){
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                // tPhotoPath now names the crop output file, because performCrop created it just
                // before starting the crop.
                mImageBitmap = BitmapFactory.decodeFile(tPhotoPath, options);
                // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, at the cost of
                // alpha and some colour depth.
                options.inPreferredConfig= Bitmap.Config.RGB_565;
                int scale=1;
                // Same halving rule with a 150 floor: a 300x300 crop gives 150 and 150 (scale 2),
                // then 75 fails, so the decode is 150x150.
                while (options.outWidth/scale/2>=150 && options.outHeight/scale/2>=150) {
                    scale*=2;
                }
                options.inSampleSize=scale;
                options.inJustDecodeBounds=false;
                mImageBitmap=BitmapFactory.decodeFile(tPhotoPath,options);
            }
            // After a capture or gallery pick, the reduced picture shows at once; a later crop
            // result replaces it.
            imgDesign.setImageBitmap(mImageBitmap);
        }
    }

    /**
     * Asks an external crop activity for a square 300x300 cut of the file at tPhotoPath, with the
     * result written to a fresh file that the PIC_CROP branch then reads.
     */
    private void performCrop(){
        try {
            //Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // Indicate image type and Uri
            File f = new File(tPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            cropIntent.setDataAndType(contentUri, "image/*");
            // Set crop properties
            cropIntent.putExtra("crop", "true");
            // Indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            // Return data here
            cropIntent.putExtra("return-data", true);
            File photoFile = null;
            try {
                // This call moves tPhotoPath to the crop's output file. If it fails, the crop is
                // skipped silently and the reduced picture stays shown.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(cropIntent, PIC_CROP);
            }
        }
        catch(ActivityNotFoundException anfe){
            // Only the case where no crop activity is found gets a message; the picture already
            // shown stays in place.
            Toast toast = Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * tsearchby "PRD" searches product master names; anything else searches distinct party names
     * already used in bookings, both limited to the current company. The results are appended to
     * prdname and attached as a new adapter on the matching field.
     */
    public void performFilter(CharSequence querystr,String tsearchby) {
        // The internet check uses the dialog's context, so this method needs NewOrder to have
        // built the dialog first.
        if (new allproc().checkInternet(dialog.getContext())) {
            if (new allproc().checkDb()) {
                try {
                    String strQry="";
                    if (tsearchby.equals("PRD"))
                        strQry = "SELECT prd_name as item1 from app_prodmast where compcode='" + allproc.pCompcode +"' and prd_name like ? order by prd_name,prd_code";
                    else
                        strQry ="SELECT distinct par_name as item1 from app_booking where compcode='" + allproc.pCompcode +"' and  par_name like ? order by par_name";

                    PreparedStatement stmt = allproc.cDb.prepareStatement(strQry);
                    // The typed text is wrapped for a contains match, e.g. "ab" becomes "%ab%" and
                    // matches any name with "ab" anywhere.
                    stmt.setString(1, "%" + querystr + "%");
                    ResultSet ds = stmt.executeQuery();
                    // Rows are appended, not set, so this relies on the text watcher's
                    // beforeTextChanged having emptied the list; the product query may add the
                    // same name twice when it has several codes.
                    while (ds.next()) {
                        prdname.add(ds.getString("item1"));
                    }
                    ds.close();stmt.close();
                    autoCompleteAdapter = new ArrayAdapter<String>
                            (this,android.R.layout.simple_dropdown_item_1line, prdname);

                    if (tsearchby.equals("PRD"))
                        txtPrdName.setAdapter(autoCompleteAdapter);
                    else
                        txtPar_name.setAdapter(autoCompleteAdapter);

                } catch (Throwable e) {
                    // Any query or adapter failure is only printed; the field keeps whatever
                    // adapter it had before.
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Validates the dialog fields, then updates the opened row or inserts a new one. For a new row
     * it fetches the bill number, uploads the picture under it, closes the dialog and rebuilds the
     * tabs. Problems before the write return early and leave the dialog open.
     */
    public void saveOrder(String iFlag,String ientryFlag){
        boolean isError = false, bSaved = false;
        EditText txt = (EditText) dialog.findViewById(R.id.txtName);
        EditText txtPrdName = (AutoCompleteTextView) dialog.findViewById(R.id.txtPrdName);
        EditText txtQty = (EditText) dialog.findViewById(R.id.txtQty);
        EditText txtRate = (EditText) dialog.findViewById(R.id.txtRate);

        // Product name and quantity are required; the party name and rate may be blank.
        if (txtPrdName.getText().toString().trim().equalsIgnoreCase("")) {
            txtPrdName.setError("Prd Name Required");
            isError = true;
        }
        if (txtQty.getText().toString().trim().equalsIgnoreCase("")) {
            txtQty.setError("Quantity Required");
            isError = true;
        }
        if (!isError) {
            if (new allproc().checkInternet(this)) {
                if (new allproc().checkDb()) {
                    try {
                        PreparedStatement insDetail;
                        String strInsertOrder;
                        if (ientryFlag.equals("OPEN")) {
                            // The update keeps the same column order as the binds below: party,
                            // product, quantity, then rate only when one was entered.
                            strInsertOrder="update app_booking set par_name=?," +
                                    "prd_name=?,quantity=?";
                            if (txtRate.getText().length() !=0){
                                strInsertOrder= strInsertOrder + ",rate=?";
                            }
                            strInsertOrder= strInsertOrder +" where compcode='" + allproc.pCompcode + "' and billno=" + txtPrdName.getTag();
                        } else if (txtRate.getText().length() != 0) {
                            strInsertOrder = "insert into app_booking(compcode,imeino,btype,billdate,prd_code," +
                                    "prd_name,par_name,quantity,rate)" +
                                    " values('" + allproc.pCompcode + "','" + allproc.pImeino + "','" + iFlag + "',getdate(),'',?" +
                                    ",?,?,?)";
                        } else {
                            strInsertOrder = "insert into app_booking(compcode,imeino,btype,billdate,prd_code," +
                                    "prd_name,par_name,quantity)" +
                                    " values('" + allproc.pCompcode + "','" + allproc.pImeino + "','" + iFlag + "',getdate(),'',?" +
                                    ",?,?)";
                        }
                        insDetail = allproc.cDb.prepareStatement(strInsertOrder);
                        // Update binds party before product, insert binds product before party
                        int index = 1;
                        if (ientryFlag.equals("OPEN")) {
                            insDetail.setString(index++, txt.getText().toString());
                            insDetail.setString(index++, txtPrdName.getText().toString());
                        } else {
                            insDetail.setString(index++, txtPrdName.getText().toString());
                            insDetail.setString(index++, txt.getText().toString());
                        }
                        // The quantity takes the third place either way, e.g. an insert with a
                        // rate binds product 1, party 2, quantity 3, rate 4, and without a rate
                        // stops at 3.
                        insDetail.setString(index++, txtQty.getText().toString());
                        if (txtRate.getText().length() != 0) {
                            insDetail.setString(index, txtRate.getText().toString());
                        }
                        insDetail.executeUpdate();
                        insDetail.close();
                        // Set right after the write succeeds, so the catch can tell a failed save
                        // from a failed image step.
                        bSaved = true;
                        if (ientryFlag.equals("OPEN")) {
                            Toast.makeText(this, "Updated Successfully!!!", Toast.LENGTH_SHORT).show();
                        } else {
                            // The varchar style 110 conversion drops the time on both sides, so
                            // this matches today's rows for this company and device, and the
                            // newest billdate comes first.
                            ResultSet ds = allproc.cDb.createStatement().executeQuery("select billno from app_booking where compcode='" + allproc.pCompcode + "' and imeino='" + allproc.pImeino + "' and " +
                                    " convert(smalldatetime,convert(varchar(10),billdate,110))=convert(smalldatetime,convert(varchar(10),getdate(),110)) order by billdate desc");
                            if (ds.next()) {
                                // The uploaded file name is "O" plus the bill number, e.g. bill
                                // 125 becomes O125.png on the server.
                                String billno = "O" + ds.getString("billno");
                                Bitmap bitmap = ((BitmapDrawable) imgDesign.getDrawable()).getBitmap();
                                if (bitmap != null) {
                                    // The success message passed to the upload reflects the entry
                                    // type, and it is shown only once the file is stored.
                                    if (iFlag.contains("S"))
                                        new UploadData(((BitmapDrawable) imgDesign.getDrawable()).getBitmap()).execute(billno, "Sampling Entry Done Successfully!!!");
                                    else
                                        new UploadData(((BitmapDrawable) imgDesign.getDrawable()).getBitmap()).execute(billno, "Booking Done Successfully!!!");
                                }
                            } else {
                                Toast.makeText(this, "Failed to Upload Image!!!.", Toast.LENGTH_SHORT).show();
                            }
                            ds.getStatement().close();
                            ds.close();
                        }
                    } catch (Throwable e) {
                        // Until the entry is saved, the dialog stays open with what was entered.
                        if (!bSaved) {
                            Toast.makeText(this, getResources().getString(R.string.internalError), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reaching here with bSaved true means the row exists; only the image part
                        // failed, so the code falls through and closes the dialog.
                        Toast.makeText(this, "Failed to Upload Image!!!.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.connectError), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.internetError), Toast.LENGTH_SHORT).show();
                return;
            }

            // Setting a new adapter recreates both fragments so they reload. Sampling entries
            // reopen on tab 1 and bookings on tab 0.
            dialog.dismiss();
            if (iFlag.contains("S")){
                viewPager.setAdapter(new CustomAdapter(getSupportFragmentManager(), getApplicationContext()));
                viewPager.setCurrentItem(1);
            }
            else{
                viewPager.setAdapter(new CustomAdapter(getSupportFragmentManager(), getApplicationContext()));
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Uploads one bitmap by FTP off the main thread. params[0] is the file base name and params[1]
     * the message returned on success; otherwise the result is a failure or error text, which
     * onPostExecute shows in a toast.
     */
    public class UploadData extends AsyncTask<String, Void,String>{

        public Bitmap cBitmap;
        /**
         * Looked up when the task is constructed, on the main thread, from the activity's own
         * layout.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout)findViewById(R.id.linlaHeaderProgress);
        public UploadData(Bitmap bitmap){
            cBitmap = bitmap;
        }
        @Override
        protected String doInBackground(String... params) {
            String result="Failed to Update!!!!";
            if (new allproc().checkInternet(TabReports.this)) {
                if (new allproc().checkDb()) {
                    try {
                        // permitAll applies only to the background thread running this task.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        Bitmap bitmap = cBitmap;
                        // Server, login, password and folder come from the company row, so each
                        // company uploads to its own FTP location.
                        String strQry = "select ftppath,ftplogin,ftppasswd,ftpserver from compmast a" +
                                "  where a.compcode='" + allproc.pCompcode + "'";
                        Statement stmt2 = allproc.cDb.createStatement();
                        ResultSet rs2 = stmt2.executeQuery(strQry);

                        FTPClient mFTPConnection = new FTPClient();
                        // The connect timeout is 10 * 1000 ms, i.e. 10 seconds.
                        mFTPConnection.setConnectTimeout(10 * 1000);
                        // If the company has no row, the reads below throw and the result becomes
                        // the internal error text.
                        rs2.next();
                        mFTPConnection.connect(InetAddress.getByName(rs2.getString("ftpserver")));
                        boolean status = mFTPConnection.login(rs2.getString("ftplogin"), rs2.getString("ftppasswd"));
                        Log.e("isFTPConnected", String.valueOf(status));
                        // The reply checked is the one from the login, so nothing is stored unless
                        // the login was accepted.
                        if (FTPReply.isPositiveCompletion(mFTPConnection.getReplyCode())) {
                            mFTPConnection.setFileType(FTPClient.BINARY_FILE_TYPE);
                            String mDir = mFTPConnection.printWorkingDirectory();
                            // The parts are joined without separators, e.g. working directory "/"
                            // plus ftppath "img/" plus "O125.png" gives "/img/O125.png", so
                            // ftppath must carry its own slashes.
                            mDir += rs2.getString("ftppath");
                            mFTPConnection.enterLocalPassiveMode();
                            // The bitmap is first written to a local file in the app cache,
                            // because storeFile reads from a stream.
                            String mLocalPath = getBaseContext().getCacheDir().toString();
                            File mPicSend = null;
                            File mPicDir = new File(mLocalPath);
                            if (!mPicDir.mkdirs()) {
                                mPicDir.mkdirs();
                            }
                            String tFile = params[0] + ".png";

                            mPicSend = new File(mPicDir, tFile);
                            FileOutputStream mOutputStream = new FileOutputStream(mPicSend);
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                            mOutputStream.close();
                            FileInputStream mFileInputStream = new FileInputStream(mPicSend);
                            if (mFTPConnection.storeFile(mDir + tFile, mFileInputStream))
                                result=params[1];
                            mFileInputStream.close();
                        }
                        mFTPConnection.logout();
                        mFTPConnection.disconnect();
                        rs2.close();
                        stmt2.close();
                    } catch (Throwable e2) {
                        // Any failure in the FTP or database steps replaces the result with the
                        // internal error text; the caught exception is not logged.
                        result=getResources().getString(R.string.internalError);
                    }

                }else{
                    result=getResources().getString(R.string.connectError);
                }
            }else{
                result=getResources().getString(R.string.internetError);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, shows the outcome text and hides the progress layout.
            Toast.makeText(TabReports.this,result,Toast.LENGTH_SHORT).show();
            linlaHeaderProgress.setVisibility(View.GONE);
        }

    }
    /**
     * Fixed two-page adapter: position 0 is the booking fragment and position 1 the sampling
     * fragment, each given tOption as its argument.
     */
    private class CustomAdapter extends FragmentPagerAdapter {
        /**
         * Its length gives the page count of two, and its entries are the tab titles in page
         * order.
         */
        private String fragments[] = {"Booking", "Sampling"};
        Context mcontext;

        public CustomAdapter(FragmentManager fm, Context applicationContext) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("option", tOption);
            switch (position) {
                case 0:
                    Fragment booking = new booking();
                    booking.setArguments(args);
                    return booking;
                case 1:
                    Fragment sampling = new sampling();
                    sampling.setArguments(args);
                    return sampling;
            }
            // Positions beyond 1 return null, which never happens while getCount stays at two.
            return null;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments[position];
        }
    }
}
