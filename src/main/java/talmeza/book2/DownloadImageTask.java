/*
 * Loads a book cover off the UI thread and shows it in an ImageView. When an isbn is set,
 * doInBackground first looks for <isbn>.jpg in the +book folder on external storage and skips the
 * network if that file is there. Otherwise it fetches an http URL, decodes it and writes a JPEG
 * copy to that path. The down flag set in doInBackground then tells onPostExecute whether to show
 * the downloaded bitmap or to decode the cached file.
 */
package talmeza.book2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	 private ImageView bmImage;
	 private Context c;
	 private ProgressDialog mDialog;
	 private String bookimgpath;
	 private int itemb = 0;
	 private String isbn;
	 private boolean down=true;
	
	 
	 
	 public DownloadImageTask(Context con, ImageView bmImage) {
		 this.bmImage = bmImage;
		 c=con;
	 }
	 	
	 
	 public DownloadImageTask(Context con, ImageView bmImage,String isbn) {
	        this.bmImage = bmImage;
	        c=con;
	        this.isbn=isbn;
	 }
	 
	 /**
	  * A positive itemBackground switches onPostExecute to a fixed-size gallery cell with that
	  * resource as its background.
	  */
	 public DownloadImageTask(Context con, ImageView bmImage,String isbn,int itemBackground) {
	        this.bmImage = bmImage;
	        c=con;
	        itemb=itemBackground;
	 }
 
    
     @Override
     protected void onPreExecute() {
    	 
     } 

     protected Bitmap doInBackground(String... urls) {
         String urldisplay = urls[0];
         Bitmap bitmap = null;
         File folder = new File(Environment.getExternalStorageDirectory() + "/+book/");
         
         File bookimg =new File(Environment.getExternalStorageDirectory() + "/+book/" + isbn + ".jpg");
         bookimgpath= Environment.getExternalStorageDirectory() + "/+book/" + isbn + ".jpg";
         boolean success = true;
         // Without an isbn the cache is neither checked nor written, and down stays true.
         if (isbn!=null) {
	         if (!folder.exists()) {
	             success = folder.mkdir();
	         }
	          
	         if (success) {
	             if (bookimg.exists()) {
	            	 down=false;
	             }
	         } else {
	        	 down=true;
	         }
         }
         
         // Only non-empty URLs whose first four characters are http are fetched; anything else
         // returns null.
         if (down && !urldisplay.matches("") && urldisplay.substring(0, 4).matches("http")) {  
           
             
 	            
 	            try {
 	                InputStream in = new URL(urldisplay).openStream();
 	                bitmap = BitmapFactory.decodeStream(in, null, function.getBitmapOptions(1));
 	                in.close();
 	                
 	                // The cover is saved at JPEG quality 90; any exception in the fetch or the
 	                // save is logged, and whatever bitmap was decoded is still returned.
 	                if (down && isbn!=null) {
 	                	FileOutputStream out = new FileOutputStream(bookimg);
 	                	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
 	                	 
 	                	out.flush();  
 	                	out.close();  
 	                }
 	            } catch (Exception e) {
 	                Log.e("Error", "image download error");
 	                Log.e("Error", e.getMessage());
 	                e.printStackTrace();
 	            }
 	      
        	 
         }

          
         return bitmap;
     }
     
     protected void onPostExecute(Bitmap result) {
    	
    	 if (result != null) {
    		 bmImage.setBackgroundResource(0);
    	 }
         if (down) {
	         if (result != null)
	         	bmImage.setImageBitmap(result);
         } else {
        	 // A cache hit ignores result and decodes the saved file instead.
        	 bmImage.setBackgroundResource(0);
         	Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath,function.getBitmapOptions(1));
         	bmImage.setImageBitmap(imgbm);
         }
         
         if (itemb > 0) {
        	 bmImage.setScaleType(ImageView.ScaleType.FIT_XY);
        	 // The cell is 120 by 168 dp, converted to pixels through function.dpToPx.
        	 bmImage.setLayoutParams(new Gallery.LayoutParams(function.dpToPx(c, 120),function.dpToPx(c, 168)));
        	 bmImage.setBackgroundResource(itemb);
         }
     	}
     
}
