/*
 * Shown as an error page with an image and two messages, and offers two other ways to look up a
 * book. The camera button starts camerabarcode for a result, and onActivityResult passes a
 * returned barcode on to book. The keyboard button opens keyboard and closes this screen. onCreate
 * builds the message area in code inside book_list.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class error extends FragmentActivity{
	private Intent bcintent;
	/**
	 * Request code that ties the camera launch to its result in onActivityResult.
	 */
	private static final int PICK_BARCODE = 3;
	private String barcode;
	/**
	 * Holds the extras of the latest camera result; being static, it is shared by every instance
	 * of this screen.
	 */
	private static Bundle mBundle;
	private Context con=this;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		
		//set custom action-bar
		final ActionBar actionBar = getActionBar();
		//always show full size logo
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		//set action-bar title
		TextView bartitle = (TextView) (findViewById(R.id.bartitle));
		bartitle.setText(R.string.book_title_error);
		//back btn
		Button topbtn1 = (Button) (actionBar.getCustomView().findViewById(R.id.topbtn1));
		topbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);	
				Log.d("== book activity ===", "back ");
			}
		});
		
		//camera btn
		Button barcodebtn=(Button) findViewById(R.id.button5);
		// The scanner is launched for a result, so the scanned code comes back through
		// onActivityResult.
		barcodebtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bcintent = new Intent(error.this,camerabarcode.class);
				startActivityForResult(bcintent,PICK_BARCODE);
			}
		});
		//keyboard btn
		Button keyboardbtn=(Button) findViewById(R.id.button4);
		keyboardbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// keyboard replaces this screen: finish() removes it, so going back from keyboard
				// skips the error page.
				bcintent = new Intent(error.this,keyboard.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				finish();
			}
		});
		
		LinearLayout book_list = (LinearLayout) findViewById(R.id.book_list);
		// Any views from the layout are cleared first, so the image and the two messages are the
		// only contents.
		book_list.removeAllViews();
		// The 400 by 400 pixel image sits in a centered, wrap-content row with 60 pixels of top
		// padding.
		LinearLayout book_list2 = new LinearLayout(con);
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParam.gravity=Gravity.CENTER;
		book_list2.setLayoutParams(itemParam);
		book_list2.setPadding(0, 60, 0, 0);
		
		ImageView errimage = new ImageView(con);
		LinearLayout.LayoutParams parmserr = new LinearLayout.LayoutParams(400, 400);
		errimage.setBackgroundResource(R.drawable.error);
		errimage.setLayoutParams(parmserr);
		book_list2.addView(errimage);
		book_list.addView(book_list2);
		
		TextView errmsg = new TextView(con);
		errmsg.setText(R.string.errmsg1);
		errmsg.setTextColor(Color.parseColor("#676f79"));
		errmsg.setGravity(Gravity.CENTER);
		// Text sizes 35 and 18 are in scaled pixels, the default unit of setTextSize.
		errmsg.setTextSize(35);
		book_list.addView(errmsg);
		
		TextView errmsg2 = new TextView(con);
		errmsg2.setText(R.string.errmsg2);
		errmsg2.setTextColor(Color.parseColor("#676f79"));
		errmsg2.setPadding(25, 20, 25, 0);
		errmsg2.setGravity(Gravity.CENTER);
		errmsg2.setTextSize(18);
		book_list.addView(errmsg2);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) { 
		case PICK_BARCODE://camera back
			System.out.println("callback");
			// A cancelled scan, or a result without a "Result" string, leaves the user on this
			// page; only a non-null barcode opens book and finishes this screen.
			if (resultCode == RESULT_OK) {
				mBundle = data.getExtras();
				barcode = mBundle.getString("Result");//for barcode
				System.out.println(barcode);
				//start book activity with picked barcode
				if(barcode!=null){
					Log.d("== Main activity ===", "barcode: "+barcode);
					
					Intent intent=new Intent(con,book.class);
					intent.putExtra("barcode", barcode);
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
					finish();
				}
			}
			break;
		}
	}	
}
