/*
 * Loads four notification toggles for the active profile from the server, shows them on four
 * switches, and writes them back whenever the screen is paused. Each toggle is also kept as a
 * "Y"/"N" string that the switch listeners update. onPause joins these strings into the write
 * request. The loaded flag ensures a write happens only after a successful read.
 */
package talmeza.book2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class notice_setting extends Activity {
	private String uid, isbn, cate_id, checkcode, cate_name;
	private EditText edittext;
	private Context con = this;
	/**
	 * Start as "Y"; these are replaced by the server's values, or by the user's switch changes,
	 * before any write is sent.
	 */
	private String fans_bool = "Y", share_bool = "Y", invite_bool = "Y",
			follow_bool = "Y";
	private Switch fans, share, invite, follow;
	/**
	 * Set only after all four values were read, so onPause never writes defaults over the server's
	 * settings.
	 */
	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_setting);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.abs_layout3);
		TextView bartitle = (TextView) findViewById(R.id.bartitle);
		bartitle.setText(R.string.notice_setting);

		Button topbtn1 = (Button) actionBar.getCustomView().findViewById(
				R.id.topbtn1);
		topbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				notice_setting.this.onBackPressed();
				overridePendingTransition(R.anim.filp_l2ri, R.anim.filp_l2ro);
			}
		});

		fans = (Switch) findViewById(R.id.switch1);
		share = (Switch) findViewById(R.id.switch2);
		invite = (Switch) findViewById(R.id.switch3);
		follow = (Switch) findViewById(R.id.switch4);

		DBHelper DH;
		DH = new DBHelper(con, 1, 1);
		Cursor cursor = DH
				.getReadableDatabase()
				.rawQuery(
						"select uid,checkcode from profile where status = 'Y' order by listnum desc limit ?",
						new String[] { "1" });
		// If no active profile exists, uid and checkcode stay null and are sent as such.
		if (cursor.moveToNext()) {
			checkcode = cursor.getString(1);
			uid = cursor.getString(0);
		}
		cursor.close();
		DH.close();
		if (checkInternet.isOnline(con)) {
			String FileURL = "https://shelfapp.example/app/setupnotif.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("u", uid));
			nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
			new getFile(this, this, FileURL, nameValuePairs) {
			  protected void onPostExecute(String sResponse) {
			    super.onPostExecute(sResponse);
			try {
				if (function.isJson(sResponse)) {
					JSONObject jObject = new JSONObject(sResponse);
					String suc = jObject.getString("suc");
					if (suc.matches("suc")) {
						String maindata = jObject.getString("maindata");

						JSONObject jo = new JSONObject(maindata);

						// Any value other than exactly "Y" unchecks the switch but is kept as-is
						// in the field. A missing key throws before loaded is set, which blocks
						// the write.
						fans_bool = jo.getString("fans");
						if (jo.getString("fans").matches("Y"))
							fans.setChecked(true);
						else
							fans.setChecked(false);

						share_bool = jo.getString("share");
						if (jo.getString("share").matches("Y"))
							share.setChecked(true);
						else
							share.setChecked(false);

						invite_bool = jo.getString("invite");
						if (jo.getString("invite").matches("Y"))
							invite.setChecked(true);
						else
							invite.setChecked(false);

						follow_bool = jo.getString("follow");
						if (jo.getString("follow").matches("Y"))
							follow.setChecked(true);
						else
							follow.setChecked(false);
						loaded = true;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			  }
			}.execute();
		}
		// Each listener keeps its string in step with the switch: checked gives "Y", unchecked
		// gives "N".
		fans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					fans_bool = "Y";
				else
					fans_bool = "N";
			}

		});

		share.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					share_bool = "Y";
				else
					share_bool = "N";
			}

		});

		invite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					invite_bool = "Y";
				else
					invite_bool = "N";
			}

		});

		follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					follow_bool = "Y";
				else
					follow_bool = "N";
			}

		});

	}

	@Override
	protected void onPause() {
		Log.d("== personal ===", "onPause");
		super.onPause();
		// Only settings read from the server are written back, so a failed read overwrites nothing.
		if (loaded && checkInternet.isOnline(con)) {
			String FileURL = "https://shelfapp.example/app/setupnotif.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("u", uid));
			nameValuePairs.add(new BasicNameValuePair("cc", checkcode));
			nameValuePairs.add(new BasicNameValuePair("ac", "W"));
			// The order is fans, share, invite, follow. For example, only share switched off gives
			// "Y,N,Y,Y".
			nameValuePairs.add(new BasicNameValuePair("g", fans_bool + ","
					+ share_bool + "," + invite_bool + "," + follow_bool));
			new getFile(this, this, FileURL, nameValuePairs) {
			  protected void onPostExecute(String sResponse) {
			    super.onPostExecute(sResponse);
			try {
				if (function.isJson(sResponse)) {
					JSONObject jObject = new JSONObject(sResponse);
					String suc = jObject.getString("suc");
					// A failed write is not reported or retried; the switches keep their local
					// state.
					if (suc.matches("suc")) {

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			  }
			}.execute();
		}
	}

}
