package ps.altariq.mymic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the main screen, against a hall server played by the test on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ServerSocket control;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Socket phone;
	private BufferedReader fromPhone;
	private PrintWriter toPhone;

	@Before
	public void setUp() throws Exception {
		control = listen(0);
		prefs().edit().putString("ip", "127.0.0.1")
				.putString("port", String.valueOf(control.getLocalPort()))
				.putString("username", "Sara").commit();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (phone != null) {
			phone.close();
		}
		control.close();
	}

	private static ServerSocket listen(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		return server;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ps.altariq.mymic",
				Context.MODE_PRIVATE);
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Taps a button; the server takes the phone, reads its name and hands out the audio port. */
	private void connect(int button, int audioPort) throws Exception {
		activity.findViewById(button).performClick();
		phone = control.accept();
		phone.setSoTimeout(5000);
		fromPhone = new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8"));
		toPhone = new PrintWriter(phone.getOutputStream(), true);
		assertEquals("Sara", fromPhone.readLine());
		assertEquals("", fromPhone.readLine());
		toPhone.println(audioPort);
		await(() -> activity.findViewById(R.id.imageView3).isClickable());
	}

	/** Whether a registration thread, started from a scan's result, still runs. */
	private static boolean registering() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingMethod() != null
				&& t.getClass().getEnclosingMethod().getName().equals("onActivityResult"));
	}

	/** Picks the menu's scan; returns the intent it starts, for handing the scanner's result back. */
	private Intent openScanner() {
		shadowOf(activity).clickMenuItem(R.id.action_qr);
		return new Intent(activity, CaptureActivity.class).setAction("com.google.zxing.client.android.SCAN");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void drain(Socket audio) throws Exception {
		audio.setSoTimeout(5000);
		InputStream in = audio.getInputStream();
		while (in.read(new byte[4096]) >= 0) {
		}
	}

	private static void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private int picture(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	private void assertPaused() throws InterruptedException {
		await(() -> text(R.id.textView3).equals("تم إيقافك مؤقتاً"));
		assertEquals(R.drawable.yellow, picture(R.id.imageView1));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
		assertTrue(activity.findViewById(R.id.imageView3).isClickable());
	}

	@Test
	public void launchShowsMainScreenAndStreamsToPort40001UntilDestroyed() throws Exception {
		try (ServerSocket audio = listen(40001)) {
			launch();
			assertEquals("Sara", text(R.id.textView2));
			assertEquals("إضغط على الميكروفون لطلب الحديث", text(R.id.textView3));
			assertEquals(R.drawable.red, picture(R.id.imageView1));
			assertEquals(R.drawable.requestdisabled, picture(R.id.imageView3));
			assertFalse(activity.findViewById(R.id.imageView3).isClickable());
			assertNotNull(activity.getActionBar());
			assertNotNull(shadowOf(activity).getLastRequestedPermission());
			try (Socket s = audio.accept()) {
				connect(R.id.imageView4, 0);
				controller.pause().stop().destroy();
				controller = null;
				drain(s);
				assertNull(fromPhone.readLine());
			}
		}
	}

	@Test
	public void connectButtonConnectsRequestsVibratesOnWaitAndDisconnects() throws Exception {
		launch();
		connect(R.id.imageView4, 0);
		assertEquals(R.drawable.yellow, picture(R.id.imageView1));
		assertEquals(R.drawable.disconnect, picture(R.id.imageView4));
		assertEquals(R.drawable.request, picture(R.id.imageView3));
		assertEquals("إنتظر حتى يُسمح لك بالحديث", text(R.id.textView3));

		activity.findViewById(R.id.imageView3).performClick();
		assertEquals("5:0:0:", fromPhone.readLine());
		assertFalse(activity.findViewById(R.id.imageView3).isClickable());

		toPhone.println();
		toPhone.println("7:0:0:");
		await(this::vibrating);

		activity.findViewById(R.id.imageView1).performClick();
		assertEquals("6:0:0:", fromPhone.readLine());
		await(() -> picture(R.id.imageView1) == R.drawable.red);
		assertNull(fromPhone.readLine());
		assertEquals(R.drawable.connect, picture(R.id.imageView4));
		assertEquals("إضغط على الميكروفون لطلب الحديث", text(R.id.textView3));
	}

	@Test
	public void talkingStreamsMicrophoneUntilMutedSuspendedAndDisconnected() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		try (ServerSocket audio = listen(0)) {
			launch();
			connect(R.id.imageView1, audio.getLocalPort());
			toPhone.println("0:1:0:");
			try (Socket s = audio.accept()) {
				assertEquals(7, s.getInputStream().read());
				await(() -> picture(R.id.imageView1) == R.drawable.green);
				assertEquals("سُمح لك بالحديث", text(R.id.textView3));
				assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
				assertTrue(vibrating());

				toPhone.println("2:0:0:");
				assertPaused();
				drain(s);
			}
			toPhone.println("0:0:0:");
			await(() -> picture(R.id.imageView1) == R.drawable.green);
			toPhone.println("3:0:0:");
			assertPaused();

			toPhone.println("4:0:0:");
			await(() -> text(R.id.textView3).equals("تم إيقاف الخادم"));
			assertEquals(R.drawable.red, picture(R.id.imageView1));
			assertEquals(R.drawable.connect, picture(R.id.imageView4));
			assertNull(fromPhone.readLine());
		}
	}

	@Test
	public void timedCountsDownToRequestAndMuteCancelsIt() throws Exception {
		launch();
		connect(R.id.imageView1, 0);
		// Robolectric's frames would move the clock on between the timer's start and its first tick.
		ShadowChoreographer.setPaused(true);
		TextView countdown = activity.findViewById(R.id.textView1);
		toPhone.println("1:0:90:");
		await(() -> text(R.id.textView1).equals("1:30"));
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertFalse(activity.findViewById(R.id.imageView3).isClickable());
		pass(Duration.ofSeconds(1));
		assertEquals("1:29", text(R.id.textView1));
		pass(Duration.ofSeconds(90));
		assertTrue(activity.findViewById(R.id.imageView3).isClickable());
		assertEquals(View.INVISIBLE, countdown.getVisibility());

		toPhone.println("1:0:90:");
		await(() -> !activity.findViewById(R.id.imageView3).isClickable());
		assertEquals(View.VISIBLE, countdown.getVisibility());
		activity.findViewById(R.id.imageView6).performClick();
		pass(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, countdown.getVisibility());
		pass(Duration.ofSeconds(90));
		assertFalse(activity.findViewById(R.id.imageView3).isClickable());
	}

	@Test
	public void scannedAddressIsStoredAndUserRegisteredUntilAcknowledged() throws Exception {
		prefs().edit().putString("job", "Teacher").putString("email", "sara@example.org").commit();
		try (ServerSocket registration = listen(65000)) {
			launch();
			Intent scan = openScanner();
			CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
			((EditText) capture.findViewById(android.R.id.edit)).setText("127.0.0.1:30006");
			capture.findViewById(android.R.id.button1).performClick();
			shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(),
					shadowOf(capture).getResultIntent());

			assertEquals("127.0.0.1:30006", ShadowToast.getTextOfLatestToast());
			assertEquals("127.0.0.1", prefs().getString("ip", null));
			assertEquals("30006", prefs().getString("port", null));
			try (Socket s = registration.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				for (String answer : new String[] { "0", "1" }) {
					assertEquals("Sara\tTeacher\tsara@example.org", in.readLine());
					assertEquals("", in.readLine());
					out.println(answer);
				}
				assertNull(in.readLine());
			}
			// A server that closes the connection without answering ends the registration.
			shadowOf(activity).receiveResult(openScanner(), Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", "127.0.0.1:30006"));
			try (Socket s = registration.accept()) {
				s.setSoTimeout(5000);
				assertEquals("Sara\tTeacher\tsara@example.org",
						new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
			}
			await(() -> !registering());
		}
	}

	/**
	 * Robolectric's toasts have no view; on a device an app that targets SDK 29 or lower gets the
	 * text toast's LinearLayout with its TextView, which showToast resizes.
	 */
	@Implements(Toast.class)
	public static class TextToastView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout view = new LinearLayout(context);
			TextView message = new TextView(context);
			message.setText(text);
			view.addView(message);
			toast.setView(view);
			return toast;
		}
	}

	@Test
	@Config(shadows = TextToastView.class)
	public void cancelledScanAndTextWithoutColonOnlyShowToasts() {
		launch();
		shadowOf(activity).receiveResult(openScanner(), Activity.RESULT_CANCELED, null);
		assertEquals("Scan cancelled", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).receiveResult(openScanner(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "hall"));
		assertEquals("hall", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(control.getLocalPort()), prefs().getString("port", null));
	}

	@Test
	public void settingsButtonEditsProfileAndMainScreenShowsNewName() {
		launch();
		activity.findViewById(R.id.imageView5).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		String[][] entries = { { "username", "Omar" }, { "job", "Engineer" }, { "email", "omar@example.org" } };
		for (int i = 0; i < entries.length; i++) {
			shadowOf(settings.getListView()).performItemClick(i);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(android.R.id.edit)).setText(entries[i][1]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(entries[i][1], prefs().getString(entries[i][0], null));
		}
		controller.pause().resume();
		assertEquals("Omar", text(R.id.textView2));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		launch();
		activity.onBackPressed();
		assertEquals("إضغط مرة أخرى للإنهاء", ShadowToast.getTextOfLatestToast());
		pass(Duration.ofSeconds(3));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
