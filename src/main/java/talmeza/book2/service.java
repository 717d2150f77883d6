/*
 * Shows the app's privacy and service terms page in a WebView, loaded from the network each time
 * the screen is created. The bar button goes back with the same flip animation as the other
 * screens.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class service extends Activity {
	private Context con = this;
    private WebView webView;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);
        //about actionbar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	actionBar.setCustomView(R.layout.abs_layout3); 
    	((TextView) this.findViewById(R.id.bartitle)).setText(R.string.service);
    	Button topbtn1=(Button)actionBar.getCustomView().findViewById(R.id.topbtn1);	
    	topbtn1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				// Leaving first and then overriding the transition makes the flip animation
				// replace the default exit animation.
				service.this.onBackPressed();
    			overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
    		});
        //define variable
	    webView = (WebView) findViewById(R.id.web);
	    webView.getSettings();
	    // The page is fetched over the network, so what appears depends on connectivity when the
	    // screen opens.
	    webView.loadUrl("http://legal-pages.example/privacyandservice.html");
    }
    
  
}
