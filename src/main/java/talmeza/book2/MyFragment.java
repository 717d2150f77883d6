/*
 * Shows one category of new books from the local newbooklist table in a pull-to-refresh list. The
 * category number comes from the current_page argument. showbooklist copies the rows into parallel
 * arrays that share one index per book, and MyAdapter builds each row from those arrays. Pulling
 * from either end waits one second and then runs updatelist with the page, list, adapter and this
 * fragment. Tapping a row or its cover opens the book through Main.gobook with that book's isbn. A
 * cover is read from external storage under /+book/<isbn>.jpg, or downloaded when no such file
 * exists and the stored path is a web address.
 */
package talmeza.book2;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyFragment extends Fragment {
	
	/**
	 * Created in onCreateView and closed at its end; showbooklist has to run in between.
	 */
	private DBHelper DH= null;
	private ProgressBar pb;
	private LinearLayout ll1;
	private PullToRefreshListView lv;
	private MyAdapter Adapter;
	private View v;

	//=== infomation ===
	private String today;
	/**
	 * Parallel arrays of equal length: index i in each one belongs to the i-th row read from
	 * newbooklist.
	 */
	private String[] bnamelist,publishlist,authorlist,gradelist,ratelist,tablename,isbnlist,imgpath,readerlist,reviewlist;
	private static ProgressDialog dialog;	
	private String FileURL = "http://books.example/app/get_newlist.php";
	/**
	 * mCurrentPage is the category number bound into the newbooklist query.
	 */
	private int uid=0,mCurrentPage;
	/**
	 * One slot per book, null until getView fills that position.
	 */
	private ImageView[] img;
		
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// Keeps this instance and its arrays across configuration changes instead of rebuilding
    	// them.
    	setRetainInstance(true);
    	// The fragment must be created with an arguments bundle; without a current_page entry the
    	// page is 0.
    	mCurrentPage = getArguments().getInt("current_page", 0);
    }	
    
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle instanceState) {		
		final Context con= getActivity();
		
		v = inflater.inflate(R.layout.myfragment_layout, container, false);
			
		DH = new DBHelper(con,1,1);
		lv = new PullToRefreshListView(v.getContext());
		
        // BOTH lets the user pull from the top and from the bottom, and both run the same update.
        lv.setMode(PullToRefreshBase.Mode.BOTH);
   
        // Set a listener to be invoked when the list should be refreshed.
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
            	   new Handler().postDelayed(new Runnable() {

                       @Override
                       public void run() {
                   		new updatelist(con,MyFragment.this.mCurrentPage,lv,Adapter,MyFragment.this).execute();
                         
                       }
                   }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	 new Handler().postDelayed(new Runnable() {

                     @Override
                     public void run() {
                 		new updatelist(con,MyFragment.this.mCurrentPage,lv,Adapter,MyFragment.this).execute();
                       
                     }
                 }, 1000);
            }

        });
		
		
		// Must run before the adapter is attached, because getCount reads bnamelist.length.
		showbooklist();	 
		
		ll1=(LinearLayout)v.findViewById(R.id.ll1);
		ll1.addView(lv);		
		 
		Adapter = new MyAdapter(con);
		lv.setAdapter(Adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
									{
										public void onItemClick(AdapterView<?> parent, View view,int position,long id)
										{	
										String Str = String.valueOf(position);
										Log.d("item",Str+" ");	
									     // List positions count one header row ahead of the books,
									     // so position 1 maps to isbnlist[0].
									     position--;
										Main.gobook(isbnlist[position], con);	
										return;

										}
								     }
										       );
		// The cursor is already closed, so the helper is no longer needed once the arrays are
		// filled.
		DH.close();
		return v;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.d("ps","onpause");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	
		// Walks every book slot and clears the image of each cover view that getView filled; slots
		// never shown stay null and are skipped.
		for(int i = 0; i < bnamelist.length; i++)
		{
			if(img[i]!=null)
			{
				BitmapDrawable bd = (BitmapDrawable) img[i].getBackground();			  
			    img[i].setImageResource(0);			    
			}		

		}		

	}
	 void showbooklist()
	 {
		ArrayList<String> imgp=new  ArrayList<String>();
		ArrayList<String> isbnl=new  ArrayList<String>();		
		ArrayList<String> bname=new  ArrayList<String>();
		ArrayList<String> author=new  ArrayList<String>();
		ArrayList<String> publish=new  ArrayList<String>();
		ArrayList<String> grade=new  ArrayList<String>();
		ArrayList<String> rate=new  ArrayList<String>();
		ArrayList<String> reader=new  ArrayList<String>();	
		ArrayList<String> review=new  ArrayList<String>();
		
			   SQLiteDatabase db=DH.getReadableDatabase();
			   // The page number is bound as a string to cate, and id>0 leaves out rows with an id
			   // of 0 or less; with no ORDER BY, rows come in the database's own order.
			   Cursor cursor = db.rawQuery("select image,isbn,bookname,grade,rates,author,publish,reader,preview from newbooklist where cate = ? and id>?", new String[] {Integer.toString(mCurrentPage),"0"});			  
				while(cursor.moveToNext())
				{   
					// Column indexes follow the select list: image, isbn, bookname, grade, rates,
					// author, publish, reader, preview.
					imgp.add(cursor.getString(0));  
					isbnl.add(cursor.getString(1));			
					bname.add(cursor.getString(2));	
					grade.add(cursor.getString(3));					
					rate.add(cursor.getString(4));	
					author.add(cursor.getString(5));
					publish.add(cursor.getString(6));
					reader.add(cursor.getString(7));
					review.add(cursor.getString(8));					
				}
				cursor.close();
				imgpath=imgp.toArray(new String[imgp.size()]);
				isbnlist=isbnl.toArray(new String[isbnl.size()]);
				bnamelist=bname.toArray(new String[bname.size()]);	
				gradelist=grade.toArray(new String[grade.size()]);	
				ratelist=rate.toArray(new String[rate.size()]);	
				authorlist=author.toArray(new String[author.size()]);
				publishlist=publish.toArray(new String[publish.size()]);	
				readerlist=reader.toArray(new String[reader.size()]);
				reviewlist=review.toArray(new String[review.size()]);	
				
				// Sized to the book count so getView can store each row's cover view by position.
				img = new ImageView[bnamelist.length]; 
				
				System.out.print("=======dddd======= "+mCurrentPage+" "+bnamelist.length);

	 }	
	

	class MyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Context context;
		private float downX, downY, upX, upY;
		private List<Item> items = new ArrayList<Item>();
	 
		@Override
		public int getCount() {
			// The count is the number of books read; getItem and getItemId both return the
			// position itself.
			return bnamelist.length;
		}
	 
		@Override
		public Object getItem(int position) {
			return position;
		}
	 
		@Override
		public long getItemId(int position) {
			return position;
		}		
	 
		public MyAdapter(Context c){
			inflater = LayoutInflater.from(c);
			context = c;
		}
	 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {	
			
			// Each call inflates a new row; convertView is not reused.
			RelativeLayout  v0 = (RelativeLayout ) inflater.inflate(R.layout.personal_savbooks_item, parent, false);
		
			// gradelist entries must be integer strings, because Integer.valueOf throws on
			// anything else.
			DrawView grade=new DrawView(context,Integer.valueOf(gradelist[position]),65,80,20,30,110,30,115,75);
			grade.setMinimumHeight(300);
			grade.setMinimumWidth(100);			
			grade.invalidate();			
			FrameLayout gradeLinearLayout = (FrameLayout) v0.findViewById(R.id.gradeLinearLayout);
			gradeLinearLayout.removeAllViews();
			gradeLinearLayout.addView(grade);			
			
			RatingBar rb=(RatingBar)v0.findViewById(R.id.ratingBar1);
			// The rate must parse as a float; for example "3.5" shows three and a half stars.
			rb.setRating(Float.parseFloat(ratelist[position]));			
			
			
		    // The slot keeps the view from the latest getView call for this position.
		    img[position] = (ImageView)v0.findViewById(R.id.imageView1);
		    final File bookimg=new File(Environment.getExternalStorageDirectory() + "/+book/"+isbnlist[position]+".jpg");	
		    String bookimgpath=Environment.getExternalStorageDirectory() + "/+book/"+isbnlist[position]+".jpg";
		    // A cached cover file wins; otherwise a download starts only when the stored path
		    // begins with http, and a null or other path leaves the image empty.
		    if (bookimg.exists()) {
		    	
			    Bitmap imgbm=BitmapFactory.decodeFile(bookimgpath,function.getBitmapOptions(2));			    
			    BitmapDrawable bd = new BitmapDrawable(context.getResources(), imgbm);
			    img[position].setImageDrawable(bd);	
		    }
		    else
		    { 
		    	if(imgpath[position] != null && imgpath[position].startsWith("http"))
		    	{
		    		DownloadImageTask imgtask=new DownloadImageTask(context,img[position],isbnlist[position]);
		    		imgtask.execute(imgpath[position]);
		    	}
		    }
		    // The cover and the whole row both open the same book.
		    img[position].setOnClickListener(new View.OnClickListener(){	
		    	public void onClick(View v){
		    		Main.gobook(isbnlist[position], context);
		    	}
		    });
		    TextView bname = (TextView) v0.findViewById(R.id.textView1);
		    bname.setText(bnamelist[position]);
		    
		    TextView publish = (TextView) v0.findViewById(R.id.textView2);
		    publish.setText(publishlist[position]);
		    
		    TextView author = (TextView) v0.findViewById(R.id.textView3);
		    author.setText(authorlist[position]);

		    TextView breader = (TextView) v0.findViewById(R.id.textView4);
		    breader.setText(readerlist[position]);		    

		    TextView breview = (TextView) v0.findViewById(R.id.textView5);
		    breview.setText(reviewlist[position]);	
		    
		    MyViewPager mv=(MyViewPager)v0.findViewById(R.id.viewpagerLayout);
		    // The row layout's pager is hidden in this list.
		    mv.setVisibility( View.GONE);

			v0.setOnClickListener(new View.OnClickListener()
									{						
										@Override
										public void onClick(View v) {						
											Main.gobook(isbnlist[position], context);
											}						
										});			

		    return v0;
		}
	 
		private class Item{
			final String name;
	 
			Item(String name){
				this.name = name;
			}
		}
	}
}
