/*
 * Robolectric tests for finding a book. They cover ten, which fills list 1 and reports each added
 * ISBN through ten_addlist, keyword search on keyboard, and the camerabarcode scanner fed
 * synthetic preview frames. They also read the personal QR code back through that scanner and
 * check the error screen's buttons. Each test seeds the databases through Drive, drives a screen,
 * then checks the started intent and the rows in MyBook.db. The scanner tests encode DREAM with
 * ZXing, so the decoded text is known in advance.
 */
package talmeza.book2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The first ten, keyword search, barcode scan, QR code and the book-not-found screen. */
@RunWith(BookRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindBooksTest {

	/**
	 * Runs after every test, so work a screen queued finishes before the next test sets up its
	 * data.
	 */
	@After
	public void settle() {
		Drive.settle();
	}
	static final String DREAM = "9789861000008"; // 紅樓夢, in the stand-in catalog
	static final String JOURNEY = "9789861000374"; // 西遊記

	/**
	 * The count comes back as text, such as "9", because value reads column 0 as a string.
	 */
	private static String listOneCount() {
		return Drive.value(2, "select count(*) from MyCateRelation where cate_id=1");
	}

	/** Opens ten with a scanned or searched ISBN and returns the message it hands to ten_addlist. */
	private static String addToTen(String isbn) {
		// ten reads the isbn extra on start and reports the outcome by starting ten_addlist, not
		// through a return value.
		ten screen = Drive.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ten.class).putExtra("isbn", isbn));
		// peek leaves the started intent in place so Drive.next can take it.
		Drive.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = Drive.next(screen);
		assertEquals(ten_addlist.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("msg");
	}

	@Test
	public void tenFillsListOneUpToNineAndOffersTheAddScreen() {
		// Two books put two placeholder ISBNs in list 1 but no MyBookList rows.
		Drive.signIn(null, 2);
		ten screen = Robolectric.buildActivity(ten.class).setup().get();
		// ten tops list 1 up to nine. Two rows are already there, so it adds 7, which is why
		// MyBookList then holds exactly 7 rows.
		Drive.until(() -> "9".equals(listOneCount()));
		assertEquals("7", Drive.value(2, "select count(*) from MyBookList"));
		assertEquals("紅樓夢", Drive.value(2, "select book_name from MyBookList where isbn=?", DREAM));

		Drive.click(screen, R.id.addbtn);
		ten_addlist add = Drive.open(Drive.next(screen));
		// The add screen shows how full list 1 is as a count out of ten.
		assertTrue(((TextView) add.findViewById(R.id.textView2)).getText().toString().contains("9 / 10"));
		Drive.click(add, R.id.button1);
		Intent scan = Drive.next(add);
		assertEquals(camerabarcode.class.getName(), scan.getComponent().getClassName());
		// The scanner gets from=ten, so a scan sends its ISBN back to ten, as the scanning test
		// checks.
		assertEquals("ten", scan.getStringExtra("from"));
	}

	@Test
	public void addingByIsbnChecksListAndCatalog() {
		Drive.signIn(null, 0);
		// succ comes only for a book new to list 1 that the catalog knows; its details, such as
		// the author, are saved in MyBookList.
		assertEquals("succ", addToTen(DREAM));
		assertEquals("1", listOneCount());
		assertEquals("曹雪芹", Drive.value(2, "select book_author from MyBookList where isbn=?", DREAM));
		// ten_addlist turns the msg code into the matching string resource.
		ten_addlist shown = Drive.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ten_addlist.class).putExtra("msg", "succ"));
		assertEquals(shown.getString(R.string.ten_addlist_succ), ((TextView) shown.findViewById(R.id.textView1)).getText().toString());

		// The same ISBN again gives err1, and an ISBN the catalog lacks gives err2.
		assertEquals("err1", addToTen(DREAM));
		assertEquals("err2", addToTen("9780000000002"));
		// Neither refused add wrote a relation row.
		assertEquals("1", listOneCount());
	}

	@Test
	public void aFullListOfTenRefusesMore() {
		Drive.signIn(null, 10);
		// With ten relations already in list 1, even a known catalog book gives err3 and the count
		// stays at 10.
		assertEquals("err3", addToTen(DREAM));
		assertEquals("10", listOneCount());
	}

	private static LinearLayout results(keyboard screen) {
		return (LinearLayout) screen.findViewById(R.id.book_list);
	}

	private static void search(keyboard screen, String kw) {
		EditText box = (EditText) screen.findViewById(R.id.edittext);
		box.setText(kw);
		// Sending IME_ACTION_SEARCH to the box runs the same handler as the keyboard's search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Depth-first search for the first Button in a row, looking into nested groups; returns null
	 * when there is none.
	 */
	private static Button rowButton(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof Button) {
				return (Button) child;
			}
			if (child instanceof ViewGroup && rowButton((ViewGroup) child) != null) {
				return rowButton((ViewGroup) child);
			}
		}
		return null;
	}

	@Test
	public void keywordSearchListsMatchesAndOpensTheBook() {
		keyboard screen = Robolectric.buildActivity(keyboard.class).setup().get();
		// The list is filled on open, before any search; the test waits for those 44 rows before
		// typing.
		Drive.until(() -> results(screen).getChildCount() == 44);

		search(screen, "西遊");
		// The wait is on the result list's child count; the first row's button carries JOURNEY.
		Drive.until(() -> results(screen).getChildCount() == 2);
		rowButton((ViewGroup) results(screen).getChildAt(0)).performClick();
		Intent book = Drive.next(screen);
		assertEquals(talmeza.book2.book.class.getName(), book.getComponent().getClassName());
		assertEquals(JOURNEY, book.getStringExtra("isbn"));

		// With from=ten, a picked result goes to ten with its isbn instead of to the book page.
		keyboard fromTen = Drive.open(new Intent(screen, keyboard.class).putExtra("from", "ten"));
		search(fromTen, "曹雪芹");
		Drive.until(() -> results(fromTen).getChildCount() == 2);
		rowButton((ViewGroup) results(fromTen).getChildAt(0)).performClick();
		Intent ten = Drive.next(fromTen);
		assertEquals(talmeza.book2.ten.class.getName(), ten.getComponent().getClassName());
		assertEquals(DREAM, ten.getStringExtra("isbn"));
	}

	@Test
	public void searchWithoutMatchOrWordShowsNoResult() {
		keyboard screen = Robolectric.buildActivity(keyboard.class).setup().get();
		Drive.until(() -> results(screen).getChildCount() == 44);
		// A word with no match and an empty word both end in a three-row list whose second row
		// shows errmsg1.
		for (String kw : new String[] { "不存在的書", "" }) {
			search(screen, kw);
			Drive.until(() -> results(screen).getChildCount() == 3);
			assertEquals(screen.getString(R.string.errmsg1), ((TextView) results(screen).getChildAt(1)).getText().toString());
		}
	}

	// ---- the scanner: frames come from Robolectric's camera as Y800 bytes

	private static Camera startPreview(camerabarcode screen) throws Exception {
		// mCamera is private, so reflection reads it. The preview is set to 640x480 so frames
		// built by frame() have the size the camera reports.
		Field field = camerabarcode.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(screen);
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(640, 480);
		camera.setParameters(params);
		CameraPreview preview = (CameraPreview) ((FrameLayout) screen.findViewById(R.id.cameraPreview)).getChildAt(0);
		// Calling the surface callbacks by hand stands in for the holder reporting a ready
		// surface, so the camera is previewing before frames are fed.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
		return camera;
	}

	/** A 640x480 greyscale frame of the matrix drawn black on white, centred. */
	private static byte[] frame(BitMatrix matrix) {
		// One byte of luminance per pixel, 640*480 = 307200 bytes, all set to 255 (white) first.
		byte[] y800 = new byte[640 * 480];
		java.util.Arrays.fill(y800, (byte) 255);
		// Centring offsets: a 400x200 matrix gives left=(640-400)/2=120 and top=(480-200)/2=140.
		// The matrix must fit inside 640x480.
		int left = (640 - matrix.getWidth()) / 2, top = (480 - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					// Row-major index: matrix pixel (x, y) lands at (top+y)*640 + left + x.
					y800[(top + y) * 640 + left + x] = 0;
				}
			}
		}
		return y800;
	}

	private static camerabarcode scanner(String from) {
		// The from extra decides where a decoded code is sent.
		return Robolectric.buildActivity(camerabarcode.class, new Intent().putExtra("from", from)).setup().get();
	}

	@Test
	public void scanningABarcodeOpensTheBookOrTen() throws Exception {
		// EAN-13 for DREAM drawn at 400x200, which fits inside the frame.
		byte[] barcode = frame(new MultiFormatWriter().encode(DREAM, BarcodeFormat.EAN_13, 400, 200));
		camerabarcode screen = scanner("book");
		Camera camera = startPreview(screen);
		// A frame with no code in it decodes to nothing, so no screen is started yet.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480]);
		assertNull(Drive.next(screen));
		shadowOf(camera).invokePreviewCallback(barcode);
		Intent book = Drive.next(screen);
		assertEquals(talmeza.book2.book.class.getName(), book.getComponent().getClassName());
		assertEquals(DREAM, book.getStringExtra("isbn"));

		// left for a moment and back, the screen scans with the camera opened again
		camerabarcode fromTen = Robolectric.buildActivity(camerabarcode.class, new Intent().putExtra("from", "ten")).setup().pause().resume().get();
		// startPreview reads mCamera after resume, so it uses the camera object held at that
		// point.
		shadowOf(startPreview(fromTen)).invokePreviewCallback(barcode);
		Intent ten = Drive.next(fromTen);
		assertEquals(talmeza.book2.ten.class.getName(), ten.getComponent().getClassName());
		assertEquals(DREAM, ten.getStringExtra("isbn"));

		camerabarcode again = scanner("ten");
		// Pressing back on a scanner opened from ten returns to ten_addlist.
		again.onBackPressed();
		assertEquals(ten_addlist.class.getName(), Drive.next(again).getComponent().getClassName());
		camerabarcode typing = scanner("book");
		// button4 switches from scanning to keyword search.
		Drive.click(typing, R.id.button4);
		assertEquals(keyboard.class.getName(), Drive.next(typing).getComponent().getClassName());
	}

	@Test
	public void myQrCodeScannedOpensMyPage() throws Exception {
		// The QR screen draws a code from the uid and name extras it is given.
		qrcode code = Drive.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), qrcode.class)
				.putExtra("uid", 7).putExtra("uname", "reader"));
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		BitMatrix matrix = new BitMatrix(qr.getWidth(), qr.getHeight());
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				// Keeps the low byte of each ARGB pixel (blue). Values below 128 become set
				// modules in a BitMatrix of the bitmap's size.
				if ((qr.getPixel(x, y) & 0xff) < 128) {
					matrix.set(x, y);
				}
			}
		}
		camerabarcode screen = scanner("book");
		// frame() needs the bitmap to fit in 640x480. The decoded code leads to personal with uid
		// "7" as a string, though it went in as an int extra.
		shadowOf(startPreview(screen)).invokePreviewCallback(frame(matrix));
		Intent page = Drive.next(screen);
		assertEquals(personal.class.getName(), page.getComponent().getClassName());
		assertEquals("7", page.getStringExtra("uid"));
	}

	@Test
	public void bookNotFoundOffersScanAndSearch() {
		Activity screen = Robolectric.buildActivity(error.class).setup().get();
		Drive.click(screen, R.id.button5);
		// button5 starts the scanner for a result, so it is read from the for-result record rather
		// than with Drive.next.
		assertEquals(camerabarcode.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		Drive.click(screen, R.id.button4);
		assertEquals(keyboard.class.getName(), Drive.next(screen).getComponent().getClassName());
	}
}
