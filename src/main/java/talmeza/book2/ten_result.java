/*
 * Looks for a testres string first in the local profile table. Only when no row exists for that
 * person does it fetch the string in the background. Both paths end in show, which either draws
 * the head or reports not-ready. The request carries the signed-in profile's uid and checkcode,
 * and show always runs on the UI thread, from onCreate or from onPostExecute.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The test result of a profile (extra person: a uid, 0 for the signed-in user): Drawhead with the
 * four trait indexes of its testres, or a not-ready text when testres is not four digits 1 to 4.
 * A person with no profile on this device is another reader: the server's getuserdata gives the testres.
 */
public class ten_result extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ten_result);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView bartitle = (TextView) findViewById(R.id.bartitle);
		bartitle.setText(R.string.ten_result_title);
		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(R.id.topbtn1);
		topbtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
				// This runs after onBackPressed has finished the screen, so the exit uses the
				// left-to-right flip.
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
		});

		int person = getIntent().getIntExtra("person", 0);
		DBHelper DH = new DBHelper(this, 1, 1);
		SQLiteDatabase db = DH.getReadableDatabase();
		// Person 0 selects the active profile and any other value selects that uid; with several
		// rows, the descending order and limit 1 make the highest listnum win.
		Cursor cursor = person == 0
				? db.rawQuery("select testres from profile where status = 'Y' order by listnum desc limit ?", new String[] { "1" })
				: db.rawQuery("select testres from profile where uid = ? order by listnum desc limit ?", new String[] { String.valueOf(person), "1" });
		// Whether a row exists decides the source, not whether testres is filled: a stored row
		// with an empty testres shows not-ready without asking the server.
		boolean onDevice = cursor.moveToNext();
		String testres = onDevice ? cursor.getString(0) : null;
		cursor.close();
		DH.close();

		if (onDevice) {
			show(testres);
		} else {
			new loadresult().execute(String.valueOf(person));
		}
	}

	private void show(String testres) {
		TextView text = (TextView) findViewById(R.id.textView1);
		// The whole string must be exactly four digits from 1 to 4. 2314 becomes Drawhead(2, 3, 1,
		// 4) by subtracting '0' from each char, while null, 1205 or 23145 show the not-ready text.
		if (testres != null && testres.matches("[1-4]{4}")) {
			FrameLayout frame = (FrameLayout) findViewById(R.id.frameLayout1);
			frame.addView(new Drawhead(this, testres.charAt(0) - '0', testres.charAt(1) - '0',
					testres.charAt(2) - '0', testres.charAt(3) - '0'));
			text.setVisibility(View.GONE);
		} else {
			text.setText(R.string.ten_result_notready);
		}
	}

	/** Another reader's testres from getuserdata, sent as the signed-in profile; null offline or on no reply. */
	class loadresult extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... person) {
			// When offline, this returns null at once, and onPostExecute turns that into the
			// not-ready text.
			if (!checkInternet.isOnline(ten_result.this)) {
				return null;
			}
			DBHelper DH = new DBHelper(ten_result.this, 1, 1);
			Cursor cursor = DH.getReadableDatabase().rawQuery(
					"select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?", new String[] { "1" });
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("u", person[0]));
			// With no signed-in profile, only u is sent.
			if (cursor.moveToNext()) {
				nameValuePairs.add(new BasicNameValuePair("m", cursor.getString(0)));
				nameValuePairs.add(new BasicNameValuePair("cc", cursor.getString(1)));
			}
			cursor.close();
			DH.close();
			try {
				HttpPost request = new HttpPost("https://www.shelfsite.example/app/getuserdata.php");
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				String sResponse = EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity());
				if (function.isJson(sResponse)) {
					// Reads maindata.testres. A missing testres gives null, and any parse or
					// network failure falls to the catch and returns null.
					return new JSONObject(sResponse).getJSONObject("maindata").optString("testres", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String testres) {
			show(testres);
		}
	}
}
