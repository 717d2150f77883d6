/*
 * Shows a screen where the user enters an email address and asks for a password reset. On send,
 * the address is checked against a pattern. If it passes, it is posted as the form field "email"
 * to the reset URL through a getFile task. The reply decides the outcome: a null or empty reply
 * shows an "err！" toast, a reply starting with "err" is shown as a toast, and anything else opens
 * a dialog whose button moves to the login screen. The action bar's top button returns to the
 * first screen, and both ways out finish this activity.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class forgetpass extends Activity {
	
	/**
	 * Holds this activity as a Context for the inner listeners, which also cast it back to
	 * Activity to set the transition animation.
	 */
	private Context con=this;
	private String FileURL = "https://www.bookshop.example/app/resetps.php" ;

	private EditText email;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.forgetpass);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled (true);    
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView bartitle=(TextView) findViewById(R.id.bartitle);
		bartitle.setText(R.string.book_title_forget);
		
		Button topbtn1 = (Button)actionBar.getCustomView().findViewById(R.id.topbtn1);
		  topbtn1.setOnClickListener(new View.OnClickListener(){
			  
			  @Override
				public void onClick(View arg0) {
				  	Intent intent = new Intent();
					intent.setClass(con, first.class);
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
					finish();
					Log.d("== forgetpass activity ===","back ");
				}
		  });
		  
		email=(EditText) findViewById(R.id.email);
		 //sendbtn ：點此送出，確認 email 格式後寄出重設密碼
		Button sendbtn=(Button) findViewById(R.id.sendbtn);		
		sendbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
								 
				// An address that fails the check does nothing: no request is sent and no message
				// is shown.
				if(isEmailValid(email.getText().toString())) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("email",email.getText().toString()));
					Log.d("== login activity ===",FileURL);
					
					//透過getFile 副程式連線，執行緒去執行網路動作
					getFile gbl = new getFile(forgetpass.this, forgetpass.this, FileURL , nameValuePairs){
					  protected void onPostExecute(String sResponse) {
					    // The super call hides the progress bar before the reply is handled;
					    // leaving it out would keep the bar on screen.
					    super.onPostExecute(sResponse);
						
						// Runs once the reply is in, after getFile has hidden its progress bar.
						if(sResponse == null || sResponse.isEmpty()){//沒有回傳的資料時，判斷資料抓取失敗
							Toast.makeText(con, "err！", Toast.LENGTH_SHORT).show();
						}else{
							// Only the first three characters are compared, so a reply such as
							// "err: no account" is shown whole in the toast.
							if(sResponse.substring(0, 3).matches("err")){
								Toast.makeText(con, sResponse, Toast.LENGTH_SHORT).show();
							}else{
								AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(con);    
								MyAlertDialog.setTitle(R.string.sysmsg);    
								MyAlertDialog.setMessage(R.string.forgetpassresult);    
								DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){    
									public void onClick(DialogInterface dialog, int which){    
										// 按下確定後切換至登入頁
										
										Intent intent = new Intent();
										intent.setClass(con, login.class);
										// Passes "login" under the "type" key so the login screen
										// knows which mode it was opened in.
										intent.putExtra("type","login");	
										con.startActivity(intent);
										((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
										finish();    
									}    
								};    
								MyAlertDialog.setNeutralButton(R.string.sure,OkClick);   
								MyAlertDialog.show();
							}
						}
					  }
					};
					gbl.execute();
					
				}
			}							
		});
	}
	
	/**
	 * 判斷 email 格式是否正確。
	 */
	public static boolean isEmailValid(String email) {
		   boolean isValid = false;
		   String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		   CharSequence inputStr = email;
		   Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
		   Matcher matcher = pattern.matcher(inputStr);
		   // matches() must cover the whole string, so an address with leading or trailing spaces
		   // is rejected.
		   if(matcher.matches()) {
		    isValid = true;
		   }
		   return isValid;
	}
	
}
