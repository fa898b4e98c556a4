/*
 * Shows one product image in a TouchImageView, with the product name and weight in the title, all
 * taken from the intent's extras. When the network is available the image is requested through
 * ImageLoader with the product code plus "_F"; otherwise a placeholder drawable is shown. The menu
 * offers the up arrow and the contact screen.
 */
package prime.gorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.text.DecimalFormat;

public class prdzomm extends AppCompatActivity {

    String cPrd_Name,cPrd_Code;
    private TouchImageView img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prdzomm);
        // The starting intent must carry extras: prd_name, prd_code and imgyesno are read here and
        // wt further down.
        cPrd_Name = getIntent().getExtras().getString("prd_name");
        cPrd_Code = getIntent().getExtras().getString("prd_code");
        String imgyesno=getIntent().getExtras().getString("imgyesno");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        img = (TouchImageView) findViewById(R.id.imageView);
        ImageLoader imageLoader=new ImageLoader(getApplicationContext());

        if (new allproc().checkInternet(getBaseContext())) {
            imageLoader.displayImage(cPrd_Code + "_F", img, imgyesno, false, "");

        } else {
            img.setImageResource(R.drawable.noimg);

        }
        // The title shows the weight with three decimals, so "12.5" becomes "Wt.12.500 g". The
        // list query gives an empty string when the box value is missing, and the title is then
        // the name alone.
        String wt=getIntent().getExtras().getString("wt");
        setTitle(wt.length()==0 ? cPrd_Name : cPrd_Name+" (Wt."+new DecimalFormat("0.000").format(Double.parseDouble(wt))+" g)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prdzomm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate; it acts as Back and consumes the
        // event.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Opens the message screen with the same TYPE and NTYPE extras as the list screen's
        // contact item.
        if (id == R.id.contact) {
            Intent hmi=new Intent(this,message.class);
            hmi.putExtra("TYPE",0);
            hmi.putExtra("NTYPE","C");
            startActivity(hmi);
        }
        return super.onOptionsItemSelected(item);
    }
}
