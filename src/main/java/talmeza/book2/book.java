/*
 * Shows one book's details for the ISBN passed in the launching intent. onCreate wires the
 * navigation buttons and starts loadbook. That task fills the book_* fields and the merchant,
 * review and reader arrays, either from a server POST when online or from the local newbooklist
 * table when offline. Its onPostExecute calls showbook to build the views on the UI thread and
 * then starts loadbooklist, whose raw response showbooklist turns into a strip of related books.
 * The fields act as shared state handed from background work to UI code, so showbook must run only
 * after loadbook has set findbookbool.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class book extends FragmentActivity implements ScrollViewExt.ScrollViewListener {

	/**
	 * The activity itself, used as the Context for intents and tasks and cast to Activity so
	 * listeners can call overridePendingTransition.
	 */
	private Context con = this;
	private static Bundle mBundle;
	/**
	 * Reassigned to a fresh helper in each loadbook phase and closed right after use, so it never
	 * holds an open database between calls.
	 */
	private DBHelper DH = null;
	private boolean findbook = false;

	private static Handler handler;
	private String barcode;
	/**
	 * Endpoint that BarcodeUploadTask posts the barcode form field to.
	 */
	private String ezUrl = "http://barcode-search.example/sanc/srh_barcode_json.php";

	private ImageView bimg;
	private Intent bcintent;
	/**
	 * Set true by loadbook only when the response carries reviewtxt. Otherwise showbook hides the
	 * review block and its separator bar.
	 */
	private boolean show_review = false;
	/**
	 * Set true by loadbook only when the response carries readermbrid. Otherwise showbook hides
	 * the friend block and its separator bar.
	 */
	private boolean show_reader = false;

	/**
	 * ISBN from the intent extra. It may be null, in which case the online lookup sends only uid.
	 * loadbooklist always sends this value, not book_isbn.
	 */
	private String isbn;
	/**
	 * Stays 0 unless loadbook finds an active profile row. loadbook sends it as uid and
	 * loadbooklist sends it as u.
	 */
	private int uid = 0;
	/**
	 * The book_* strings are null until loadbook's background work fills them. Grade and rate stay
	 * strings and are parsed to int and float in showbook.
	 */
	private String book_image;
	private String book_name;
	private String book_publish;
	private String book_author;
	private String book_reader;
	private String book_preview;
	private String book_intro;
	private String book_grade;
	private String book_rate;
	private String book_isbn;
	/**
	 * Raw findmore.php response kept for showbooklist, which checks it with function.isJson before
	 * parsing.
	 */
	private String booklist_sResponse;

	/**
	 * Indexed by the parsed merchant id, not by position. Slot 0 is a blank, so ids 1 to 3 map to
	 * the three shop strings, and any id outside 0 to 3 would overrun the array.
	 */
	private String[] shopname;
	/**
	 * Parallel arrays aligned by index: entry j of id, purl and price describe the same merchant
	 * offer.
	 */
	private String[] book_merchant_id;
	private String[] book_purl;
	private String[] book_price;

	/**
	 * Six parallel review arrays aligned by index, all sized from the count of reviewmbrid keys.
	 */
	private String[] reviewtxt;
	private String[] reviewrate;
	private String[] reviewmbrimg;
	private String[] reviewmbrid;
	private String[] reviewmbrnick;
	private String[] reviewdate;

	/**
	 * Avatar URLs and member ids of readers, aligned by index.
	 */
	private String[] readermbrimg;
	private String[] readermbrid;

	private String[] tablename;
	private ImageView simg;
	/**
	 * Built at the end of showbook. The share button dereferences it, which is why that button
	 * stays invisible until then.
	 */
	private sharebook sb;
	/**
	 * Main-thread handler used only to post updateTimer after a related book is opened.
	 */
	private Handler handler2 = new Handler();
	
	/**
	 * Set only when loadbook parsed or read the book successfully. onPostExecute shows the book
	 * only if it is true.
	 */
	private boolean findbookbool = false;
	/**
	 * Set by loadbooklist whenever it ran online, then reset and re-set by showbooklist according
	 * to whether parsing finished.
	 */
	private boolean findbooklistbool = false;
	
	private Button topbtn3;
	private Button topbtn4;
	private View view2;
	private LinearLayout topsubbar;
	private LinearLayout topsubbar_cont;

	private final static int PICK_BARCODE = 3;
	/**
	 * One cover view per related book, sized to the number of keys in the findmore response.
	 */
	private ImageView[] img;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book);
		
		// May be null when the launcher did not pass the extra. Both load tasks read this field.
		isbn = getIntent().getStringExtra("isbn");
		Log.d("== book activity ===","isbn: " + isbn);


		// The custom action bar layout supplies topbtn1 to topbtn4 and view2. Each is looked up
		// through getCustomView, so setCustomView must come first.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// 顯示BACK
		actionBar.setCustomView(R.layout.abs_layout2);
		Button topbtn1 =(Button)actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri,R.anim.filp_l2ro);
				Log.d("== book activity ===","back ");
			}
		});
		
		// Kept in fields because showbook hides topbtn4 and view2 when the book is not yet in any
		// list.
		topbtn4 =(Button)actionBar.getCustomView().findViewById(R.id.topbtn4);
		view2 =actionBar.getCustomView().findViewById(R.id.view2);
		
		// Visibility is toggled by onScrollChanged according to the scroll offset.
		topsubbar = (LinearLayout) findViewById(R.id.topsubbar);

		ScrollViewExt scroll = (ScrollViewExt) findViewById(R.id.scrollv);
		// Registers this activity so ScrollViewExt calls onScrollChanged back.
		scroll.setScrollViewListener(this);

		Button addbtn = (Button) findViewById(R.id.button2);
		LinearLayout addLL = (LinearLayout) findViewById(R.id.addLL);
		// The add row starts hidden, but its button still gets a listener below.
		addLL.setVisibility(View.GONE);

		addbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the barcode camera with from=book, the same target as the scan button
				// below.
				Intent intent = new Intent(con, camerabarcode.class);
				intent.putExtra("from", "book");
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});

		// 掃描條碼獲取資訊
		Button barcodebtn = (Button) findViewById(R.id.button5);
		barcodebtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(con, camerabarcode.class);
				intent.putExtra("from", "book");
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});

		Button keyboardbtn = (Button) findViewById(R.id.button4);
		keyboardbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				bcintent = new Intent(con, keyboard.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});

		Button personalbtn = (Button) findViewById(R.id.button3);
		personalbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				bcintent = new Intent(con, personal.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});

		Button mainbtn = (Button) findViewById(R.id.button1);
		mainbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens Main and finishes this screen, so Back from Main does not return here.
				bcintent = new Intent(con, Main.class);
				con.startActivity(bcintent);
				((Activity) con).overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
				finish();
			}
		});
		
		topsubbar_cont = (LinearLayout) findViewById(R.id.topsubbar_cont);
		// Padding values here are raw pixels, not dp.
		topsubbar_cont.setPadding(15, 15, 15, 15);
		
		// Runs asynchronously. Until it fills the book_* fields, the top-bar listeners below put
		// null extras into their intents.
		new loadbook().execute();
		
		Button topbtn2 =(Button)actionBar.getCustomView().findViewById(R.id.topbtn2);
		topbtn2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Opens the comment screen with the book's identity and cover, then finishes, so
				// Back from there skips this screen.
				Intent intent = new Intent(con, comment.class);
				intent.putExtra("isbn", isbn);
				intent.putExtra("book_image", book_image);
				intent.putExtra("book_name", book_name);
				intent.putExtra("book_author", book_author);
				intent.putExtra("book_publish", book_publish);
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				finish();
			}
		});

		topbtn4.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Opens book_manage with the same extras but keeps this screen on the back stack.
				Intent intent = new Intent(con, book_manage.class);
				intent.putExtra("isbn", isbn);
				intent.putExtra("book_image", book_image);
				intent.putExtra("book_name", book_name);
				intent.putExtra("book_author", book_author);
				intent.putExtra("book_publish", book_publish);
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
			}
		});
		
		topbtn3 =(Button)actionBar.getCustomView().findViewById(R.id.topbtn3);
		topbtn3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Renders sb, the hidden share view, into its drawing cache. It saves the result
				// as a full-quality JPEG named head.jpg in the +book folder on external storage,
				// then opens fbshare.
				sb.setDrawingCacheEnabled(true);
				Bitmap bitmap = sb.getDrawingCache();
				File file = new File(Environment.getExternalStorageDirectory()+ "/+book/" + "head.jpg");
				try {
					// createNewFile throws if the +book folder does not exist. The catch only
					// prints the stack trace, so no share happens.
					if (!file.exists())
						file.createNewFile();
					FileOutputStream ostream = new FileOutputStream(file);
					bitmap.compress(CompressFormat.JPEG, 100, ostream);
					ostream.close();
					sb.invalidate();
					Toast.makeText(book.this, "圖片存檔完成", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(con, fbshare.class);
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cache is switched off in finally so the next click renders fresh content
					// whether or not the save worked.
					sb.setDrawingCacheEnabled(false);
				}
			}
		});
		// Hidden until showbook creates sb and makes this button visible, because the click
		// handler uses sb before its try block.
		topbtn3.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every options-menu selection without acting on it.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("bookps", "onpause");
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Adds the left-to-right flip animation to every back navigation, including the action
		// bar's back button.
		overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on the UI thread from loadbook.onPostExecute, after findbookbool is set. It fills the
	 * header, sub-bar, intro, shop, reader and review sections from the fields loadbook set, then
	 * creates the share view.
	 */
	private void showbook(Context c) {
		final Context con = c;
		
		String bookns;
		// Names longer than 14 characters are cut to their first 14 with no ellipsis. For example,
		// a 20-character title shows characters 0 to 13.
		if (book_name.length() > 14) {
			bookns = book_name.substring(0, 14);
		} else {
			bookns = book_name;
		}
		// book_grade must be an integer string, or Integer.valueOf throws NumberFormatException.
		DrawView dv5 = new DrawView(con, Integer.valueOf(book_grade), 65, 80, 20, 30, 110, 30, 115, 75);
		dv5.setMinimumHeight(300);
		dv5.setMinimumWidth(100);
		dv5.invalidate();
		FrameLayout gradeLinearLayout = (FrameLayout) findViewById(R.id.bgradeLinearLayout);
		// Clears any earlier grade view so only the one just built is shown.
		gradeLinearLayout.removeAllViews();
		gradeLinearLayout.addView(dv5);

		RatingBar rb = (RatingBar) findViewById(R.id.bratingBar1);
		// book_rate must parse as a float. Offline it comes from the rates column.
		rb.setRating(Float.parseFloat(book_rate));

		bimg = (ImageView) findViewById(R.id.bimageView1);
		File bookimg = new File(Environment.getExternalStorageDirectory()+ "/+book/" + book_isbn + ".jpg");
		String bookimgpath = Environment.getExternalStorageDirectory()+ "/+book/" + book_isbn + ".jpg";
		// A cached cover in the +book folder named after the ISBN is preferred. Otherwise the
		// cover is downloaded only when book_image is an http URL, and an empty string leaves the
		// default.
		if (bookimg.exists()) {
			Bitmap imgbm = BitmapFactory.decodeFile(bookimgpath,function.getBitmapOptions(1));
			bimg.setImageBitmap(imgbm);
		} else if(book_image.startsWith("http")){
			new DownloadImageTask(con, bimg, book_isbn).execute(book_image);
		}
		// This local copy of book_isbn shadows the field, so the friend-list and review-list
		// listeners below pass the ISBN the server returned, not the intent extra.
		String isbn = book_isbn;
		TextView bname = (TextView) findViewById(R.id.btextView1);
		bname.setText(bookns);
		TextView publish = (TextView) findViewById(R.id.btextView2);
		publish.setText(book_publish);
		TextView author = (TextView) findViewById(R.id.btextView3);
		author.setText(book_author);

		TextView breader = (TextView) findViewById(R.id.btextView4);
		breader.setText(book_reader);
		TextView breview = (TextView) findViewById(R.id.btextView5);
		breview.setText(book_preview);
		
		DBHelper DH2 = new DBHelper(this, 2, 2);
		// Any MyCateRelation row for this ISBN means the book is already in some list. Only the
		// first row matters.
		Cursor cursor = DH2.getReadableDatabase()
				.rawQuery("select cate_id from MyCateRelation where isbn=?",new String[] { book_isbn });
		boolean hasadd = false;
		Button addlistbtn = (Button)findViewById(R.id.button6);
		if (cursor.moveToNext()) {
			hasadd = true;
			// Already listed: the add buttons are hidden, and topbtn4 (manage) stays visible.
			addlistbtn.setVisibility(View.GONE);
		} else {
			// Not listed: the manage button and its divider are hidden, and the add button opens
			// booklist and finishes this screen.
			topbtn4.setVisibility(View.INVISIBLE);
			view2.setVisibility(View.INVISIBLE);
			function.set_button_Drawable_center(con, addlistbtn, R.drawable.add, 1);
			addlistbtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(con, booklist.class);
					intent.putExtra("isbn", book_isbn);
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
					finish();
				}
			});
		}
		cursor.close();
		DH2.close();

		findbook = true;
		simg = (ImageView) findViewById(R.id.imageView4);
		// The sub-bar image is downloaded whenever online, without the cache check used for the
		// main cover.
		if (checkInternet.isOnline(con)) {
			new DownloadImageTask(con, simg, book_isbn).execute(book_image);
		}

		TextView sbookname = (TextView) findViewById(R.id.textView4);
		sbookname.setText(bookns);

		TextView sbookpublish = (TextView) findViewById(R.id.textView5);
		sbookpublish.setText(book_publish);

		TextView sbookauthor = (TextView) findViewById(R.id.textView6);
		sbookauthor.setText(book_author);
		
		Button saddlistbtn = (Button)findViewById(R.id.button7);
		saddlistbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(con, booklist.class);
				intent.putExtra("isbn", book_isbn);
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
				finish();
			}
		});
		
		if(hasadd){
			// The sub-bar add button is hidden rather than gone, so the sub-bar layout keeps its
			// spacing.
			saddlistbtn.setVisibility(View.INVISIBLE);
		}
		
		final TextView book_cont = (TextView)findViewById(R.id.book_subtitle1_cont);
		final TextView book_cont_more = (TextView)findViewById(R.id.book_subtitle1_more);
		final TextView book_cont_full = (TextView)findViewById(R.id.book_full_info);
		
		// The full intro goes to the hidden full view. The summary is cut to 100 characters plus "
		// ...", so a 250-character intro shows 100 characters then " ...". The field book_intro
		// itself is overwritten with the shortened text.
		if(book_intro!=null && !book_intro.equals("")){
			book_cont_full.setText(book_intro);
			if(book_intro.length()>100){
				book_intro = book_intro.substring(0,100) + " ...";
			}
			book_cont.setText(book_intro);
		}else{
			// A null or empty intro removes the intro block and its separator bar.
			LinearLayout bintro = (LinearLayout)findViewById(R.id.book_intro);
			bintro.setVisibility(View.GONE);
			View contbar = findViewById(R.id.block_bar1);
			contbar.setVisibility(View.GONE);
		}
		
		// One-way expand: it swaps the summary and the more link for the full text, and nothing
		// here switches back.
		book_cont_more.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				book_cont.setVisibility(View.GONE);
				book_cont_more.setVisibility(View.GONE);
				book_cont_full.setVisibility(View.VISIBLE);
			}
		});
		
		LinearLayout shop_list = (LinearLayout)findViewById(R.id.shoplist);
		// 20 dp converted to pixels, used as the square size of each "more" arrow icon.
		int ww = function.dpToPx(con, 20);
		
		LayoutParams parmsshopmore = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams parmsshopmoretext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The shop, reader and review sections are only filled when online. Offline those fields
		// are never loaded, so the layout keeps its defaults.
		if (checkInternet.isOnline(con)) {
			// Null when the response had no merchant_id, in which case the shop list is hidden.
			if (book_merchant_id != null) {

				for (int j = 0; j < book_merchant_id.length; j++) {
					LinearLayout shop_l = new LinearLayout(con);
					shop_l.setPadding(0, 15, 0, 15);
					LayoutParams parmsshopl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					shop_l.setLayoutParams(parmsshopl);

					TextView shop_text = new TextView(con);
					LayoutParams parmsshoptext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Weights 0.9 for the name and 0.05 each for price and cart icon push the
					// price and icon to the right edge.
					parmsshoptext.weight = (float) 0.9;
					shop_text.setLayoutParams(parmsshoptext);
					shop_text.setTextColor(Color.parseColor("#333333"));
					shop_text.setTextSize(15);
					// The merchant id string is parsed and used as an index into shopname. For
					// example, id "2" shows the second shop name.
					shop_text.setText(shopname[Integer.parseInt(book_merchant_id[j])]);
					shop_l.addView(shop_text);

					TextView shop_price = new TextView(con);
					LayoutParams parmsshopprice = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					parmsshopprice.weight = (float) 0.05;
					shop_price.setLayoutParams(parmsshopprice);
					shop_price.setTextColor(Color.parseColor("#333333"));
					shop_price.setTextSize(15);
					shop_price.setText("$" + book_price[j]);
					shop_l.addView(shop_price);
					
					ImageView shop_img = new ImageView(con);
					// The cart icon shares the price's LayoutParams object, so it also gets weight
					// 0.05.
					shop_img.setLayoutParams(parmsshopprice);
					shop_img.setBackgroundResource(R.drawable.car);
					shop_l.addView(shop_img);

					shop_list.addView(shop_l);
					// Final copy of the loop index so the click listener opens the URL of its own
					// row.
					final int jj = j;
					shop_l.setOnClickListener(new LinearLayout.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the merchant's purchase URL with ACTION_VIEW, which is handled
							// by whatever app the system resolves, normally a browser.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(book_purl[jj]));
							startActivity(browserIntent);
						}
					});
					View shop_bar = new View(con);
					LinearLayout.LayoutParams parms_shop_more_bar = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 1);
					shop_bar.setLayoutParams(parms_shop_more_bar);
					shop_bar.setBackgroundColor(Color.parseColor("#dadada"));
					shop_list.addView(shop_bar);
				}
				LinearLayout shop_more = new LinearLayout(con);
				shop_more.setPadding(0, 15, 0, 0);
				shop_more.setLayoutParams(parmsshopmore);
				
				TextView shop_more_text = new TextView(con);
				parmsshopmoretext.weight = (float) 0.9;
				shop_more_text.setLayoutParams(parmsshopmoretext);
				shop_more_text.setTextColor(Color.parseColor("#333333"));
				shop_more_text.setTextSize(15);
				shop_more_text.setText(R.string.shop_more);
				shop_more.addView(shop_more_text);
				
				TextView shop_more_num = new TextView(con);
				LayoutParams parmsshopmorenum = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parmsshopmorenum.weight = (float) 0.05;
				shop_more_num.setLayoutParams(parmsshopmorenum);
				shop_more_num.setTextColor(Color.parseColor("#8e98a5"));
				shop_more_num.setTextSize(15);
				// The count text is the number of merchant entries received, for example "3" for
				// three offers.
				shop_more_num.setText(String.valueOf(book_merchant_id.length));
				shop_more.addView(shop_more_num);
				
				ImageView shop_more_img = new ImageView(con);
				LayoutParams parmsshopmoreimg = new LayoutParams(ww, ww);
				parmsshopmoreimg.weight = (float) 0.05;
				shop_more_img.setLayoutParams(parmsshopmoreimg);
				shop_more_img.setBackgroundResource(R.drawable.list_more_arrow);
				shop_more.addView(shop_more_img);
				
				
				
			} else {
				shop_list.setVisibility(View.GONE);
			}

			LinearLayout friend_list = (LinearLayout)findViewById(R.id.friend_list);
			if (!show_reader) {
				friend_list.setVisibility(View.GONE);
				View bar3 = findViewById(R.id.block_bar3);
				bar3.setVisibility(View.GONE);
			} else {

				ImageView fimg1 = (ImageView) findViewById(R.id.friendimg1);
				ImageView fimg2 = (ImageView) findViewById(R.id.friendimg2);
				ImageView fimg3 = (ImageView) findViewById(R.id.friendimg3);
				ImageView fimg4 = (ImageView) findViewById(R.id.friendimg4);

				// Up to four reader avatars are filled in order. A missing reader hides its slot
				// and every later slot. For example, with 3 readers, slots 1 to 3 get click
				// targets and images and slot 4 is hidden. With none, slot 1 stays visible without
				// a listener.
				if (readermbrid.length >= 1) {
					fimg1.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", readermbrid[0]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						// The member id is passed alongside the avatar URL for the download task.
						new DownloadImageTask(con, fimg1, readermbrid[0]).execute(readermbrimg[0]);
					}
				}

				if (readermbrid.length >= 2) {
					fimg2.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", readermbrid[1]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, fimg2, readermbrid[1]).execute(readermbrimg[1]);
					}
				} else {
					fimg2.setVisibility(View.GONE);
					fimg3.setVisibility(View.GONE);
					fimg4.setVisibility(View.GONE);
				}

				if (readermbrid.length >= 3) {
					fimg3.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", readermbrid[2]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, fimg3, readermbrid[2]).execute(readermbrimg[2]);
					}
				} else {
					fimg3.setVisibility(View.GONE);
					fimg4.setVisibility(View.GONE);
				}

				if (readermbrid.length >= 4) {
					fimg4.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", readermbrid[3]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, fimg4, readermbrid[3]).execute(readermbrimg[3]);
					}
				} else {
					fimg4.setVisibility(View.GONE);
				}
				// Appended after the avatars as a tappable row that opens the full reader list.
				LinearLayout friend_more = new LinearLayout(con);
				friend_more.setPadding(0, 15, 0, 0);
				LayoutParams parmsfriendmore = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				friend_more.setLayoutParams(parmsfriendmore);
				
				TextView friend_more_text = new TextView(con);
				LayoutParams parmsfriendmoretext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parmsfriendmoretext.weight =(float)0.9;
				friend_more_text.setLayoutParams(parmsshopmoretext);
				friend_more_text.setTextColor(Color.parseColor("#333333"));
				friend_more_text.setTextSize(15);
				friend_more_text.setText(R.string.friend_more);
				friend_more.addView(friend_more_text);
				
				TextView friend_more_num = new TextView(con);
				LayoutParams parmsfriendmorenum = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parmsfriendmorenum.weight = (float) 0.05;
				friend_more_num.setLayoutParams(parmsfriendmorenum);
				friend_more_num.setTextColor(Color.parseColor("#8e98a5"));
				friend_more_num.setTextSize(15);
				// The number shown is the server's reader count string, not the number of avatars
				// received.
				friend_more_num.setText(book_reader);
				friend_more.addView(friend_more_num);
				
				ImageView friend_more_img = new ImageView(con);
				LayoutParams parmsfriendmoreimg = new LayoutParams(ww, ww);
				parmsfriendmoreimg.weight = (float) 0.05;
				friend_more_img.setLayoutParams(parmsfriendmoreimg);
				friend_more_img.setBackgroundResource(R.drawable.list_more_arrow);
				friend_more.addView(friend_more_img);
				
				friend_more.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the identity, cover and grade so book_friendlist can draw its own
						// header.
						Intent intent = new Intent(con, book_friendlist.class);
						intent.putExtra("isbn", isbn);
						intent.putExtra("book_name", book_name);
						intent.putExtra("book_image", book_image);
						intent.putExtra("book_author", book_author);
						intent.putExtra("book_publish", book_publish);
						intent.putExtra("book_grade", book_grade);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
					}
				});
				friend_list.addView(friend_more);
			}

			LinearLayout rate_list = (LinearLayout)findViewById(R.id.rate_list);
			// Up to three reviews are shown in fixed rows. Fewer than two hides rows 2 and 3 and
			// their separators, and exactly two hides only row 3.
			if (!show_review) {
				rate_list.setVisibility(View.GONE);
				View bar2 = findViewById(R.id.block_bar2);
				bar2.setVisibility(View.GONE);
			} else {
				LinearLayout rl2 = (LinearLayout) findViewById(R.id.book_subtitle2_cont2);
				View sv2 = findViewById(R.id.subbar2);
				LinearLayout rl3 = (LinearLayout) findViewById(R.id.book_subtitle2_cont3);
				View sv3 = findViewById(R.id.subbar3);
				
				TextView name1 = (TextView) findViewById(R.id.name1);
				TextView time1 = (TextView) findViewById(R.id.time1);
				TextView cont1 = (TextView) findViewById(R.id.cont1);
				RatingBar ra1 = (RatingBar) findViewById(R.id.ratingBar1);
				ImageView rimg1 = (ImageView) findViewById(R.id.imageView1);
				
				TextView name2 = (TextView) findViewById(R.id.name2);
				TextView time2 = (TextView) findViewById(R.id.time2);
				TextView cont2 = (TextView) findViewById(R.id.cont2);
				RatingBar ra2 = (RatingBar) findViewById(R.id.ratingBar2);
				ImageView rimg2 = (ImageView) findViewById(R.id.imageView2);

				TextView name3 = (TextView) findViewById(R.id.name3);
				TextView time3 = (TextView) findViewById(R.id.time3);
				TextView cont3 = (TextView) findViewById(R.id.cont3);
				RatingBar ra3 = (RatingBar) findViewById(R.id.ratingBar3);
				ImageView rimg3 = (ImageView) findViewById(R.id.imageView3);
				
				if(reviewmbrid.length>=1){
					name1.setText(reviewmbrnick[0]);
					time1.setText(reviewdate[0]);
					String cont;
					// Review text over 50 characters becomes its first 50 plus "...". For example,
					// an 80-character review shows 50 characters then "...".
					if(reviewtxt[0].length()>50){
						cont = reviewtxt[0].substring(0,50)+ "...";
					}else{
						cont = reviewtxt[0];
					}
					cont1.setText(cont);
					// reviewrate entries must parse as floats.
					ra1.setRating(Float.valueOf(reviewrate[0]));
					rimg1.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", reviewmbrid[0]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, rimg1, reviewmbrid[0]).execute(reviewmbrimg[0]);
					}
				}
				
				if(reviewmbrid.length>=2){
					name2.setText(reviewmbrnick[1]);
					time2.setText(reviewdate[1]);
					String cont;
					if(reviewtxt[1].length()>50){
						cont = reviewtxt[1].substring(0,50)+ "...";
					}else{
						cont = reviewtxt[1];
					}
					cont2.setText(cont);
					ra2.setRating(Float.valueOf(reviewrate[1]));
					rimg2.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", reviewmbrid[1]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, rimg2, reviewmbrid[1]).execute(reviewmbrimg[1]);
					}
				}else{
					rl2.setVisibility(View.GONE);
					sv2.setVisibility(View.GONE);
					rl3.setVisibility(View.GONE);
					sv3.setVisibility(View.GONE);
				}
				
				if(reviewmbrid.length>=3){
					name3.setText(reviewmbrnick[2]);
					time3.setText(reviewdate[2]);
					String cont;
					if(reviewtxt[2].length()>50){
						cont = reviewtxt[2].substring(0,50)+ "...";
					}else{
						cont = reviewtxt[2];
					}
					cont3.setText(cont);
					ra3.setRating(Float.valueOf(reviewrate[2]));
					rimg3.setOnClickListener(new ImageView.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(con, personal.class);
							intent.putExtra("uid", reviewmbrid[2]);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						}
					});
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, rimg3, reviewmbrid[2]).execute(reviewmbrimg[2]);
					}
				} else {
					rl3.setVisibility(View.GONE);
					sv3.setVisibility(View.GONE);
				}
				
				LinearLayout rate_more = new LinearLayout(con);
				rate_more.setPadding(0, 15, 0, 0);
				LayoutParams parmsratemore = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rate_more.setLayoutParams(parmsratemore);
				
				TextView rate_more_text = new TextView(con);
				LayoutParams parmsratemoretext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parmsratemoretext.weight = (float) 0.9;
				rate_more_text.setLayoutParams(parmsshopmoretext);
				rate_more_text.setTextColor(Color.parseColor("#333333"));
				rate_more_text.setTextSize(15);
				rate_more_text.setText(R.string.rate_more);
				rate_more.addView(rate_more_text);
				
				TextView rate_more_num = new TextView(con);
				LayoutParams parmsratemorenum = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parmsratemorenum.weight = (float) 0.05;
				rate_more_num.setLayoutParams(parmsratemorenum);
				rate_more_num.setTextColor(Color.parseColor("#8e98a5"));
				rate_more_num.setTextSize(15);
				// Unlike the reader row, this count is the number of reviews actually received.
				rate_more_num.setText(String.valueOf(reviewmbrid.length));
				rate_more.addView(rate_more_num);
				
				ImageView rate_more_img = new ImageView(con);
				LayoutParams parmsratemoreimg = new LayoutParams(ww, ww);
				parmsratemoreimg.weight = (float) 0.05;
				rate_more_img.setLayoutParams(parmsratemoreimg);
				rate_more_img.setBackgroundResource(R.drawable.list_more_arrow);
				rate_more.addView(rate_more_img);
				
				rate_more.setOnClickListener(new LinearLayout.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the shadowing local isbn, so book_comment receives the server's
						// ISBN.
						Intent intent = new Intent(con, book_comment.class);
						intent.putExtra("isbn", isbn);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
					}
				});
				rate_list.addView(rate_more);
			}
		}

		// The share view gets the same parsed grade and rate. It is added hidden, existing only to
		// be rendered into head.jpg, and showing topbtn3 enables sharing.
		sb = new sharebook(con, book_image, book_isbn, Integer.parseInt(book_grade), Float.parseFloat(book_rate));
		LinearLayout sbzone = (LinearLayout) findViewById(R.id.sb);
		sbzone.addView(sb);
		sb.setVisibility(View.INVISIBLE);
		topbtn3.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the UI thread after loadbooklist. It expects a JSON object with keys k0, k1 and so
	 * on, each holding a JSON string of an object with isbn, image and grade. For each key it adds
	 * a cover with a grade badge, followed by a white spacer.
	 */
	private void showbooklist() {
		// Reset first so the flag is true afterward only when the whole list parsed.
		findbooklistbool = false;
		LinearLayout booklist = (LinearLayout)findViewById(R.id.booklist);
		try {
			if (function.isJson(booklist_sResponse)) {
				JSONObject jObject = new JSONObject(booklist_sResponse);
				img = new ImageView[jObject.length()];
				// Keys must run from k0 without gaps up to length minus 1. A missing key throws
				// JSONException, which stops the loop and leaves the entries already added on
				// screen.
				for (int i = 0; i < jObject.length(); i++) {
					final String js = jObject.getString("k" + i);
					JSONObject jsc = new JSONObject(js);
					RelativeLayout likebook = new RelativeLayout(con);
					RelativeLayout.LayoutParams paramlikebook = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					likebook.setLayoutParams(paramlikebook);

					img[i] = new ImageView(con);
					// Covers are 80 by 110 dp, while the max size and the 30-pixel right padding
					// are raw pixels.
					LayoutParams parms = new LayoutParams(function.dpToPx(con, 80),
							function.dpToPx(con, 110));
					img[i].setLayoutParams(parms);
					img[i].setPadding(0, 0, 30, 0);
					img[i].setMaxWidth(161);
					img[i].setMaxHeight(226);
					img[i].setBackgroundResource(R.drawable.book_df);
					// Offline, the book_df background stays as the placeholder cover.
					if (checkInternet.isOnline(con)) {
						new DownloadImageTask(con, img[i], jsc.getString("isbn")).execute(jsc.getString("image"));
					}
					
					likebook.addView(img[i]);

					img[i].setClickable(true);

					final String isbn2 = jsc.getString("isbn");
					img[i].setOnClickListener(new Button.OnClickListener() {
						// 綁定listener
						@Override
						public void onClick(View v) {
							Log.d("== My activity ===","OnClick is called " + v.getId());
							// Opens a new instance of this activity for the tapped ISBN without
							// finishing the current one. The delayed updateTimer post runs an
							// empty body 10 seconds later.
							Intent intent = new Intent(con, book.class);
							intent.putExtra("isbn", isbn2);
							con.startActivity(intent);
							((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
							handler2.postDelayed(updateTimer, 10000);
						}

					});
					
					// A 40 dp square grade badge pinned to the cover's bottom-right corner.
					RelativeLayout.LayoutParams paramgrade = new RelativeLayout.LayoutParams(function.dpToPx(con, 40),
							function.dpToPx(con, 40));
					DrawView view2 = new DrawView(con, Integer.valueOf(jsc.getString("grade")), 30, 40, 10, 15,
							55, 15, 60, 35);
					view2.setMinimumHeight(300);
					view2.setMinimumWidth(100);
					view2.invalidate();
					paramgrade.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					paramgrade.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					paramgrade.setMargins(100, 0, 0, 0);
					view2.setLayoutParams(paramgrade);
					likebook.addView(view2);
					booklist.addView(likebook);
					
					View bar = new View(con);
					// A 15-pixel white gap between adjacent entries.
					LinearLayout.LayoutParams parms_bar = new LinearLayout.LayoutParams(15,LayoutParams.MATCH_PARENT);
					bar.setLayoutParams(parms_bar);
					bar.setBackgroundColor(Color.parseColor("#FFFFFF"));
					booklist.addView(bar);
					
				}
				findbooklistbool = true;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Posted with a 10-second delay when a related book is opened. Its body is empty.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Called by ScrollViewExt on every scroll change. Only the scroll offset decides the sub-bar,
	 * and diff is only logged.
	 */
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
		Log.d("== book activity ===","getHeight: "+scrollView.getHeight()+" getScrollY: "+scrollView.getScrollY() + " getScrollY dp: "+function.pxToDp(con, scrollView.getScrollY()));
		int diff = (scrollView.getHeight() + scrollView.getScrollY());
		Log.d("== book activity ===","diff: "+diff);
		Log.d("== book activity ===","diff dp: "+function.pxToDp(con, diff));
		
		// show the sub bar once scrolled down at least 140dp
		if (function.pxToDp(con, scrollView.getScrollY()) >= 140) {
			topsubbar.setVisibility(View.VISIBLE);
		}else{
			topsubbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Posts barcode to ezUrl as a URL-encoded form. It logs the body and then the name field from
	 * the JSON reply, and returns null on any failure.
	 */
	class BarcodeUploadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... unsued) {
			String sResponse = null;
			try {
				System.out.println("EZstart");
				URL url2 = new URL(ezUrl);
				URLConnection connection2 = url2.openConnection();
				// Only the connect timeout is bounded to 5 seconds. No read timeout is set.
				connection2.setConnectTimeout(5000);
				HttpURLConnection httpConnection2 = (HttpURLConnection) connection2;
				httpConnection2.setDoInput(true);
				httpConnection2.setDoOutput(true);
				httpConnection2.setUseCaches(false);
				httpConnection2.setRequestMethod("POST");
				httpConnection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpConnection2.setRequestProperty("User-agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0)Gecko/20100101 Firefox/16.0");
				DataOutputStream ds2 = new DataOutputStream(httpConnection2.getOutputStream());
				// The body is a single form field, barcode=<UTF-8 URL-encoded value>.
				ds2.writeBytes("barcode=" + URLEncoder.encode(barcode, "utf-8"));
				ds2.flush();
				String flag;
				// The status only sets a printed flag. For an error status such as 404,
				// getInputStream throws and the catch makes the result null.
				if (httpConnection2.getResponseCode() == HttpURLConnection.HTTP_OK) {
					flag = "true";
				} else {
					flag = "false";
				}
				System.out.println(flag);
				BufferedReader reader2 = new BufferedReader(new InputStreamReader(httpConnection2.getInputStream()));
				StringBuilder stringBuilder2 = new StringBuilder();
				String line2;
				while ((line2 = reader2.readLine()) != null) {
					// Each line gets a newline back, so the text keeps its line breaks.
					stringBuilder2.append(line2 + "\n");
				}
				sResponse = stringBuilder2.toString();
				System.out.println(sResponse);
				ds2.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("e: " + e.toString());
			}
			return sResponse;
		}

		@Override
		protected void onProgressUpdate(Void... unsued) {
		}

		@Override
		protected void onPostExecute(String sResponse) {
			try {
				System.out.println("start");
				if (sResponse != null) {
					JSONObject jObject = new JSONObject(sResponse);
					String name = jObject.getString("name");
					// The image value is not kept, but getString throws when the key is absent, so
					// a reply without image lands in the catch after the name is read.
					jObject.getString("image");
					System.out.println(name);
				}
				System.out.println("end");
			} catch (Exception e) {
				System.out.println("err2");
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Loads the book for isbn behind a modal progress dialog. doInBackground fills the fields from
	 * the server when online or from newbooklist when offline, and opens the error screen and
	 * finishes on failure. onPostExecute shows the book and chains loadbooklist.
	 */
	class loadbook extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		public loadbook() {
		}

		@Override
		// 執行前
		protected void onPreExecute() {
			// An indeterminate dialog with an empty title. onPostExecute always dismisses it.
			dialog = ProgressDialog.show(con, "", "Book Searching...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			// 背景作業

			if (checkInternet.isOnline(con)) {
				
				DH = new DBHelper(con, 1, 1);
				// Picks the active profile (status Y) with the highest listnum. The limit is bound
				// as the string "1". Without a row, uid stays 0.
				Cursor cursor = DH.getReadableDatabase().rawQuery("select uid from profile where status='Y' order by listnum desc limit ?", new String[]{"1"});
	            if(cursor.moveToNext()) {
	            	uid=cursor.getInt(0);
	            } 
	            cursor.close();
	            DH.close();
				
				String FileURL = "http://www.bookshelf-app.example/app/findbook_new.php";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
				// Without an ISBN the request carries only uid.
				if (isbn != null) {
					nameValuePairs.add(new BasicNameValuePair("barcode", isbn));
				}
				Log.d("== book activity ===",FileURL);
				new getFile(book.this, book.this, FileURL, nameValuePairs);
				HttpClient httpClient;
				HttpPost request = null;
				String sResponse = null;
				try {
					try {
						httpClient = new DefaultHttpClient();
						request = new HttpPost(FileURL);
						request.addHeader(
								"User-Agent",
								"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
						if (nameValuePairs != null)
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						HttpResponse response;
						httpClient = new DefaultHttpClient();
						// Network failures are printed and leave sResponse null.
						try {
							response = httpClient.execute(request);
							sResponse = EntityUtils.toString(response.getEntity());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						System.out.println(sResponse);
					} catch (Exception e) {
						System.out.println("err1");
					}
					
					// When function.isJson rejects the response, the error screen opens and this
					// activity finishes, and findbookbool stays false, so nothing is shown.
					if (function.isJson(sResponse)) {
						Log.d("== book sResponse ===",sResponse);
						JSONObject jObject = new JSONObject(sResponse);
						// name, grade, rate, preview, reader and isbn are required. A missing key
						// throws JSONException, which is caught below, so findbookbool stays false
						// and the dialog just closes.
						book_name = jObject.getString("name");
						if (!jObject.isNull("image")) {
							book_image = jObject.getString("image");
						}else{
							// A null image becomes an empty string so showbook's startsWith check
							// has a value to test.
							book_image = "";
						}
						if (!jObject.isNull("publish")) {
							book_publish = jObject.getString("publish");
						}
						if (!jObject.isNull("author")) {
							book_author = jObject.getString("author");
						}
						
						if (!jObject.isNull("intro")) {
							// intro arrives as a string holding a JSON object, and only its k0
							// entry is used.
							JSONObject jointro = new JSONObject(jObject.getString("intro"));
							book_intro = jointro.getString("k0");
						}
						
						book_grade = jObject.getString("grade");
						book_rate = jObject.getString("rate");
						book_preview = jObject.getString("preview");
						book_reader = jObject.getString("reader");
						book_isbn = jObject.getString("isbn");

						if (!jObject.isNull("merchant_id")) {
							// merchant_id, price and purl are strings holding JSON objects with
							// keys k0 upward. The count comes from merchant_id, so price and purl
							// need at least those keys. For example, merchant_id
							// {"k0":"1","k1":"3"} yields two offers, shown as shop1 and shop3.
							JSONObject jomerchant_id = new JSONObject(jObject.getString("merchant_id"));
							JSONObject joprice = new JSONObject(jObject.getString("price"));
							JSONObject jopurl = new JSONObject(jObject.getString("purl"));
							ArrayList<String> midArrayList = new ArrayList<String>();
							ArrayList<String> priceArrayList = new ArrayList<String>();
							ArrayList<String> purlArrayList = new ArrayList<String>();
							for (int i = 0; i < jomerchant_id.length(); i++) {
								midArrayList.add(jomerchant_id.getString("k" + i));
								priceArrayList.add(joprice.getString("k" + i));
								purlArrayList.add(jopurl.getString("k" + i));
							}
							book_merchant_id = midArrayList.toArray(new String[midArrayList.size()]);
							book_price = priceArrayList.toArray(new String[priceArrayList.size()]);
							book_purl = purlArrayList.toArray(new String[purlArrayList.size()]);
						}
						if (!jObject.isNull("reviewtxt")) {
							JSONObject joreviewtxt = new JSONObject(jObject.getString("reviewtxt"));
							JSONObject joreviewrate = new JSONObject(jObject.getString("reviewrate"));
							JSONObject joreviewmbrimg = new JSONObject(jObject.getString("reviewmbrimg"));
							JSONObject joreviewmbrid = new JSONObject(jObject.getString("reviewmbrid"));
							JSONObject joreviewmbrnick = new JSONObject(jObject.getString("reviewmbrnick"));
							JSONObject joreviewdate = new JSONObject(jObject.getString("reviewdate"));

							ArrayList<String> reviewtxtArrayList = new ArrayList<String>();
							ArrayList<String> reviewrateArrayList = new ArrayList<String>();
							ArrayList<String> reviewmbrimgArrayList = new ArrayList<String>();
							ArrayList<String> reviewmbridArrayList = new ArrayList<String>();
							ArrayList<String> reviewmbrnickArrayList = new ArrayList<String>();
							ArrayList<String> reviewdateArrayList = new ArrayList<String>();
							// The count comes from reviewmbrid, and all five other review objects
							// must have the same k keys.
							for (int i = 0; i < joreviewmbrid.length(); i++) {
								reviewtxtArrayList.add(joreviewtxt.getString("k" + i));
								reviewrateArrayList.add(joreviewrate.getString("k" + i));
								reviewmbrimgArrayList.add(joreviewmbrimg.getString("k" + i));
								reviewmbridArrayList.add(joreviewmbrid.getString("k" + i));
								reviewmbrnickArrayList.add(joreviewmbrnick.getString("k" + i));
								reviewdateArrayList.add(joreviewdate.getString("k" + i));
							}
							reviewtxt = reviewtxtArrayList.toArray(new String[reviewtxtArrayList.size()]);
							reviewrate = reviewrateArrayList.toArray(new String[reviewrateArrayList.size()]);
							reviewmbrimg = reviewmbrimgArrayList.toArray(new String[reviewmbrimgArrayList.size()]);
							reviewmbrid = reviewmbridArrayList.toArray(new String[reviewmbridArrayList.size()]);
							reviewmbrnick = reviewmbrnickArrayList.toArray(new String[reviewmbrnickArrayList.size()]);
							reviewdate = reviewdateArrayList.toArray(new String[reviewdateArrayList.size()]);
							show_review = true;
						}
						if (!jObject.isNull("readermbrid")) {
							JSONObject joreadermbrimg = new JSONObject(jObject.getString("readermbrimg"));
							JSONObject joreadermbrid = new JSONObject(jObject.getString("readermbrid"));
							ArrayList<String> readermbrimgArrayList = new ArrayList<String>();
							ArrayList<String> readermbridArrayList = new ArrayList<String>();
							// The count comes from readermbrid, and readermbrimg must have the
							// same k keys.
							for (int i = 0; i < joreadermbrid.length(); i++) {
								readermbrimgArrayList.add(joreadermbrimg.getString("k" + i));
								readermbridArrayList.add(joreadermbrid.getString("k" + i));
							}
							readermbrimg = readermbrimgArrayList.toArray(new String[readermbrimgArrayList.size()]);
							readermbrid = readermbridArrayList.toArray(new String[readermbridArrayList.size()]);
							show_reader = true;
						}
						// Built only on the online success path. Offline, book_merchant_id stays
						// null, so showbook never indexes this array.
						shopname = new String[] { " ", getString(R.string.shop1), getString(R.string.shop2), getString(R.string.shop3) };
						findbookbool = true;
					}else{
						Intent intent = new Intent(con, error.class);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				

			} else {
				DH = new DBHelper(con, 1, 1);
				Cursor cursor;

				// Offline lookup in the local copy. Column order differs from field order: rates
				// feeds book_rate and intro is column 9. show_review and show_reader stay false.
				cursor = DH.getReadableDatabase()
						.rawQuery("select bookname,publish,image,author,grade,rates,reader,preview,isbn,intro "
								+ "from newbooklist where isbn=?",
								new String[] { isbn });
				if (cursor.moveToNext()) {
					book_name = cursor.getString(0);
					book_publish = cursor.getString(1);
					book_image = cursor.getString(2);
					book_author = cursor.getString(3);
					book_intro = cursor.getString(9);
					book_grade = cursor.getString(4);
					book_rate = cursor.getString(5);
					book_reader = cursor.getString(6);
					book_preview = cursor.getString(7);
					book_isbn = cursor.getString(8);
					findbookbool = true;
				}else{
					// No local row for the ISBN opens the error screen and finishes this activity.
					Intent intent = new Intent(con, error.class);
					con.startActivity(intent);
					((Activity) con).overridePendingTransition(R.anim.filp_r2li, R.anim.filp_r2lo);
					finish();
				}
				cursor.close();
				DH.close();
				
			}
			return null;
		}

		@Override
		// 執行後
		protected void onPostExecute(String result) {

			if (findbookbool) {
				DH = new DBHelper(con, 1, 1);
				// showbook must run here on the UI thread, after the background fields are
				// complete. The related-book load starts only after the main book is displayed.
				showbook(con);
				DH.close();
				new loadbooklist().execute();
			}

			// Dismissed on both success and failure, so the dialog never outlives the task.
			dialog.dismiss();
		}
	}

	class loadbooklist extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		// 執行前
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			// 背景作業
			// When offline, no request is made and the related-book list is left empty.
			if (checkInternet.isOnline(con)) {
				String FileURL = "http://www.bookshelf-app.example/app/findmore.php";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				// uid was set by loadbook's profile lookup, which always finishes before this task
				// starts.
				nameValuePairs.add(new BasicNameValuePair("u", String.valueOf(uid)));
				nameValuePairs.add(new BasicNameValuePair("isbn",isbn));
				new getFile(book.this, book.this, FileURL, nameValuePairs);
				HttpClient httpClient;
				HttpPost request = null;
				String sResponse = null;
				try {
					httpClient = new DefaultHttpClient();
					request = new HttpPost(FileURL);
					request.addHeader(
							"User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
					if (nameValuePairs != null)
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response;
					httpClient = new DefaultHttpClient();
					try {
						response = httpClient.execute(request);
						sResponse = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println(sResponse);
				} catch (Exception e) {
					System.out.println("err1");
				}

				booklist_sResponse = sResponse;
				// Set whenever the online branch ran, even on failure. showbooklist re-checks the
				// response with function.isJson.
				findbooklistbool = true;
			}
			return null;
		}

		@Override
		// 執行後
		protected void onPostExecute(String result) {
			if(findbooklistbool){
				showbooklist();
			}
		}
	}
}
