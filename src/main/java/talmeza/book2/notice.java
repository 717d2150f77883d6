/*
 * Shows the active profile's notifications in a list that grows as the user scrolls. onCreate
 * reads uid and checkcode from the local profile table and posts them to the server. Each entry of
 * the JSON reply is appended to six parallel lists, which are then copied into the arrays that the
 * adapter reads by row position. Reaching the bottom of the list calls MyAdapter.add(), which asks
 * for more entries after min and parses them the same way. Whenever a parse meets an entry with
 * status "N", updatenotice sends min and max back with ac=R.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class notice extends Activity implements AbsListView.OnScrollListener{
	private String checkcode;
	private int uid;
	private ListView lv;
    private MyAdapter adapter;
    /**
     * Paging state for onScroll: previousTotal is the row count seen when the last load finished,
     * and loading stays true until the count grows past it.
     */
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private boolean more = true;
    private Context con = this;
    /**
     * Copies of the lists, rebuilt after every successful parse; getView indexes all six by the
     * same position, so they must always have equal length.
     */
    private String[] id,nick,imgpath,nid,status,content;
    /**
     * Static, so it is shared by every instance of this screen; showdialog tells onResume whether
     * a row click left the dialog open.
     */
    private static ProgressDialog dialog;
    private static boolean showdialog = false;
    private ArrayList<String> idArrayList = new ArrayList<String>();
	private ArrayList<String> nickArrayList = new ArrayList<String>();
	private ArrayList<String> imgArrayList = new ArrayList<String>();
	private ArrayList<String> nidArrayList = new ArrayList<String>();
	private ArrayList<String> statusArrayList = new ArrayList<String>();
	private ArrayList<String> contentArrayList = new ArrayList<String>();
	private boolean update = false;
	/**
	 * min becomes the nid of the last entry parsed and is the paging cursor sent as "beg"; max is
	 * the nid of the first "N" entry in a parse; both stay "0" until an entry arrives.
	 */
	private String max = "0",min="0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout3);
        TextView bartitle = (TextView) findViewById(R.id.bartitle);
        bartitle.setText(R.string.notice);
        
        Button topbtn1 = (Button) actionBar.getCustomView().findViewById(
                R.id.topbtn1);
        topbtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                notice.this.onBackPressed();
                overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
            }
          });
        
        DBHelper DH;
        // Takes the active profile with the highest listnum; if no row matches, uid stays 0 and
        // checkcode stays null, and these are still sent.
        DH = new DBHelper(con, 1, 1);
        Cursor cursor = DH.getReadableDatabase().rawQuery(
                "select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?",
                new String[] { "1" });
        if (cursor.moveToNext()) {
        	uid = cursor.getInt(0);
        	checkcode = cursor.getString(1);
        }
        cursor.close();
        DH.close();
        
        // When offline no request is made, so the list is never attached and scrolling never
        // pages.
        if (checkInternet.isOnline(con)) {
			String FileURL = "https://www.shelfapp.example/app/getnotifi.php";
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    		nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
            nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
            getFile gbl = new getFile(this,this,FileURL,nameValuePairs){
              protected void onPostExecute(String sResponse) {
                super.onPostExecute(sResponse);
			try {
				// A reply that is not JSON, or whose suc is not exactly "suc", leaves the lists
				// and arrays unchanged.
				if(function.isJson(sResponse)) {
		            JSONObject jObject = new JSONObject(sResponse);
		            String suc = jObject.getString("suc");
					if(suc.matches("suc")) {
						String maindata = jObject.getString("maindata");
						
						JSONObject jo = new JSONObject(maindata);
						// Entries are keyed "k0", "k1", ... up to length()-1; a missing key throws
						// JSONException, which skips the array rebuild, so the rows already
						// appended stay in the lists only.
						for(int i=0;i<jo.length();i++) {
							String js = jo.getString("k"+i);
							JSONObject jsc = new JSONObject(js);
							
							// every field is read before any list grows, so an entry that lacks one leaves
							// the lists aligned
							String[] row = { jsc.getString("id"), jsc.getString("nick"), jsc.getString("nid"),
									jsc.getString("status"), jsc.getString("content") };
							idArrayList.add(row[0]);
							nickArrayList.add(row[1]);
							// empty entry keeps imgpath aligned with the other arrays
							if(!jsc.isNull("img")) imgArrayList.add(jsc.getString("img"));
							else imgArrayList.add("");
							nidArrayList.add(row[2]);
							statusArrayList.add(row[3]);
							contentArrayList.add(row[4]);
							// Overwritten on every entry, so after the loop min is the nid of the
							// last entry in this reply.
							min = jsc.getString("nid");
							// The update flag lets only the first "N" entry of a reply set max; it
							// is cleared again after updatenotice is sent.
							if(jsc.getString("status").matches("N") && !update) {
								update = true;	
								max = jsc.getString("nid");
							}
						}
						id = idArrayList.toArray(new String[idArrayList.size()]);
						nick = nickArrayList.toArray(new String[nickArrayList.size()]);
						imgpath = imgArrayList.toArray(new String[imgArrayList.size()]);
						nid = nidArrayList.toArray(new String[nidArrayList.size()]);
						status = statusArrayList.toArray(new String[statusArrayList.size()]);
						content = contentArrayList.toArray(new String[contentArrayList.size()]);
						// At most one mark request is sent per reply, covering nids from min to
						// max.
						if(update) {
							
							updatenotice(min,max);
							update = false;
						}				
					}
				}				
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        // min or max leaves "0" only when an entry was parsed, so an empty or failed reply never
        // attaches the list.
        if(content != null && (!min.matches("0") || !max.matches("0"))) {
	        lv = (ListView) findViewById(R.id.listView1);
	        adapter = new MyAdapter(notice.this);
	
	        lv.setAdapter(adapter);
	        // Set only after the adapter exists, because onScroll calls adapter.add().
	        lv.setOnScrollListener(notice.this);
        }
              }
            };
            gbl.execute();
    	}	
    }
    
    /**
     * Posts ac=R with mn and mx for the active profile; the reply is parsed but nothing else
     * changes, so the rows already shown keep their old status.
     */
    void updatenotice(String min,String max) {
    	if (checkInternet.isOnline(con)) {
			String FileURL = "https://www.shelfapp.example/app/getnotifi.php";
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
    		nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
            nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
            nameValuePairs.add(new BasicNameValuePair("ac","R"));
            nameValuePairs.add(new BasicNameValuePair("mn",min));
            nameValuePairs.add(new BasicNameValuePair("mx",max));
            getFile gbl = new getFile(this,this,FileURL,nameValuePairs){
              protected void onPostExecute(String sResponse) {
                super.onPostExecute(sResponse);
			try {
				if(function.isJson(sResponse)) {
		            JSONObject jObject = new JSONObject(sResponse);
		            String suc = jObject.getString("suc");
					if(suc.matches("suc")) {		
					}
				}				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
              }
            };
            gbl.execute();
    	}	
    }

    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Example: previousTotal 0, first layout with 10 rows gives loading=false,
		// previousTotal=10, currentPage=1; a later page of 5 rows raises the count to 15 and
		// unlocks the next load the same way.
		if(loading) {
			if(totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
		} 
		// Fires when the last row is visible; if every row fits on screen, the first callback
		// already asks for a page. A reply with no new entries never raises the count, so loading
		// stays true and paging stops.
		if(!loading && (firstVisibleItem+visibleItemCount == totalItemCount)) {
			Log.d ("list bottom","Loading..........");
			
			// add() only starts the request; this notify runs before any new data arrives, and
			// add() notifies again once the reply is parsed.
			adapter.add();
            adapter.notifyDataSetChanged();
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

    private class MyAdapter extends BaseAdapter {

        private class Item {
            final String name;
            final int drawableId;

            Item(String name, int drawableId) {
                this.name = name;
                this.drawableId = drawableId;
            }
        }

        private List<Item> items = new ArrayList<Item>();

        private LayoutInflater inflater;
        private Context context;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Requests the entries after min, appends them to the shared lists with the same parsing
         * as onCreate, rebuilds the arrays, and may call updatenotice.
         */
        public void add() {       
        	Log.w("StudentAdapter", "add");
        	
        	if(more && checkInternet.isOnline(con)) {
        		String FileURL = "https://www.shelfapp.example/app/getnotifi.php";
        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        		nameValuePairs.add(new BasicNameValuePair("u",String.valueOf(uid)));
                nameValuePairs.add(new BasicNameValuePair("cc",checkcode));
                // beg is the nid of the last row already loaded, so each page continues from where
                // the previous one ended.
                nameValuePairs.add(new BasicNameValuePair("beg",min));
                getFile gbl = new getFile(notice.this,notice.this,FileURL,nameValuePairs){
                  protected void onPostExecute(String sResponse) {
                    super.onPostExecute(sResponse);
				try {
					if(function.isJson(sResponse)) {
			            JSONObject jObject = new JSONObject(sResponse);
			            String suc = jObject.getString("suc");
						if(suc.matches("suc")) {
							String maindata = jObject.getString("maindata");
							
							JSONObject jo = new JSONObject(maindata);
							for(int i=0;i<jo.length();i++) {
								String js = jo.getString("k"+i);
								JSONObject jsc = new JSONObject(js);
								
								// every field is read before any list grows, so an entry that lacks one leaves
								// the lists aligned
								String[] row = { jsc.getString("id"), jsc.getString("nick"), jsc.getString("nid"),
										jsc.getString("status"), jsc.getString("content") };
								idArrayList.add(row[0]);
								nickArrayList.add(row[1]);
								// empty entry keeps imgpath aligned with the other arrays
								if(!jsc.isNull("img")) imgArrayList.add(jsc.getString("img"));
								else imgArrayList.add("");
								nidArrayList.add(row[2]);
								statusArrayList.add(row[3]);
								contentArrayList.add(row[4]);
								min = jsc.getString("nid");
								if(jsc.getString("status").matches("N") && !update) {
									update = true;	
									max = jsc.getString("nid");
								}
							}
							id = idArrayList.toArray(new String[idArrayList.size()]);
							nick = nickArrayList.toArray(new String[nickArrayList.size()]);
							imgpath = imgArrayList.toArray(new String[imgArrayList.size()]);
							nid = nidArrayList.toArray(new String[nidArrayList.size()]);
							status = statusArrayList.toArray(new String[statusArrayList.size()]);
							content = contentArrayList.toArray(new String[contentArrayList.size()]);
							if(update) {
								
								updatenotice(min,max);
								update = false;
							}
							
							
						}
					}	
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs whether or not the parse succeeded, so the list always redraws from the
				// current arrays.
				notifyDataSetChanged();
                  }
                };
                gbl.execute();
        	}

        	
        	
        }

        @Override
        public int getCount() {
            // Safe to read here only because the adapter is created after content has been filled.
            return content.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not row data; callers read the arrays directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.notice_item, parent, false);
            final int ii = position;
            ImageView img = (ImageView) v.findViewById(R.id.imageView1);
            // The cached cover for a row is "<id>.jpg" in "+book" on external storage.
            File bookdir = new File(Environment.getExternalStorageDirectory() + "/+book");
            File bookimg = new File(bookdir, id[ii]+".jpg");
			String bookimgpath = bookimg.getPath();
			// Refused paths get neither the cached image nor a download.
			boolean inBookDir = isInsideFolder(bookdir, bookimg);
			if(inBookDir && bookimg.exists()) {
				Bitmap imgbm= BitmapFactory.decodeFile(bookimgpath);
				img.setImageBitmap(imgbm);
			}
			else if(inBookDir && !imgpath[position].matches("") && imgpath[position].substring(0, 4).matches("http")) {
				DownloadImageTask dit = new DownloadImageTask(context,img,id[ii]);
				dit.execute(imgpath[position]);
			}
			
			TextView name = (TextView) v.findViewById(R.id.textView1);
			
            name.setText(content[ii]);

			// Opens personal for this row's id and leaves the loading dialog up; onResume closes
			// it when this screen returns.
			v.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	dialog = ProgressDialog.show(con, "", 
                             "Loading...", true);
    		    	showdialog = true;
    		        Intent intent = new Intent(con, personal.class);
    	            intent.putExtra("uid", id[ii]);
    	            con.startActivity(intent);
    	            ((Activity)con).overridePendingTransition( R.anim.filp_r2li,R.anim.filp_r2lo );
    		    }
    	    });
			
            return v;
        }
    }
    
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator is appended so that a sibling such as "+bookx" does not count as inside "+book".
	 * An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Without the showdialog check, dialog could be null on the first resume.
	    if(showdialog) {
	    	dialog.dismiss();
	    	showdialog = false;
	    }
	    
	}

}
