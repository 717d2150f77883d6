/*
 * Scans barcodes from the live camera preview with the ZBar scanner and sends the decoded text to
 * another screen, chosen by the "from" extra. The camera is opened in onCreate, released in
 * onPause and reopened with a fresh CameraPreview in onResume. CameraPreview is given two
 * callbacks: previewCb decodes each frame, and autoFocusCB keeps autofocus running by scheduling
 * doAutoFocus one second after each focus pass. The shared previewing flag stops that loop once a
 * code is found or the camera is released.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class camerabarcode extends Activity {

    /**
     * Null after releaseCamera, or when opening the camera failed.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    TextView scanText;
    Button scanButton;

    ImageScanner scanner;

    private boolean barcodeScanned = false;
    /**
     * Read by doAutoFocus, so setting it to false stops the focus loop before the camera is
     * stopped or released.
     */
    private boolean previewing = true;
    private ImageView imageView1;
    /**
     * "ten" or "book", and "book" when the extra is missing; it decides both the back navigation
     * and where a scan result goes.
     */
    private String from;
    private Context con = this;
    

    static {
        // Runs once when the class is loaded, before any ImageScanner is built.
        System.loadLibrary("iconv");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.barcode);
    	Intent in = getIntent();
    	this.from = in.getStringExtra("from");
        if(in.getStringExtra("from")==null){
        	this.from="book";
        }
        Log.d( "== barcode activity ===", "from: "+from);
        
        ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		
		TextView bartitle= (TextView) findViewById(R.id.bartitle);
		bartitle.setText(R.string.book_title2);
		
        //取得ActionBar中自訂的View
  		View view2 = actionBar.getCustomView();
		
		// Top bar BACK button
		Button topbtn1 = (Button)view2.findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			// In the "ten" flow, back explicitly opens ten_addlist; otherwise it goes through
    			// onBackPressed.
    			if(from.matches("ten")){
    				Intent bcintent= new Intent(con,ten_addlist.class);
        			con.startActivity(bcintent);
        			((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
        			finish();
        		}else{
        			onBackPressed();
	    			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
	    			
	    			Log.d( "== book activity ===", "back ");
        		}
    			}
    		});

    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        autoFocusHandler = new Handler();
        // Because the camera is already open here, the onResume that follows the first start sees
        // it as non-null and does not rebuild the preview.
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // The same density value of 3 is set for both axes.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
        
        final Button keyboardbtn = (Button) findViewById(R.id.button4);
        keyboardbtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			Intent intent = new Intent(camerabarcode.this, keyboard.class);
    			// Manual entry keeps the same "from" so keyboard can route its result the same
    			// way.
    			intent.putExtra("from", from);
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
				finish();
    			}
    		});

        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps; onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera released on pause is opened again, with a new preview on it.
        if (mCamera == null) {
            mCamera = getCameraInstance();
            previewing = true;
            FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
            preview.removeView(mPreview);
            mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
            preview.addView(mPreview);
        }
    }

    @Override
	public void onBackPressed(){
		if(from.matches("ten")){
			Intent bcintent= new Intent(con,ten_addlist.class);
			con.startActivity(bcintent);
			((Activity) con).overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
			finish();
		}else{
			super.onBackPressed();
			overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
		}
		
	}
    /** A safe way to get an instance of the Camera object. */

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e){
        }
        return c;
    }

    private void releaseCamera() {
        // previewing is cleared first so a doAutoFocus already queued does not call autoFocus on
        // the released camera, and the frame callback is removed before release.
        if (mCamera != null){
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera= null;
        }
    }

    private Runnable doAutoFocus = new Runnable() {
            public void run() {
                // autoFocus is skipped once previewing is false, and the loop then ends because no
                // further focus callback arrives.
                if (previewing)
                    mCamera.autoFocus(autoFocusCB);
            }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera){
            // The frame bytes are wrapped as a Y800 image at the current preview size for ZBar.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            int result = scanner.scanImage(barcode);
            // A non-zero result means at least one symbol was decoded in this frame.
            if (result != 0) {
                // Preview and frame callbacks stop first, so a single scan leads to only one
                // navigation.
                previewing = false; 
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                StringBuilder string = new StringBuilder();
                string.append("");
                SymbolSet syms = scanner.getResults();
                
                // Every decoded symbol is appended to one string, so two codes in one frame reach
                // the next screen joined together.
                for (Symbol sym : syms) {
                    string.append(sym.getData());
                    barcodeScanned = true;
                }
                System.out.println(string.toString());
                // For a "from" value other than "ten" or "book", the preview stays stopped and no
                // screen is opened.
                if(from.matches("ten")){
                	    Intent intent = new Intent(camerabarcode.this, ten.class);
                		intent.putExtra("isbn", string.toString());
                		con.startActivity(intent);
                		((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
                		finish();
                }else if(from.matches("book")){
                	Intent intent;
                	// profile codes start with "ADD", anything else is treated as an ISBN
                	if(string.toString().startsWith("ADD")){
                		intent = new Intent(camerabarcode.this, personal.class);
                		// For "ADD-BOOK_PROF_123" the uid becomes "123"; a code such as "ADDX"
                		// without that prefix is passed on unchanged.
                		intent.putExtra("uid", string.toString().replace("ADD-BOOK_PROF_", ""));
                		con.startActivity(intent);
                		((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
                		finish();
                	}
                	else{
                		 intent = new Intent(camerabarcode.this, book.class);
                		intent.putExtra("isbn", string.toString());
                		con.startActivity(intent);
                		((Activity) con).overridePendingTransition(R.anim.filp_r2li,R.anim.filp_r2lo);
                		finish();
                	}
                }
                
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus pass schedules the next one after 1000 ms, giving repeated
            // focusing while previewing stays true.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
}
