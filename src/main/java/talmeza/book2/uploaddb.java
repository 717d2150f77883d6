/*
 * Builds the request body by hand: the text parts in the order they were put, then the file in 8
 * KB chunks, then the closing boundary. The longer constructors chain to the shorter ones, so each
 * adds its parts after those of the one it calls. The reply body is read whatever the status, and
 * it is only logged.
 */
package talmeza.book2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs a file as multipart form data (part uploadedfile) to the URL it is executed with, with
 * the other arguments as text parts: MyBook.db for the backup, or the share image with the
 * Facebook token and an optional review text.
 */
public class uploaddb extends AsyncTask<String, Void, String> {
	private static final String BOUNDARY = "----book2upload";
	private Context con;
	private String file;
	/**
	 * Keeps insertion order, so the parts go out as fbuid, email, checkcode, then jpg, fbtoken and
	 * reviewtxt when they are given.
	 */
	private Map<String, String> parts = new LinkedHashMap<String, String>();

	public uploaddb(Context con, String file, String fbuid, String email, String checkcode) {
		this.con = con;
		this.file = file;
		parts.put("fbuid", fbuid);
		parts.put("email", email);
		parts.put("checkcode", checkcode);
	}

	public uploaddb(Context con, String file, String fbuid, String email, String checkcode, boolean jpg, String fbtoken) {
		this(con, file, fbuid, email, checkcode);
		parts.put("jpg", String.valueOf(jpg));
		parts.put("fbtoken", fbtoken);
	}

	public uploaddb(Context con, String file, String fbuid, String email, String checkcode, boolean jpg, String fbtoken, String reviewtxt) {
		this(con, file, fbuid, email, checkcode, jpg, fbtoken);
		parts.put("reviewtxt", reviewtxt);
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> part : parts.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
				// A null value is sent as an empty part, not left out.
				out.write((part.getValue() == null ? "" : part.getValue()).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			File f = new File(file);
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + f.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The leading CRLF ends the file's bytes, and the two trailing dashes mark the end of
			// the multipart body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			// A status of 400 or above carries its body on the error stream, which may be null;
			// the loop then reads nothing and the result is an empty string.
			InputStream reply = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			for (int n; reply != null && (n = reply.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			conn.disconnect();
			return text.toString("UTF-8");
		} catch (IOException e) {
			// Any IOException, including a missing file or a refused connection, ends in a null
			// result.
			Log.e("uploaddb", "upload failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("uploaddb", "reply " + result);
	}
}
