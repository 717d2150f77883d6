/*
 * Shows a book search screen: it lists books returned by remote HTTP endpoints and lets the user
 * open one. On create, loaddefaultlist posts the field's current text to one endpoint. Pressing
 * search or enter runs the inner loadlist, which posts the typed text to another endpoint. Both
 * tasks parse the JSON into the shared book_* arrays on a background thread. Their onPostExecute
 * then calls showbook, which reads those arrays to build one row per book, or nosearch when
 * parsing did not finish. The static dialog and showdialog pair let a loading dialog shown before
 * opening a book be dismissed in onResume when the user returns.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class keyboard extends Activity {
	private Context con = this;
	private EditText edittext;
	/**
	 * Static so the dialog shown by a row click is still reachable from onResume; it is paired
	 * with showdialog, which is set only after dialog is assigned.
	 */
	private static ProgressDialog dialog;
	private static boolean showdialog = false;
	private String from;
	/**
	 * Parallel arrays filled by the loader tasks: index i in each array describes the same book,
	 * and showbook relies on all of them having book_name's length.
	 */
	private String[] book_name;
	private String[] book_image;
	private String[] book_author;
	private String[] book_rate;
	private String[] book_reader;
	private String[] book_preview;
	/**
	 * Filled only by the inner loadlist task; loaddefaultlist leaves it unchanged.
	 */
	private String[] book_merchant_id;
	private String[] book_price;
	private String[] book_isbn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);

		TextView bar = (TextView) findViewById(R.id.bartitle);
		bar.setText(R.string.book_title3);

		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(
				R.id.topbtn1);
		topbtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The keyboard is hidden before leaving so it does not stay on screen over the
				// previous activity.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
				Log.d("== book activity ===", "back ");
			}
		});

		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		Log.d("== keyboard activity ===", "from: " + from);
		edittext = (EditText) findViewById(R.id.edittext);
		// Dropping focus and then re-enabling touch focus leaves the field unfocused at start,
		// while a tap can still focus it and bring up the keyboard.
		edittext.setFocusable(false);
		edittext.setFocusableInTouchMode(true);
		edittext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Accepts the keyboard's search or done action, or a hardware enter key-down; &&
				// binds tighter than ||, so the enter test is one grouped alternative.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					// The same focus reset as in onCreate runs after hiding the keyboard, so the
					// field gives up focus until it is tapped again.
					edittext.setFocusable(false);
					edittext.setFocusableInTouchMode(true);
					// Inside keyboard, the name loadlist resolves to the inner class below, not to
					// the top-level loadlist class of the same package.
					new loadlist().execute();
					// Returning true tells the editor the action was consumed; any other action id
					// returns false so default handling still runs.
					handled = true;

				}
				return handled;
			}
		});

		Button barcodebtn = (Button) findViewById(R.id.button5);
		barcodebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(keyboard.this, camerabarcode.class);
				// The caller's "from" value is forwarded so the barcode screen can route its
				// result the same way this screen does.
				intent.putExtra("from", from);
				con.startActivity(intent);
				((Activity) con).overridePendingTransition(R.anim.filp_r2li,
						R.anim.filp_r2lo);
				// Finishing removes this screen from the back stack, so going back from the
				// barcode screen skips it.
				finish();
			}
		});
		// Starts a load as soon as the screen is built, posting whatever text the field holds at
		// that moment.
		new loaddefaultlist().execute();
	}

	class loaddefaultlist extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		/**
		 * Set only after every array has been assigned, so onPostExecute never renders arrays left
		 * half-filled by a parse error.
		 */
		private boolean loadover = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			String FileURL = "http://api.hotlist.example/gethotbook.php";
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(1);
			// The search text is sent as a single form field "kw", UTF-8 form-encoded.
			nameValuePairs.add(new BasicNameValuePair("kw", edittext.getText()
					.toString()));
			Log.d("== keyboard activity ===", FileURL);
			try {
				String sResponse = null;
				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost request = new HttpPost(FileURL);
					request.addHeader(
							"User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

					if (nameValuePairs != null) {
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "UTF-8"));
					}
					httpClient = new DefaultHttpClient();
					try {
						HttpResponse response = httpClient.execute(request);
						sResponse = EntityUtils.toString(response.getEntity());
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// On a network failure, the inner catches log the error and sResponse stays
					// null, which isJson then rejects.
					System.out.println(sResponse);

				} catch (Exception e) {
					System.out.println("err1");
				}

				if (isJson(sResponse)) {
					Log.d("== keyboard activity ===", "Y");
					JSONObject jObject = new JSONObject(sResponse);
					ArrayList<String> priceArrayList = new ArrayList<String>();
					ArrayList<String> nameArrayList = new ArrayList<String>();
					ArrayList<String> imageArrayList = new ArrayList<String>();
					ArrayList<String> authorArrayList = new ArrayList<String>();
					ArrayList<String> rateArrayList = new ArrayList<String>();
					ArrayList<String> readerArrayList = new ArrayList<String>();
					ArrayList<String> previewArrayList = new ArrayList<String>();
					ArrayList<String> isbnArrayList = new ArrayList<String>();

					// With n top-level keys, this reads entries "k0" through "k(n-2)"; for
					// example, 4 keys reads k0, k1 and k2. Each entry is itself a JSON string that
					// is parsed again. A missing key or field throws JSONException, which skips
					// the array assignments below.
					for (int i = 0; i < jObject.length() - 1; i++) {
						String js = jObject.getString("k" + i);
						JSONObject jo = new JSONObject(js);
						nameArrayList.add(jo.getString("name"));
						imageArrayList.add(jo.getString("image"));
						authorArrayList.add(jo.getString("author"));
						rateArrayList.add(jo.getString("rate"));
						readerArrayList.add(jo.getString("reader"));
						previewArrayList.add(jo.getString("preview"));
						priceArrayList.add(jo.getString("price"));
						isbnArrayList.add(jo.getString("isbn"));
					}

					// The arrays are replaced only after the loop completes, so the previous
					// results stay intact if parsing fails partway.
					book_name = nameArrayList.toArray(new String[nameArrayList.size()]);
					book_image = imageArrayList.toArray(new String[imageArrayList.size()]);
					book_author = authorArrayList.toArray(new String[authorArrayList.size()]);
					book_rate = rateArrayList.toArray(new String[rateArrayList.size()]);
					book_reader = readerArrayList
							.toArray(new String[readerArrayList.size()]);
					book_preview = previewArrayList
							.toArray(new String[previewArrayList.size()]);
					book_price = priceArrayList.toArray(new String[priceArrayList.size()]);
					book_isbn = isbnArrayList.toArray(new String[isbnArrayList.size()]);
					loadover = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so both outcomes may rebuild the book_list views.
			if (loadover) {
				showbook(con);
			} else {
				nosearch();
			}

		}
	}

	class loadlist extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		private boolean loadover = false;

		@Override
		protected void onPreExecute() {
			// An indeterminate dialog with no title blocks the screen until onPostExecute
			// dismisses it.
			dialog = ProgressDialog.show(con, "", "Searching...", true);
		}

		@Override
		protected String doInBackground(String... params) {

			String FileURL = "http://www.catalog.example/app/search.php";
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("kw", edittext.getText()
					.toString()));
			Log.d("== keyboard activity ===", FileURL);
			try {
				String sResponse = null;
				try {

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost request = new HttpPost(FileURL);
					request.addHeader(
							"User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

					if (nameValuePairs != null) {
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "UTF-8"));
					}
					httpClient = new DefaultHttpClient();
					try {
						HttpResponse response = httpClient.execute(request);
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

				if (isJson(sResponse)) {
					Log.d("== keyboard activity ===", "Y");
					JSONObject jObject = new JSONObject(sResponse);
					ArrayList<String> priceArrayList = new ArrayList<String>();
					ArrayList<String> midArrayList = new ArrayList<String>();
					ArrayList<String> nameArrayList = new ArrayList<String>();
					ArrayList<String> imageArrayList = new ArrayList<String>();
					ArrayList<String> authorArrayList = new ArrayList<String>();
					ArrayList<String> rateArrayList = new ArrayList<String>();
					ArrayList<String> readerArrayList = new ArrayList<String>();
					ArrayList<String> previewArrayList = new ArrayList<String>();
					ArrayList<String> isbnArrayList = new ArrayList<String>();

					for (int i = 0; i < jObject.length() - 1; i++) {
						String js = jObject.getString("k" + i);
						JSONObject jo = new JSONObject(js);
						nameArrayList.add(jo.getString("name"));
						imageArrayList.add(jo.getString("image"));
						authorArrayList.add(jo.getString("author"));
						rateArrayList.add(jo.getString("rate"));
						readerArrayList.add(jo.getString("reader"));
						previewArrayList.add(jo.getString("preview"));
						// Unlike the default list, each search entry must also carry
						// "merchant_id"; if it is absent, JSONException abandons the whole result.
						midArrayList.add(jo.getString("merchant_id"));
						priceArrayList.add(jo.getString("price"));
						isbnArrayList.add(jo.getString("isbn"));
					}

					book_name = nameArrayList.toArray(new String[nameArrayList.size()]);
					book_image = imageArrayList.toArray(new String[imageArrayList.size()]);
					book_author = authorArrayList.toArray(new String[authorArrayList.size()]);
					book_rate = rateArrayList.toArray(new String[rateArrayList.size()]);
					book_reader = readerArrayList
							.toArray(new String[readerArrayList.size()]);
					book_preview = previewArrayList
							.toArray(new String[previewArrayList.size()]);
					book_merchant_id = midArrayList.toArray(new String[midArrayList.size()]);
					book_price = priceArrayList.toArray(new String[priceArrayList.size()]);
					book_isbn = isbnArrayList.toArray(new String[isbnArrayList.size()]);
					loadover = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (loadover) {
				showbook(con);
			} else {
				nosearch();
			}

			// Dismissed after rendering, on both the result path and the no-result path.
			dialog.dismiss();
		}
	}

	/**
	 * Rebuilds the result list from the book_* arrays: it clears book_list, then adds one row per
	 * book followed by a 1-pixel gray divider. A row holds the cover, a weighted text column and
	 * an arrow button.
	 */
	private void showbook(Context c) {

		final Context con = c;
		LinearLayout book_list = (LinearLayout) findViewById(R.id.book_list);
		// Clearing first means a new search replaces the old rows rather than appending to them.
		book_list.removeAllViews();

		for (int i = 0; i < book_name.length; i++) {

			LinearLayout book_list2 = new LinearLayout(con);
			android.widget.LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 256);
			book_list2.setLayoutParams(itemParam);
			book_list2.setPadding(15, 15, 15, 15);

			ImageView bookimage = new ImageView(con);
			android.widget.LinearLayout.LayoutParams parmsi = new LinearLayout.LayoutParams(
					161, 226);
			// The default cover stays visible until the download replaces it. An empty image URL
			// skips the download, so only the default is shown.
			bookimage.setBackgroundResource(R.drawable.book_df);
			if (!book_image[i].isEmpty()) {
				new DownloadImageTask(con, bookimage, book_isbn[i])
						.execute(book_image[i]);
			}
			bookimage.setLayoutParams(parmsi);
			bookimage.setMaxWidth(161);
			bookimage.setMaxHeight(226);
			book_list2.addView(bookimage);

			LinearLayout list = new LinearLayout(con);
			list.setPadding(15, 0, 30, 0);
			list.setOrientation(LinearLayout.VERTICAL);
			android.widget.LinearLayout.LayoutParams parmsname = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			// The column and the button both use width 0 with weights 0.8 and 0.2, so the width
			// left after the fixed 161-pixel cover is split 4:1 between them.
			parmsname.weight = (float) 0.8;
			list.setLayoutParams(parmsname);

			TextView bookname = new TextView(con);
			bookname.setTextColor(Color.parseColor("#333333"));
			String bookns;
			// Titles longer than 12 characters are cut to their first 12; for example, a
			// 20-character title shows characters 0 to 11 with nothing added.
			if (book_name[i].length() > 12) {
				bookns = book_name[i].substring(0, 12);
			} else {
				bookns = book_name[i];
			}
			bookname.setText(bookns);
			bookname.setSingleLine(false);
			bookname.setTextSize(17);
			bookname.setMaxEms(6);
			list.addView(bookname);

			TextView bookauthor = new TextView(con);
			bookauthor.setPadding(0, 10, 0, 0);
			bookauthor.setText(book_author[i]);
			bookauthor.setTextColor(Color.parseColor("#676f79"));
			bookauthor.setSingleLine(false);
			bookauthor.setTextSize(13);
			bookauthor.setMaxEms(10);
			list.addView(bookauthor);

			LinearLayout book_list3 = new LinearLayout(con);
			android.widget.LinearLayout.LayoutParams parms2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 40);
			book_list3.setLayoutParams(parms2);

			RatingBar rates = new RatingBar(con, null,
					android.R.attr.ratingBarStyleSmall);
			rates.setNumStars(5);
			rates.setStepSize((float) 0.5);
			// The rate string must parse as a float. With 5 stars and a 0.5 step, "3.5" shows
			// three and a half stars.
			rates.setRating(Float.parseFloat(book_rate[i]));
			book_list3.addView(rates);
			list.addView(book_list3);

			LinearLayout book_list4 = new LinearLayout(con);
			android.widget.LinearLayout.LayoutParams parms3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			book_list4.setLayoutParams(parms3);
			book_list4.setPadding(0, 20, 0, 0);

			android.widget.LinearLayout.LayoutParams parmsicon = new LinearLayout.LayoutParams(
					40, 40);
			ImageView reader_img = new ImageView(con);
			reader_img.setBackgroundResource(R.drawable.icon_reader);
			reader_img.setLayoutParams(parmsicon);
			book_list4.addView(reader_img);

			TextView reader_num = new TextView(con);
			reader_num.setText(book_reader[i]);
			reader_num.setTextColor(Color.parseColor("#8e98a5"));
			reader_num.setPadding(10, 0, 10, 0);
			reader_num.setTextSize(13);
			book_list4.addView(reader_num);

			ImageView preview_img = new ImageView(con);
			preview_img.setBackgroundResource(R.drawable.icon_review);
			preview_img.setLayoutParams(parmsicon);
			book_list4.addView(preview_img);

			TextView preview_num = new TextView(con);
			preview_num.setText(book_preview[i]);
			preview_num.setTextColor(Color.parseColor("#8e98a5"));
			preview_num.setPadding(10, 0, 10, 0);
			preview_num.setTextSize(13);
			book_list4.addView(preview_num);

			list.addView(book_list4);

			book_list2.addView(list);

			android.widget.LinearLayout.LayoutParams sparmsbtn = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);
			sparmsbtn.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			sparmsbtn.weight = (float) 0.2;

			// The ISBN is copied into a final local per iteration, so each row's listener opens
			// its own book instead of reading book_isbn at click time.
			final String isbn = book_isbn[i];
			Button saddlistbtn = new Button(con);
			saddlistbtn.setLayoutParams(sparmsbtn);
			saddlistbtn.setBackgroundResource(R.drawable.list_more_arrow);
			saddlistbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// from.matches uses a whole-string regex match. A null, "book" or any
					// unrecognised value opens the book screen behind a loading dialog. Only "ten"
					// opens the ten screen, with no dialog, and also finishes this screen.
					if (from == null) {
						dialog = ProgressDialog.show(con, "", "Loading...",
								true);
						// Marks the static dialog for dismissal in onResume when the user comes
						// back from the book screen.
						showdialog = true;
						Intent intent = new Intent(con, book.class);
						intent.putExtra("isbn", isbn);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(
								R.anim.filp_r2li, R.anim.filp_r2lo);
					} else if (from.matches("book")) {
						dialog = ProgressDialog.show(con, "", "Loading...",
								true);
						showdialog = true;
						Intent intent = new Intent(con, book.class);
						intent.putExtra("isbn", isbn);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(
								R.anim.filp_r2li, R.anim.filp_r2lo);
					} else if (from.matches("ten")) {
						Intent intent = new Intent(con, ten.class);
						intent.putExtra("isbn", isbn);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(
								R.anim.filp_r2li, R.anim.filp_r2lo);
						finish();
					} else {
						dialog = ProgressDialog.show(con, "", "Loading...",
								true);
						showdialog = true;
						Intent intent = new Intent(con, book.class);
						intent.putExtra("isbn", isbn);
						con.startActivity(intent);
						((Activity) con).overridePendingTransition(
								R.anim.filp_r2li, R.anim.filp_r2lo);
					}
				}
			});
			book_list2.addView(saddlistbtn);

			book_list.addView(book_list2);

			View grayline = new View(con);
			android.widget.LinearLayout.LayoutParams parmsgl = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			grayline.setLayoutParams(parmsgl);
			grayline.setBackgroundColor(Color.parseColor("#dadada"));
			book_list.addView(grayline);
		}
	}

	/**
	 * Shows the empty state in place of results: it clears book_list and adds a centred 400 by 400
	 * error image, then two messages from string resources. Both loader tasks call it when their
	 * parse did not complete.
	 */
	private void nosearch() {

		LinearLayout book_list = (LinearLayout) findViewById(R.id.book_list);
		book_list.removeAllViews();

		LinearLayout book_list2 = new LinearLayout(con);
		android.widget.LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParam.gravity = Gravity.CENTER;
		book_list2.setLayoutParams(itemParam);
		book_list2.setPadding(0, 60, 0, 0);

		ImageView errimage = new ImageView(con);
		android.widget.LinearLayout.LayoutParams parmserr = new LinearLayout.LayoutParams(
				400, 400);
		errimage.setBackgroundResource(R.drawable.error);
		errimage.setLayoutParams(parmserr);
		book_list2.addView(errimage);

		book_list.addView(book_list2);

		TextView errmsg = new TextView(con);
		errmsg.setText(R.string.errmsg1);
		errmsg.setTextColor(Color.parseColor("#676f79"));
		errmsg.setGravity(Gravity.CENTER);
		errmsg.setTextSize(35);
		book_list.addView(errmsg);

		TextView errmsg2 = new TextView(con);
		errmsg2.setText(R.string.errmsg2);
		errmsg2.setTextColor(Color.parseColor("#676f79"));
		errmsg2.setPadding(25, 20, 25, 0);
		errmsg2.setGravity(Gravity.CENTER);
		errmsg2.setTextSize(18);
		book_list.addView(errmsg2);
		Log.d("== keyboard activity ===", "no result");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is checked rather than dialog alone, so the dismissal runs only once per dialog
		// shown by a row click and not on every resume.
		if (showdialog) {
			dialog.dismiss();
			showdialog = false;
		}
	}

	/**
	 * Returns true only when the whole string parses as a JSON object; a JSON array such as "[1]"
	 * or a partial body returns false.
	 */
	public static boolean isJson(String value) {
		// a failed request leaves no response text
		if (value == null) {
			return false;
		}
		try {
			new JSONObject(value);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse flip animation, matching the forward flip used when screens here are
		// opened.
		overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
	}
}
