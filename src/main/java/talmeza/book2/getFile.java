/*
 * Sends a form POST off the main thread and passes the reply body on as a string. Callers subclass
 * it, override onPostExecute, call super first, then act on the reply, and start it with execute.
 * onPreExecute shows the activity's progressBar1 and, when the five-argument constructor asked for
 * it, a modal progress dialog. onPostExecute hides both. If the request throws, the result is
 * null.
 */
package talmeza.book2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class getFile extends AsyncTask<Void, Void, String> {
	private Context con;
	private Activity ac;
	private ProgressBar pb;
	private ProgressDialog dialog;
	private String FileURL;
	private List<NameValuePair> nameValuePairs;
	private boolean showdialog=false;
	
	  public getFile(Context c,Activity a,String f,List<NameValuePair> n){
		  con=c;
		  ac=a;
		  // The activity must already have a layout containing progressBar1, because the view is
		  // looked up once here and then used before and after the request.
		  pb=(ProgressBar) ac.findViewById(R.id.progressBar1);
		  FileURL=f;
		  nameValuePairs=n;
	  }
	  
	  public getFile(Context c,Activity a,String f,List<NameValuePair> n,boolean dia){
		  con=c;
		  ac=a;
		  pb=(ProgressBar) ac.findViewById(R.id.progressBar1);
		  FileURL=f;
		  nameValuePairs=n;
		  showdialog=dia;
	  }
	  
	  /**
	   * 執行前可以跑的副程式（app的mainThread）
	   */
	  protected void onPreExecute() {
	    //可以顯示進度條    
		  pb.setVisibility(View.VISIBLE);
		  if(showdialog){
			  dialog = ProgressDialog.show(con, con.getResources().getString(R.string.sysmsg),
						con.getResources().getString(R.string.loading), true);
		  }
	  }
	  /**
	    * 在背景執行緒送出 POST 並取得回覆字串，失敗時回傳 null
	    */
	  protected String doInBackground(Void... unused) {
	    String sResponse = null;
	    try {
	      HttpPost request = new HttpPost(FileURL);
	      request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
	      // With a null list, the POST is sent with no form body.
	      if(nameValuePairs!=null){
	    	  request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	      }
	      
	      //建構HTTP client 
	      HttpClient httpClient=new DefaultHttpClient();
	      // A protocol or I/O failure is caught here and leaves sResponse null, so the client
	      // shutdown below still runs.
	      try {
	    	    //送出request
	    	   HttpResponse response = httpClient.execute(request);
	    	    //取得回覆值
	    	    sResponse = EntityUtils.toString(response.getEntity());
	    	} catch (ClientProtocolException e) {
	    	    e.printStackTrace();
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
	      // Each task builds its own client, so its connection manager is shut down after the
	      // single request.
	      httpClient.getConnectionManager().shutdown();
	      
	      System.out.println(sResponse);
	    } catch (Exception e) {
	      System.out.println("err1");
	      sResponse = null;
	    }
	    return sResponse;
	  }
	  // Can use UI thread here
	  protected void onProgressUpdate(Void... item) {
	  }
	    
	  /**
	    * doInBackground 完成後執行，關閉進度顯示
	    */
	  protected void onPostExecute(String sResponse) {
		  // The dialog exists only when showdialog was set, so it is dismissed only in that case.
		  if(showdialog){
			  dialog.dismiss();
		  }
	      pb.setVisibility(View.INVISIBLE);
	  }
}
