/*
 * Shows a swipeable detail page for each product in a shared list, and lets the user book or
 * record a sample of the current product as a row in a remote database table. onCreate reads the
 * start position from the intent and takes the list from allproc.pData. LoadList checks
 * connectivity and the user's status, then attaches DetailAdapter to the ViewPager, and page
 * changes refresh the title and the previous/next buttons. A cart badge in the action bar counts
 * today's "B" rows for this company and device. The booking dialog fills a party-name autocomplete
 * from earlier bookings through performFilter, and saveOrder inserts the row.
 */
package prime.gorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class prddesc extends AppCompatActivity {
	ViewPager vp;
	/**
	 * Holds the same list object as allproc.pData, so the home button clearing that static field
	 * does not empty this list.
	 */
	ArrayList<ListPrdData> pageData;
	int tCPosition;
	String tExtra1;
	/**
	 * Badge view from the cart menu item's action view; it is only set once onCreateOptionsMenu
	 * has run, and saveOrder reads and updates it.
	 */
	TextView cart;
	/**
	 * The one snackbar currently shown; showMessage replaces it and successful connectivity checks
	 * dismiss it.
	 */
	public Snackbar snackbar;
	ImageLoader imageLoader;
	LayoutInflater inflater;
	SimpleAdapter adapter;
	/**
	 * Full display size in pixels; the width sizes each product image as a square.
	 */
	int tScreenWidth = 0,tScreenHeight = 0;

	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleGestureDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prddesc);
		tScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		tScreenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras, and "position" must be a valid index into pageData because
		// LoadList reads that entry directly.
		tExtra1 = extras.getString("extra1");
		tCPosition = extras.getInt("position");
		imageLoader=new ImageLoader(getApplicationContext());
		pageData=allproc.pData;
		setTitle("Product Details");
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LoadList();
		
		FloatingActionButton fab=(FloatingActionButton)findViewById(R.id.homebutton);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the shared product list before returning, and CLEAR_TOP removes the
				// activities above home in the task.
				allproc.pData=null;
				Intent intent = new Intent(getApplicationContext(),home.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}
		});
	}
	public void LoadList(){
		// Without a connection no pages are built; the indefinite snackbar's Retry action calls
		// LoadList again.
		if (!new allproc().checkInternet(prddesc.this)){
			showMessage(getResources().getString(R.string.internetError));
			return;
		}else{
			if (snackbar!=null){snackbar.dismiss();}
		}
		// Only a status of 1 lets the pages load; any other value is forwarded as TYPE to the
		// message screen and this activity finishes.
		byte userStatus=new allproc().chkUser();	
		if (userStatus!=1){
			Intent intent = new Intent(this,message.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TYPE", userStatus);
			startActivity(intent);
			finish();
			return;
		}
		try{
			vp=(ViewPager)findViewById(R.id.viewPager);
			vp.setAdapter(new DetailAdapter());
			vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Keeps the arrow buttons and the title in step when the user swipes rather
					// than taps previous or next.
					updateBtn(position);
					setTitle("Prd. Code : "+ pageData.get(position).getTag());
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { }
				
				@Override
				public void onPageScrollStateChanged(int arg0) {	}
			});
			// If pageData is empty or tCPosition is out of range, the get below throws and the
			// catch shows the internal error message.
			vp.setCurrentItem(tCPosition, true);
			setTitle("Prd. Code : "+ pageData.get(tCPosition).getTag());
			updateBtn(tCPosition);
		}catch(Throwable tr1){
			showMessage(getResources().getString(R.string.internalError));
		}
	}
	//////////////////////////////////////////
	//  SHOW MESSAGE
	public void showMessage(String Msg){
	    // Dismissing the old snackbar first keeps at most one on screen.
	    if (snackbar!=null){
	    	if (snackbar.isShown()) { 	
	    		snackbar.dismiss();
	    	}	    	
	    }
	    snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), Msg, Snackbar.LENGTH_INDEFINITE);
	    new allproc().setSnackbar(snackbar);
	    // Retry always reruns LoadList, whichever operation raised the message, including a failed
	    // save.
	    snackbar.setAction("Retry", new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {	        
	        	LoadList();
	        }
	    });
	    snackbar.show();
	}
	/////////////////////////////////////////
	public void previous(View v){
		// The previous button is hidden on the first page, so a tap normally starts from index 1
		// or more; updateBtn runs here as well as in onPageSelected.
		int newitem=vp.getCurrentItem()-1;
		vp.setCurrentItem(newitem, true);
		updateBtn(newitem);
	}
	public void next(View v){
		int newitem=vp.getCurrentItem()+1;
		vp.setCurrentItem(newitem, true);
		updateBtn(newitem);
	}
	//////////////////////////////////////////////////////
	public void updateBtn(int pCItem){
		// With 5 pages, index 0 hides previous, index 4 hides next, and indexes 1 to 3 show both;
		// with a single page both are hidden. INVISIBLE keeps the buttons' layout space.
		int tMaxRec=vp.getAdapter().getCount();
		
		Button nextBtn=(Button)findViewById(R.id.next);
		Button preBtn=(Button)findViewById(R.id.previous);
		
		if (pCItem==0 || tMaxRec==1){
			preBtn.setVisibility(View.INVISIBLE);
		}else{
			preBtn.setVisibility(View.VISIBLE);
		}
		if (pCItem==(tMaxRec-1) || tMaxRec==1){
			nextBtn.setVisibility(View.INVISIBLE);
		}else{
			nextBtn.setVisibility(View.VISIBLE);
		}
	}
	/////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
				    	
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prddesc, menu);
            
        // The cart item uses a custom action view, so taps on the layout, the badge and the image
        // are each wired to openHistory.
        RelativeLayout notificationCount = (RelativeLayout)   menu.findItem(R.id.cart).getActionView();
        cart= (TextView) notificationCount.findViewById(R.id.badge);
        setCount();

        notificationCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openHistory();
			}

        });
        cart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openHistory();
			}

        });
        ImageView img=(ImageView) notificationCount.findViewById(R.id.img);
        img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openHistory();
			}
		});
        return true;
    }
    private void setCount(){
    	int cnt=0;
    	// The count stays 0, leaving the badge blank, when there is no connection, allproc.checkDb
    	// fails, or the query throws.
    	if (new allproc().checkInternet(prddesc.this)){
    		if (new allproc().checkDb()){
				try{
					Statement stat = allproc.cDb.createStatement(); 
					// Converting billdate and getdate() to date text with style 110 and back to
					// smalldatetime drops the time of day, so only rows from the current date are
					// counted. Company code and device id are concatenated straight into the SQL
					// text.
					ResultSet res = stat.executeQuery("SELECT count(billno) as cnt from app_booking "+
							"where compcode='"+allproc.pCompcode+"' and btype='B' and imeino='"+allproc.pImeino+"' "+
							" and  convert(smalldatetime,convert(varchar(10),billdate,110))="+
							"convert(smalldatetime,convert(varchar(10),getdate(),110))");
					if (res.next()){
						cnt=res.getInt("cnt");
					}
					res.close();stat.close();
				}catch(Throwable tr){tr.printStackTrace();}
    		}
    	}
    	// An empty text with a transparent background hides the badge; any positive count shows
    	// the number on the cart background.
    	if (cnt==0){
    		cart.setText("");
    		cart.setBackgroundResource(R.color.transparent);
    	}else{
    		cart.setText(String.valueOf(cnt));
        	cart.setBackgroundResource(R.drawable.cartback);
    	}
    	invalidateOptionsMenu();
    }
	public void openHistory(){
		// Opens the reports screen and tells it, through "option", that it was reached from this
		// page.
		Intent intent = new Intent(this, TabReports.class);
		intent.putExtra("option", "prddesc");
		startActivity(intent);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int id = item.getItemId();
//=========================================================//
	    if (id == R.id.home) {
	        // The checks are separate ifs, and every selection still falls through to the
	        // superclass handler.
	        onBackPressed();
	    }
//=========================================================//
	    if (id == R.id.contact) {
	        Intent contactIntent = new Intent(prddesc.this,message.class);
	        // TYPE 0 and NTYPE "C" select what the message screen shows for a contact request.
	        contactIntent.putExtra("TYPE", 0);
	        contactIntent.putExtra("NTYPE", "C");
	        startActivity(contactIntent);
	    }
//=========================================================//
	    if (id == R.id.cart) {
	        Intent intent = new Intent(this, TabReports.class);
			intent.putExtra("option", "prddesc");
			startActivity(intent);
	    }
//=========================================================//

	    return super.onOptionsItemSelected(item);
	}
