/*
 * Starts the camera picture viewer with the extras it expects, waits until its progress view is
 * gone, and then checks the title, description, sharing and touch handling. shown renders the
 * image view into a shadow bitmap and takes the last "Bitmap at ..." entry from Robolectric's
 * drawing description, which gives where the picture was drawn and at what size. touch builds
 * multi-finger MotionEvents whose times rise by 20 ms per event from the mTime field, so each
 * test's gestures have increasing timestamps.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CCTVViewerTest extends AppTestCase {

	/**
	 * Event time in ms for every event of one test. JUnit makes a new instance per test, so it
	 * starts at 0 each time.
	 */
	private long mTime;

	/** Starts the viewer as a camera marker's info window does, and waits for the picture. */
	private static ActivityViewCCTVImage start() throws Exception {
		Intent intent = new Intent(app(), ActivityViewCCTVImage.class)
				.putExtra("camURL", "http://cameras.example/cctvimages/m4-miskin.png")
				.putExtra("camDesc", "M4 J34 Miskin").putExtra("camSharingDesc", "Live view of the M4 at Miskin");
		ActivityViewCCTVImage activity = Robolectric.buildActivity(ActivityViewCCTVImage.class, intent).setup().get();
		final View progress = activity.findViewById(R.id.dialog_fragment_cctv_image_progress);
		// The progress view turning GONE is taken as the picture having loaded.
		idleUntil(() -> progress.getVisibility() == View.GONE);
		// Laid out once shown
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Where the picture is drawn now, as the host's canvas records it: the last draw of it. */
	private static String shown(View image) {
		// The bitmap has the view's size; start's final idle has laid the view out by then.
		Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(screen));
		String description = shadowOf(screen).getDescription();
		// The description lists every draw in order, so lastIndexOf picks the latest one. For
		// example, "Bitmap at (0.0,0.0) with height=480.0 and width=640.0 taken from ..." is cut
		// to the part before " taken from".
		String last = description.substring(description.lastIndexOf("Bitmap at "));
		return last.substring(0, last.indexOf(" taken from"));
	}

	/** A touch event with one finger per x, y pair, the ids 0, 1... */
	private MotionEvent touch(int action, float... xy) {
		// Values pair as x, y, and the integer division drops an odd last value: 5 values give 2
		// fingers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		mTime += 20;
		// Every event has a down time of 0 and the new mTime. The zeros after the coordinates are
		// meta and button state, then come x and y precision of 1, then device id, edge flags,
		// source and flags of 0.
		return MotionEvent.obtain(0, mTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void showsTheCameraPictureAndSharesItWithItsText() throws Exception {
		ActivityViewCCTVImage activity = start();
		View image = activity.findViewById(R.id.dialog_fragment_cctv_image);
		TextView description = (TextView) activity.findViewById(R.id.dialog_fragment_cctv_desc);
		assertEquals("M4 J34 Miskin", activity.getTitle().toString());
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals("Live view of the M4 at Miskin", description.getText().toString());
		// Portrait: the picture fills the width, centred down the view
		assertTrue(shown(image), shown(image).endsWith("width=" + (float) image.getWidth()));

		// The menu item with id 6 is selected directly rather than through a shown menu.
		activity.onOptionsItemSelected(new RoboMenuItem(6));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Traffic camera picture", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Live view of the M4 at Miskin") && text.contains("Get the Wales Road Traffic app"));
		// The shared picture is a non-empty .jpg file written to the activity's cache directory.
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(activity.getCacheDir(), file.getParentFile());
		assertTrue(file.getName().endsWith(".jpg") && file.length() > 0);
	}

	@Test
	public void pinchZoomsInAndDragPans() throws Exception {
		View image = start().findViewById(R.id.dialog_fragment_cctv_image);
		// Index 1 in the action's pointer-index bits marks the second finger as the one going down
		// or up.
		int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// The two fingers start 100 px apart on the same row and spread to 200 and then 400 px
		// apart.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer, 100, 200, 200, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 400, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer, 0, 200, 400, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 200));
		// Twice the size, its top left held at the view's
		assertEquals("Bitmap at (0.0,0.0) with height=480.0 and width=640.0", shown(image));

		// A one-second gap before the drag keeps its events apart in time from the pinch.
		mTime += 1000;
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 200));
		// The finger moves by (-50, -20) from where it went down, and the picture by (-100, -40).
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
		// Moved twice as far as the finger
		assertEquals("Bitmap at (-100.0,-40.0) with height=480.0 and width=640.0", shown(image));
	}

	@Test
	public void dragGoesOnWhenTheTrackedFingerLiftsAfterAnother() throws Exception {
		View image = start().findViewById(R.id.dialog_fragment_cctv_image);
		String before = shown(image);
		// As in the pinch test, index 1 in these bits names the second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200));
		// The first finger lifts, so the second (index 1) is tracked; a new first finger comes down
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100, 200, 200, 200));
		// Without index bits the action refers to pointer index 0, and touch gives that finger id
		// 0 again.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 100, 200, 200, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 100, 200, 200, 200));
		// One finger is left and it moves 50 px to the right. The picture must end where it was
		// before any touch.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 200));
		assertEquals(before, shown(image));
	}
}
