/*
 * Downloads a database file over HTTP and then signs the user in. The constructor removes any old
 * file at dbpath. doInBackground sends the form body built by getQuery, copies the response into
 * dbpath, and returns that path only when the copy has finished. onPostExecute turns a null result
 * into an error toast; on success it writes a ModifyLog row to MyBook.db and replaces the current
 * Activity with first. The Context passed in must be an Activity, since it is cast to finish
 * itself.
 */
package talmeza.book2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

 /**
  * POSTs params to sUrl[0], streams the response into dbpath, then, when the download is whole,
  * records a MyCate change in MyBook.db and opens the first screen.
  */
 class Downloaddb extends AsyncTask<String, Integer, String> {  
	 
	    private Context con;
	    private String dbpath;
	    private List<NameValuePair> params;
	    private String username;
		private boolean test = false;
	    
		    public Downloaddb(Context c,String fn,List<NameValuePair> l,String un,boolean test) {
		        con = c;
		        dbpath=fn;
		        params=l;
		        username=un;
		        this.test=test;
		        
				// Any earlier file at dbpath is removed when the task is built, before the request
				// is sent; the result of the delete is only logged.
				File file = new File(dbpath);
		    	if (file.exists()) {
					boolean f=file.delete();
					Log.d("== downloaddb ===", "delete: " + f);
		    	}
		        
		    }
		    
		    @Override
		    protected String doInBackground(String... sUrl) {
		        try {
		                
		        		URL url = new URL(sUrl[0]);
		                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		                connection.setDoInput(true);
		                // Output must be enabled before getOutputStream so the params can go out
		                // as a POST body, and that body is written before connect and
		                // getContentLength.
		                connection.setDoOutput(true);
		                connection.setRequestMethod("POST");
		                connection.setUseCaches(false);
		                connection.setRequestProperty("Accept-Encoding", "none"); //會影響回傳的檔案大小
		                
		                Log.d("== log pa ===", getQuery(params));
			            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			            dos.write(getQuery(params).getBytes());
			            dos.close();
		               
		                connection.connect();

		                // this will be useful to display download percentage
		                // might be -1: server did not report the length
		                int fileLength = connection.getContentLength();            
		                Log.d("== log file ===", String.valueOf(fileLength));
		                // download the file
		                InputStream input = connection.getInputStream();
		                BufferedInputStream b=new BufferedInputStream(input);
		                OutputStream output = new FileOutputStream(dbpath);
		               
		                
		                byte data[] = new byte[1024];
		                long total = 0;
		                int count;
		                // Copies in 1 KB chunks; progress is total*100/fileLength, so 512 of 2048
		                // bytes gives 25.
		                while ((count = b.read(data)) != -1) {
		                    total += count;
		                    Log.d("== log count ===", String.valueOf(count));
		                    // publishing the progress....
		                    publishProgress((int) (total * 100 / fileLength));
		                    output.write(data, 0, count);
		                }
		                
		                
		                // Streams are closed only on the normal path; any exception jumps to the
		                // catch and the method returns null.
		                output.flush();  
		        		output.close();  
		        		b.close();
		        		// only a whole download counts as done
		        		return dbpath;
		               
		                
		        }
		        catch(Exception e){
		        	e.printStackTrace();
		        }
		        return null;
		    }
		    
		    protected void onPostExecute(String recieve) {
		    	// A failed download is no sign-in: the error is shown and this screen stays.
		    	if (recieve == null) {
		    		Toast.makeText(con, R.string.errmsg4, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
		    	Log.d("== login activity ===", "download ok");
		    	
				// ty 2 with dbnum 2 opens MyBook.db, so a first open creates the price-list tables
				// and the three default categories before the log row is written.
				DBHelper DH2 = new DBHelper(con, 2,2); // 開啟我的比價清單DB
				SQLiteDatabase db2 = DH2.getWritableDatabase();
				
				ContentValues values2 = new ContentValues();
				String date = String.valueOf(System.currentTimeMillis());
				values2.put("table_name","MyCate");
				values2.put("time",date);
				values2.put("act","I");
				db2.insert("ModifyLog", null, values2);
				
				Toast.makeText(con, username+con.getResources().getString(R.string.loginsucc), Toast.LENGTH_SHORT).show();
				
				Cursor text = DH2.getReadableDatabase().rawQuery("select count(*) from MyCateRelation where cate_id=? ", new String[] { "1" });
				text.moveToFirst();
				text.getInt(0); 
				text.close();
				DH2.close();
				

				Toast.makeText(con, con.getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
				
				Log.d("== log test ===", "true");
				// The cast needs con to be an Activity; finishing it removes the current screen
				// after first is started with the flip animation.
				con.startActivity(new Intent(con,first.class));
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo); 
				((Activity) con).finish();
				
		    }
		    
		    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
		    {
		        StringBuilder result = new StringBuilder();
		        boolean first = true;

		        // The first flag keeps a leading & off: pairs (a,1) and (b,2) give a=1&b=2, and an
		        // empty list gives an empty body. Names and values are appended as given, with no
		        // URL encoding.
		        for (NameValuePair pair : params)
		        {
		            if (first)
		                first = false;
		            else
		                result.append("&");

		            result.append(pair.getName());
		            result.append("=");
		            result.append(pair.getValue());
		        }

		        return result.toString();
		    }
		}