//////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		// Stops the image loader's executor immediately, clears its cache and detaches the adapter
		// so pages are removed; nothing is released when the list was empty.
		if (pageData.size()!=0){
			imageLoader.executorService.shutdownNow();
			imageLoader.clearCache();
			if (vp!=null){
				vp.setAdapter (null);
				}
		}		
		super.onDestroy();
	}
	/////////////////////////////////////////////////
	class DetailAdapter extends PagerAdapter {
		@Override
		public int getCount() {				
			return pageData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {			
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; it is attached to the pager container only after all
			// fields are filled.
			View mainview = inflater.inflate(R.layout.detailpage, null);
			 

			try{
				Button booknow=(Button)mainview.findViewById(R.id.booknow);
				booknow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Booking and the detail popup always act on the pager's current item, not
						// on the position captured here.
						OpenBooking();
					}
				});
				
				RelativeLayout otherdet=(RelativeLayout)mainview.findViewById(R.id.otherdet);
				otherdet.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						OpenPopup();
					}
				});
				
				Button detail=(Button)mainview.findViewById(R.id.popup);
				detail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OpenPopup();
					}
				});
				
				ImageView imgNext=(ImageView)mainview.findViewById(R.id.imgNext);
				imgNext.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OpenPopup();
					}
				});
				
				ImageView prd_img=(ImageView)mainview.findViewById(R.id.prd_img);
	            // Image box is screen width by screen width, e.g. 1080 by 1080 on a
	            // 1080-pixel-wide display.
	            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(tScreenWidth, tScreenWidth);
	            prd_img.setLayoutParams(viewParams);
	            
				// The position is stored as the tag so the shared click listener can parse it back
				// and look up this page's product.
				prd_img.setTag(position);
				LinearLayout linlaHeaderProgress = (LinearLayout) mainview.findViewById(R.id.linlaHeaderProgress);
				
				if (new allproc().checkInternet(prddesc.this.getBaseContext())){
					// The image key is the product's getData1 value with "_F" appended; offline,
					// the bundled placeholder is shown instead.
					imageLoader.displayImage(pageData.get(position).getData1()+"_F", prd_img, pageData.get(position).getImgyesno(), false, "");
				}else{
					prd_img.setImageResource(R.drawable.noimg);
				}

				prd_img.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Opens the zoom screen with the product name, code, image flag and weight
	                    // of the tapped page.
	                    Intent intent = new Intent(getApplicationContext(), prdzomm.class);
	                    intent.putExtra("prd_name", pageData.get(Integer.parseInt(v.getTag().toString())).getData2());
	                    intent.putExtra("prd_code", pageData.get(Integer.parseInt(v.getTag().toString())).getTag());
	                    intent.putExtra("imgyesno", pageData.get(Integer.parseInt(v.getTag().toString())).getImgyesno());
	                    intent.putExtra("wt", pageData.get(Integer.parseInt(v.getTag().toString())).getData5());
	                    startActivity(intent);
	                }
	            });
				
				TextView detail1=(TextView)mainview.findViewById(R.id.detail1);
				detail1.setText(pageData.get(position).getData2());

				String tDetail2="Category : "+allproc.pCategory;
				// Weight is shown only when non-empty and not "0.0"; "12.5" becomes "12.500 gms".
				// Rate follows the same rule, so "1500" shows as "1500.00". A value that fails
				// parsing jumps to the catch, which shows the internal error message.
				if (pageData.get(position).getData5().length()!=0 && !pageData.get(position).getData5().equals("0.0")){
					tDetail2+="\nWeight     : "+new DecimalFormat("0.000").format(Double.parseDouble(pageData.get(position).getData5()))+" gms";
				}
				if (pageData.get(position).getData4().length()!=0 && !pageData.get(position).getData4().equals("0.0")){
					tDetail2+="\nRate      : "+new DecimalFormat("0.00").format(Double.parseDouble(pageData.get(position).getData4()));
				}
				TextView detail2=(TextView)mainview.findViewById(R.id.detail2);
				detail2.setText(tDetail2);

				
			}
			catch(Throwable tr1){
				showMessage(getResources().getString(R.string.internalError));
			}
			
			// The page is added even if filling it failed, so the pager still has a view for this
			// position.
			container.addView(mainview,0);
			return mainview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view returned by instantiateItem when the pager drops a page outside
				// its offscreen range.
				container.removeView((View) object);
			}
	}	//////////////ENDS DETAIL ADAPTER
	//////////////////////////////////////////////////////////  POPUP
	Dialog dialog;
	public void OpenPopup(){
		dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.popup);
	    int tPosition=vp.getCurrentItem();
		
		TextView tv1=(TextView)dialog.findViewById(R.id.Hprd_det1);
		tv1.setVisibility(View.VISIBLE);
		// The popup body is the current product's getData3 text.
		tv1.setText(pageData.get(tPosition).getData3());
		ImageButton close = (ImageButton)dialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}
	
