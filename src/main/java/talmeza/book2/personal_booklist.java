/*
 * Shows a grid of book categories, each cell with the category name and up to three cover images.
 * When the "my" extra is absent or anything but exactly "N", categories come from the local MyCate
 * table and covers from the user's own books, read from external storage or downloaded; otherwise
 * they come from the JSON in the "cate_string" extra and each cover is downloaded. onCreate fills
 * parallel category arrays, then MyAdapter reads them by grid position and records each cell's
 * cover views. Tapping a cell opens booklist_books, and the edit button, kept only for the user's
 * own categories, opens booklist_edit.
 */
package talmeza.book2;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class personal_booklist extends Activity{
	
	private Context con=this;
	private String uid;
	// no categories until a reply or the local table gives some
	private String [] cate_id=new String[0],cate_name,cate_secret,img0,img1,img2;
	private GridView gv;
	/**
	 * Three cover views per grid position, sized to cate_id.length at the end of onCreate and
	 * filled in by getView.
	 */
	private ImageView [] imgg1,imgg2,imgg3;
	/**
	 * First visible grid position and its first child's top from the previous scroll-state change,
	 * compared with the current values to tell which way the grid moved.
	 */
	private int mPosition = 0;
	private int mOffset = 0;
	private VerticalScrollview myScroll;
	private String cate_string;
	/**
	 * Picks the data source in onCreate and the image source in getView, and decides the "my"
	 * extra passed on when a cell is tapped.
	 */
	private boolean my=true;
	
	protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_booklist);
		Log.d("== personal ===", "1");
		Intent in=getIntent();
		uid=in.getStringExtra("uid");
		if(in.getStringExtra("cate_string")!=null){
			cate_string=in.getStringExtra("cate_string");
		}
		if(in.getStringExtra("my")!=null){
			Log.d("== personal my ===",in.getStringExtra("my"));
			// matches needs the whole string to match, so only exactly "N" switches to another
			// user's lists.
			if(in.getStringExtra("my").matches("N")){
				my=false;
			}
		}
		
		if(my){
			ArrayList<String> id=new ArrayList<String>();
			ArrayList<String> name=new ArrayList<String>();
			ArrayList<String> secret=new ArrayList<String>();
			DBHelper DH2=new DBHelper(con,2,2);
			// Rows come back ordered by cate_id, so grid position follows that order.
			Cursor cursor=DH2.getReadableDatabase().rawQuery("select cate_id,cate_name,cate_secret from MyCate order by cate_id",null);
			while(cursor.moveToNext()){
				id.add(cursor.getString(0));
				name.add(cursor.getString(1));
				secret.add(cursor.getString(2));
			}
			DH2.close();
			cate_id=id.toArray(new String [id.size()]);
			cate_name=name.toArray(new String [name.size()]);
			cate_secret=secret.toArray(new String [secret.size()]);
		}
		else{
			try {
				ArrayList<String> id=new ArrayList<String>();
				ArrayList<String> name=new ArrayList<String>();
				ArrayList<String> im0=new ArrayList<String>();
				ArrayList<String> im1=new ArrayList<String>();
				ArrayList<String> im2=new ArrayList<String>();
				// If cate_string is missing or not JSON, nothing is assigned and cate_id stays
				// empty, giving a grid with no cells.
				if(function.isJson(cate_string)){
					JSONObject jObject = new JSONObject(cate_string);
					// Both values are unused, but getString throws when a key is missing, which
					// aborts the whole parse and leaves the arrays empty.
					jObject.getString("suc");
					jObject.getString("msg");
					String  maindata = jObject.getString("maindata");
					JSONObject  jo = new JSONObject(maindata);
					// Entries must be keyed c0, c1 and so on with no gap: a maindata of length 3
					// is read as c0, c1, c2, and a missing c1 throws, dropping every category
					// because the arrays are only assigned after the loop.
					for(int i=0 ; i < jo.length() ; i++){
						String js=jo.getString("c"+i);
						Log.d("== personal3 js ===",""+js);
						JSONObject  jsc = new JSONObject(js);
						id.add(jsc.getString("cate_id"));
						name.add(jsc.getString("cate_name"));
						// A null is added for an absent or JSON-null image so img0 to img2 stay
						// aligned with cate_id by index.
						if(!jsc.isNull("img0")){
							im0.add(jsc.getString("img0"));
						}
						else
							im0.add(null);
						if(!jsc.isNull("img1")){
							im1.add(jsc.getString("img1"));
						}
						else
							im1.add(null);
						if(!jsc.isNull("img2")){
							im2.add(jsc.getString("img2"));
						}
						else
							im2.add(null);
					}
					cate_id=id.toArray(new String [id.size()]);
					cate_name=name.toArray(new String [name.size()]);	
					img0=im0.toArray(new String [im0.size()]);	
					img1=im1.toArray(new String [im1.size()]);	
					img2=im2.toArray(new String [im2.size()]);		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		gv=(GridView)findViewById(R.id.gridViewContacts);
		
		gv.setAdapter(new MyAdapter(this));
		// Requires this activity to be hosted by a parent activity whose layout holds scrollView1;
		// the grid's scrolling moves that outer view.
		myScroll = (VerticalScrollview) getParent().findViewById(R.id.scrollView1);
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Runs only when the scroll state changes, comparing the first visible
					// position and its top offset with the pair saved last time.
					int position = gv.getFirstVisiblePosition();
					int offset = 0;
                    View v = gv.getChildAt(0);
                    if(v!=null) offset = v.getTop();
                    
					// scrolled back up (or stayed): move the outer scroll view down
					if( mPosition > position || (mPosition == position && mOffset >= offset) ) {
						myScroll.post(new Runnable() {
							public void run() { 
								Log.d("== personal ===","go top" ); 
								myScroll.fullScroll(ScrollView.FOCUS_DOWN);}
						});	
					}
					else if(position==0&&offset==0){
						Log.d("== personal ===","top" );
						myScroll.post(new Runnable() {
							public void run() { 
								Log.d("== personal ===","go top" ); 
								myScroll.fullScroll(ScrollView.FOCUS_UP);}
						});	
					}
					// Saved in every case so the next state change compares against this one.
					mPosition = position;
					mOffset = offset;
				}
			});
		// getView writes into these arrays; it runs when the grid lays out its cells, after
		// onCreate returns.
		imgg1=new ImageView[cate_id.length];
		imgg2=new ImageView[cate_id.length];
		imgg3=new ImageView[cate_id.length];
	}
	
	public void onPause(){
		super.onPause();
		Log.d("ps", "onpause");
	}
	
	private class MyAdapter extends BaseAdapter {

		private List<Item> items = new ArrayList<Item>();
		private LayoutInflater inflater;
		private Context context;
		public MyAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			this.context = c;
		}
		
		public int getCount() {
			// cate_id sets the cell count, so every other category array must be at least as long.
			return cate_id.length;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			// Final copy of position for the click listeners below.
			final int ii=position;
			
			// A new cell is inflated on every call, and its three cover views replace this
			// position's entries in imgg1 to imgg3.
			LinearLayout v = (LinearLayout)inflater.inflate(R.layout.personal_booklist_item, parent,false);
			ImageView lock = (ImageView) v.findViewById(R.id.imageView4);
			TextView catename=(TextView)v.findViewById(R.id.textView1);
			catename.setText(cate_name[position]);
			imgg1[position]=(ImageView) v.findViewById(R.id.imageView1);
			imgg2[position]=(ImageView) v.findViewById(R.id.imageView2);
			imgg3[position]=(ImageView) v.findViewById(R.id.imageView3);
			Cursor cursor;
			Button edit =(Button) v.findViewById(R.id.button1);
			int count=0;
			//把三本書的圖拿出來
			if(my){
				// Only a value of exactly "Y" shows the lock icon.
				if(cate_secret[position].matches("Y")){
					lock.setVisibility(View.VISIBLE);
				}
				DBHelper DH2=new DBHelper(con,2,2);
				// group by r.isbn keeps each book once and limit 3 matches the three cover slots,
				// so count ends between 0 and 3.
				cursor=DH2.getReadableDatabase().rawQuery("select b.book_image,b.isbn from MyCateRelation r,MyBookList b where r.cate_id=? and r.isbn=b.isbn group by r.isbn limit 3",
						new String [] {cate_id[position]});
				File bookimg;
				String bookimgpath;
				while(cursor.moveToNext()){
					// Column 1 is the isbn and column 0 the stored image URL; a cached cover is
					// looked for under external storage as /+book/<isbn>.jpg.
					bookimg = new File(Environment.getExternalStorageDirectory()+ "/+book/"+cursor.getString(1) +".jpg");
					bookimgpath=Environment.getExternalStorageDirectory()+ "/+book/"+cursor.getString(1) +".jpg";
					if(count==0){
						if(bookimg.exists()){
							Bitmap imgbm = BitmapFactory.decodeFile(
									bookimgpath, function.getBitmapOptions(3));
							imgg1[position].setImageBitmap(imgbm);
						}
						else if(cursor.getString(0).startsWith("http")){ 
							new DownloadImageTask(context,imgg1[position],cursor.getString(1))
							.execute(new String[]{cursor.getString(0)});
							
						}
					}
					else if(count==1){
						if(bookimg.exists()){
							Bitmap imgbm = BitmapFactory.decodeFile(
									bookimgpath, function.getBitmapOptions(3));
							imgg2[position].setImageBitmap(imgbm);
						}
						else if(cursor.getString(0).startsWith("http")){ 
							new DownloadImageTask(context,imgg2[position],cursor.getString(1))
							.execute(new String[]{cursor.getString(0)});
							
						}
					}
					else if(count==2){
						if(bookimg.exists()){
							Bitmap imgbm = BitmapFactory.decodeFile(
									bookimgpath, function.getBitmapOptions(3));
							imgg3[position].setImageBitmap(imgbm);
						}
						else if(cursor.getString(0).startsWith("http")){ 
							new DownloadImageTask(context,imgg3[position],cursor.getString(1))
							.execute(new String[]{cursor.getString(0)});
							
						}
					}
					count++;
				}
				cursor.close();
				DH2.close();
			}
			else{
				// Another user's categories can't be edited here, so the edit button is removed
				// from the layout.
				edit.setVisibility(View.GONE);
				// Covers fill the slots from the first, so the slots kept shown below hold them.
				ImageView[] slots={imgg1[position],imgg2[position],imgg3[position]};
				// Example: with img0 null and img1 and img2 set, img1 goes to slot 0, img2 to slot
				// 1, count becomes 2, and only the third slot is hidden below.
				if(img0[position]!=null){ 
					new DownloadImageTask(context,slots[count])
					.execute(new String[]{img0[position]});
					count++;
				}
				if(img1[position]!=null){ 
					new DownloadImageTask(context,slots[count])
					.execute(new String[]{img1[position]});
					count++;
				}
				if(img2[position]!=null){ 
					new DownloadImageTask(context,slots[count])
					.execute(new String[]{img2[position]});
					count++;
				}
				
			}
			// Slots from index count onward are hidden with INVISIBLE, so they keep their space
			// and the cells stay the same size.
			if(count<1){
				imgg1[position].setVisibility(View.INVISIBLE);
				imgg2[position].setVisibility(View.INVISIBLE);
				imgg3[position].setVisibility(View.INVISIBLE);
			}
			else if(count<2)
			{
				imgg2[position].setVisibility(View.INVISIBLE);
				imgg3[position].setVisibility(View.INVISIBLE);
			}
			else if(count<3)
			{
				imgg3[position].setVisibility(View.INVISIBLE);
			}
		
			
			LinearLayout blist = (LinearLayout)v.findViewById(R.id.blist);
			blist.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(con,booklist_books.class);
					intent.putExtra("cate_id", cate_id[ii]);
					intent.putExtra("uid", uid);
					// The same mode is passed on so the opened list shows own or another user's
					// books; both buttons start their activity with request code 1.
					if(my)
						intent.putExtra("my", "Y");
					else
						intent.putExtra("my", "N");
					personal_booklist.this.startActivityForResult(intent, 1);
					((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				}
			});
			edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent(con,booklist_edit.class);
					intent.putExtra("cate_id", cate_id[ii]);
					personal_booklist.this.startActivityForResult(intent, 1);
					((Activity)con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				}
			});
			
			return v;
		}
		
		private class Item {
			final String name;
			Item(String name, int drawableId) {
				this.name = name;
			}
		}
	}
}
