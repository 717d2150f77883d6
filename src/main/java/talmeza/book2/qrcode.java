/*
 * Shows a QR code for the user id passed in the intent. onCreate reads uid (default 0) and uname,
 * and sets a custom action bar whose title joins the name with a string resource and whose button
 * goes back. It then encodes "ADD-BOOK_PROF_" plus the uid through createBitmap.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class qrcode extends Activity {
	private int uid=0;
	private String uname;
	private Context con = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		
		Intent in = this.getIntent();
		uid = in.getIntExtra("uid", 0);
		uname =in.getStringExtra("uname");	

        //--action-----------------------------------------------------------------
    	ActionBar actionBar = getActionBar();
    	actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		actionBar.setCustomView(R.layout.abs_layout3);
		
		TextView bartitle = (TextView) findViewById(R.id.bartitle);
		bartitle.setText(uname+con.getResources().getString(R.string.book_title_qrcode)); 

        Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);

        topbtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                qrcode.this.onBackPressed();
                overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
            }
        });
        // For example, uid 7 encodes the text "ADD-BOOK_PROF_7".
        String target="ADD-BOOK_PROF_"+uid;
        ImageView qrimg = (ImageView)findViewById(R.id.imageView1);
        Bitmap qrb =createBitmap(target);
        qrimg.setImageBitmap(qrb);
	}
	/**
	 * ZXing encodes the text as a 300 dp square matrix. Each module becomes an opaque black or
	 * white pixel, and a WriterException makes the method return null.
	 */
	public Bitmap createBitmap(String content) {
		BitMatrix result;
		try {
		result = new MultiFormatWriter().encode(content,BarcodeFormat.QR_CODE, function.dpToPx(con, 300), function.dpToPx(con, 300));
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < w; y++) {
		for (int x = 0; x < h; x++) {
		if (result.get(x, y)) {
		// Pixels are stored row-major at y*w + x. The width and height come from the same
		// requested size.
		pixels[y * w + x] = 0xff000000;
		} else {
		pixels[y * w + x] = 0xffffffff;
		}
		}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}	 
	  /**
	   * Plays the left-to-right transition, then finishes the activity.
	   */
	  @Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		this.finish();
	}
	@Override
	protected void onPause()
	{
	    super.onPause();    

	}	
}