/////////////////////////////////////////////////////////////////	
	private AutoCompleteTextView txtPar_name; 
	ArrayAdapter<String> autoCompleteAdapter;
	ArrayList<String>prdname;
	/////////////////////////////////////////////////////////////////	
	public void OpenBooking(){
		dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.book);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		 // Read once when the dialog opens, for the heading; saveOrder reads the current item
		 // again at save time.
		 int tPosition=vp.getCurrentItem();
		 TextView tvHeading=(TextView)dialog.findViewById(R.id.popupHead);
		 tvHeading.setText(pageData.get(tPosition).getData2());
		 txtPar_name=(AutoCompleteTextView)dialog.findViewById(R.id.txtName);
		 TextView txtQty=(TextView)dialog.findViewById(R.id.txtQty);
		 // Focus starts on quantity, the only field saveOrder requires.
		 txtQty.requestFocus();
//*********************************************************************************		
			final ImageButton btnParClear=(ImageButton)dialog.findViewById(R.id.btnParClear);
			btnParClear.setVisibility(View.GONE);
			btnParClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtPar_name.dismissDropDown();
					txtPar_name.setText("");

				}
			});
			
			prdname=new ArrayList<String>();
	//************************************************************************************
			txtPar_name.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence sequence, int start, int before,int count) {
					// Every text change runs a new database query through performFilter and builds
					// a fresh adapter.
					autoCompleteAdapter=null;
					performFilter(sequence, "");
					int length = sequence.length();
					if (length != 0) {
						btnParClear.setVisibility(View.VISIBLE);
					} else {
						btnParClear.setVisibility(View.GONE);
					}
				}				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						// Emptying the list before each change lets performFilter refill it from
						// scratch instead of appending duplicates.
						if (prdname.size()!=0){
							prdname.clear();
						}
				}				
				@Override
				public void afterTextChanged(Editable s) {

				}
			});
	//************************************************************************************			
			txtPar_name.setThreshold(2);
		 
		Button btnBook=(Button)dialog.findViewById(R.id.btnBook);
		btnBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(dialog.findViewById(R.id.txtName).getWindowToken(), 0); 
				// The tapped button's tag becomes the booking type stored in btype; the badge and
				// the toast text depend on it.
				saveOrder(v.getTag().toString());
			}
		});
		
		Button btnSample=(Button)dialog.findViewById(R.id.btnSample);
		btnSample.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(dialog.findViewById(R.id.txtName).getWindowToken(), 0); 
				saveOrder(v.getTag().toString());
			}
		});
		ImageButton close = (ImageButton)dialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(dialog.findViewById(R.id.txtName).getWindowToken(), 0); 
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	/////////////////////////////////////////////////////////////////
	public void performFilter(CharSequence tSearch, String tWhere)	{
		// Uses the dialog's context because the search only runs while the booking dialog is open.
		if (new allproc().checkInternet(dialog.getContext())){
			if (new allproc().checkDb()){
				try{
					PreparedStatement stat = allproc.cDb.prepareStatement("SELECT distinct par_name as item1 from app_booking"+
					" where compcode=? and par_name like ? order by par_name");
					stat.setString(1, String.valueOf(allproc.pCompcode));
					// Wrapping the text in % matches the party name anywhere, so "ram" finds
					// "Sriram Traders".
					stat.setString(2, "%" + tSearch + "%");
					ResultSet res = stat.executeQuery();
					while (res.next()){						
						prdname.add(res.getString("item1"));
					}
					res.close();stat.close();
					// The new adapter wraps the same list that beforeTextChanged clears on the
					// next keystroke.
					autoCompleteAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,prdname);
					txtPar_name.setAdapter(autoCompleteAdapter);	    
				}catch(Throwable tr){tr.printStackTrace();}
			}
		}
	}
	///////////////////////////////////////////////////////////SAVE
	public void saveOrder(String pType){
		EditText txtName=(EditText)dialog.findViewById(R.id.txtName);
		EditText txtQty=(EditText)dialog.findViewById(R.id.txtQty);
		EditText txtRate=(EditText)dialog.findViewById(R.id.txtRate);
		boolean isError=false;

		// Only quantity is checked; text made only of spaces trims to empty and counts as missing,
		// and the party name may stay blank.
		if (txtQty.getText().toString().trim().equalsIgnoreCase("")){
			txtQty.setError("Quantity Required");
			isError=true;
		}
		if (isError){
			return;
		}
		
		// A failed save leaves the dialog open with what was entered.
		if (!new allproc().checkInternet(prddesc.this)){
			showMessage(getResources().getString(R.string.internetError));
			return;
		}else{
			if (snackbar!=null){snackbar.dismiss();}
			if (!new allproc().checkDb()){
				showMessage(getResources().getString(R.string.connectError));
				return;
			}else{
				try{
					int tPosition=vp.getCurrentItem();
					String txtQuery="insert into app_booking(compcode,imeino,btype,billdate,prd_code,prd_name,par_name,quantity,rate) values"+
									"(?,?,?,getdate(),?,?,?,?,?)";
					PreparedStatement st=allproc.cDb.prepareStatement(txtQuery);
					st.setString(1, String.valueOf(allproc.pCompcode));
					st.setString(2, String.valueOf(allproc.pImeino));
					st.setString(3, pType);
					st.setString(4, String.valueOf(pageData.get(tPosition).getData1()));
					st.setString(5, String.valueOf(pageData.get(tPosition).getData2()));
					st.setString(6, txtName.getText().toString());
					st.setString(7, txtQty.getText().toString());
					// The stored rate is the product's getData4 value.
					st.setString(8, String.valueOf(pageData.get(tPosition).getData4()));
					st.executeUpdate();
					st.close();
					// Only type "B" increments the badge, matching setCount, which counts only
					// btype 'B'; "3" becomes "4" and a blank badge becomes "1".
					cart.setBackgroundResource(R.drawable.cartback);
					if (pType.equals("B")){
						int tCount= (cart.getText().length()!=0) ? Integer.parseInt(cart.getText().toString()) : 0;
						cart.setText(String.valueOf(tCount+1));
					}
				}catch(Throwable tr){
					showMessage(getResources().getString(R.string.internalError));
					return;
				}
			}
		}
		dialog.dismiss();
		// Any type containing "S" gets the sampling message; every other type is reported as a
		// booking.
		if (pType.contains("S")){
			Toast.makeText(this, "Sampling Entry Done Successfully!!!", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "Booking Done Successfully!!!", Toast.LENGTH_SHORT).show();
		}
	}   // ***********************  End SAve ORder
}
