package ps.altariq.mymic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

import norsarel.norsarel;

public class MainActivity extends Activity {
	private ImageView startButton;
	private ImageView requestImage;
	private ImageView muteButton;
	private ImageView settingsButton;
	private Thread streamThread = null;
	private boolean isListening = true;
	private boolean isStoped = true;
	private boolean isConfirmed = false;
	private String userName = null;
	/**
	 * Static, so the socket is shared by all instances of this activity; disconnect sets it back
	 * to null.
	 */
	private static Socket clientSocketTCP = null;
	private int port;
	private TextView username;
	private TextView waitTxt;
	private PrintWriter os = null;
	private BufferedReader is = null;

	private ImageView cimg;

	private ImageView rimg;
	private TextView countdownText;
	private boolean doubleBackToExitPressedOnce;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Toggles isConfirmed; a running TIMED countdown checks this flag on every tick, so a press
	 * hides and cancels that countdown.
	 */
	private final OnClickListener muteListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isConfirmed) {
				isConfirmed = false;
			} else {
				isConfirmed = true;
			}
		}
	};
	private final OnClickListener requestListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			requestImage.setClickable(false);
			requestImage.setImageResource(R.drawable.requestdisabled);
			// Uses the same status:field:field: shape the server sends, with both extra fields
			// zero. Sent from a background thread, since Android refuses network I/O on the main
			// thread.
			new Thread() {
				@Override
				public void run() {
					os.println(Status.REQUEST.ordinal() + ":" + 0 + ":" + 0 + ":");
					os.flush();
				}
			}.start();
		}
	};

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);

		startButton = findViewById(R.id.imageView4);
		countdownText = findViewById(R.id.textView1);
		waitTxt = findViewById(R.id.textView3);
		settingsButton = findViewById(R.id.imageView5);
		username = findViewById(R.id.textView2);
		muteButton = findViewById(R.id.imageView6);
		muteButton.setClickable(true);
		muteButton.setOnClickListener(muteListener);
		startButton.setClickable(true);
		settingsButton.setClickable(true);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),
						SettingsActivity.class));
			}
		});
		username.setTextSize(45);

		waitTxt.setVisibility(View.VISIBLE);
		waitTxt.setText("إضغط على الميكروفون لطلب الحديث");
		final SharedPreferences prefs = getSharedPreferences("ps.altariq.mymic",
				Context.MODE_PRIVATE);
		username.setText(prefs.getString("username", "username"));
		cimg = findViewById(R.id.imageView1);
		rimg = findViewById(R.id.imageView2);
		requestImage = findViewById(R.id.imageView3);
		requestImage.setImageResource(R.drawable.requestdisabled);
		requestImage.setOnClickListener(requestListener);
		rimg.setVisibility(View.INVISIBLE);
		startButton.setOnClickListener(startListener);
		countdownText.setTextColor(Color.WHITE);
		countdownText.setTextSize(40F);
		countdownText.setVisibility(View.INVISIBLE);
		requestImage.setClickable(false);
		verifyRecordAudioPermissions(this);
		verifyCameraPermissions(this);
		verifyStoragePermissions(this);
		cimg.setClickable(true);
		cimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Animation animBounce2 = AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.bounce2);
				cimg.startAnimation(animBounce2);
				// disconnect clears isListening, so it is set again here. Without that, the reader
				// loop of the next session would exit at once.
				isListening = true;
				SharedPreferences prefs = getSharedPreferences(
						"ps.altariq.mymic", Context.MODE_PRIVATE);
				userName = prefs.getString("username", "No Name");
				startStreaming();
			}
		});

		// Starts the native audio process at creation with port 40001 and the stored ip. TALKING
		// and TIMED start it again with the port the server sent.
		Thread audioThread = new Thread() {
			public void run() {
				this.setPriority(Thread.MAX_PRIORITY);
				norsarel.start_process(
						prefs.getString("ip", "203.0.113.10"), 40001);
			}
		};

		audioThread.start();
	}

	public void startStreaming() {
		rimg.setVisibility(View.INVISIBLE);
		// isStoped is true while no session exists. Each call either connects or sends STOPPED and
		// tears down, so this method acts as a toggle.
		if (isStoped) {
			verifyRecordAudioPermissions(this);
			isStoped = false;
			final SharedPreferences prefs = getSharedPreferences(
					"ps.altariq.mymic", Context.MODE_PRIVATE);

			startButton.setImageResource(R.drawable.trying);
			streamThread = new Thread() {
				@Override
				public void run() {
					try {
						// Bound to the main looper so the view updates posted from this background
						// thread run on the UI thread.
						final Handler h = new Handler(getMainLooper());
						clientSocketTCP = new Socket();
						clientSocketTCP.setReuseAddress(true);
						clientSocketTCP.connect(new InetSocketAddress(prefs
								.getString("ip", "203.0.113.10"), Integer
								.parseInt(prefs.getString("port", "30006"))));
						os = new PrintWriter(clientSocketTCP.getOutputStream());
						is = new BufferedReader(new InputStreamReader(
								clientSocketTCP.getInputStream()));

						// println already ends the line, so the user name is followed by an extra
						// empty line.
						os.println(userName + "\n");
						os.flush();

						String temp = is.readLine();
						if (temp != null && !temp.isEmpty()) {
							// The first reply line is the audio port used by the TALKING and TIMED
							// audio threads. If that line is null or empty, port keeps its
							// previous value, which starts at 0.
							port = Integer.parseInt(temp);
						}
						h.post(new Runnable() {
							@Override
							public void run() {
								// Runs later on the UI thread, so the connection is checked again
								// before the controls are enabled; a disconnect in between has
								// set the socket to null.
								if (clientSocketTCP != null
										&& clientSocketTCP.isConnected()) {
									startButton
											.setImageResource(R.drawable.disconnect);
									requestImage.setClickable(true);
									requestImage
											.setImageResource(R.drawable.request);
									cimg.setImageResource(R.drawable.yellow);
									waitTxt.setText("إنتظر حتى يُسمح لك بالحديث");
								}
							}
						});

						// Ends when disconnect clears isListening or when the server closes the
						// stream.
						while (isListening) {
							String in = is.readLine();
							if (in == null) {
								// connection closed by the server
								break;
							}
							if (in.isEmpty()) {
								// an empty line carries no status
								continue;
							}
							// message format: status:recorded:minutes:
							String[] splits = in.split(":");
							// A second field of "1" marks the session as recorded, which shows
							// rimg.
							final boolean record = splits[1].equals("1");
							int s = Integer.parseInt(splits[0]);
							if (Status.TALKING.ordinal() == s) {
								isConfirmed = true;
								h.post(new Runnable() {
									@Override
									public void run() {
										vibrate();
										waitTxt.setText("سُمح لك بالحديث");
										cimg.setImageResource(R.drawable.green);
										requestImage.setClickable(false);
										requestImage
												.setImageResource(R.drawable.requestdisabled);
										if (record) {
											rimg.setVisibility(View.VISIBLE);
										}
									}
								});
								Thread audioThread = new Thread() {
									public void run() {
										this.setPriority(Thread.MAX_PRIORITY);
										norsarel.start_process(
												prefs.getString("ip",
														"203.0.113.10"), port);
									}
								};
								audioThread.start();

							} else if (Status.TIMED.ordinal() == s) {
								final double min = Double
										.parseDouble(splits[2]);
								isConfirmed = true;
								h.post(new Runnable() {
									@Override
									public void run() {
										try {
											// The third field is multiplied by 1000 to give the
											// countdown length in milliseconds. For example, "90"
											// gives 90000 ms, and the first tick shows 1:30.
											long m = (long) (min * 1000);
											countdownText
													.setVisibility(View.VISIBLE);
											isConfirmed = true;
											new CountDownTimer(m, 1000) {
												@Override
												public void onTick(
														long millisUntilFinished) {
													// Once isConfirmed is cleared by the mute button,
													// SUSPENDED, MUTED or disconnect, the next tick
													// hides the text and cancels the timer, so onFinish
													// does not run.
													if (isConfirmed) {
														// Splits the remaining time into minutes and
														// zero-padded seconds, e.g. 125000 ms shows as 2:05.
														int seconds = (int) (millisUntilFinished / 1000);
														int minutes = seconds / 60;
														seconds = seconds % 60;
														countdownText.setText(minutes
																+ ":"
																+ String.format(
																		Locale.US,
																		"%02d",
																		seconds));
													} else {
														countdownText
																.setVisibility(View.INVISIBLE);
														countdownText.setText("");
														cancel();
													}
												}

												@Override
												public void onFinish() {
													requestImage
															.setClickable(true);
													requestImage
															.setImageResource(R.drawable.request);
													countdownText
															.setVisibility(View.INVISIBLE);
												}
											}.start();
											vibrate();
											cimg.setImageResource(R.drawable.green);
											requestImage.setClickable(false);
											requestImage
													.setImageResource(R.drawable.requestdisabled);
											if (record) {
												rimg.setVisibility(View.VISIBLE);
											}
											waitTxt.setText("سُمح لك بالحديث");
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}
								});

								Thread audioThread = new Thread() {
									public void run() {
										this.setPriority(Thread.MAX_PRIORITY);
										norsarel.start_process(
												prefs.getString("ip",
														"203.0.113.10"), port);
									}
								};
								audioThread.start();

							} else if (Status.SUSPENDED.ordinal() == s) {
								isConfirmed = false;
								h.post(new Runnable() {
									@Override
									public void run() {
										vibrate();
										waitTxt.setText("تم إيقافك مؤقتاً");
										cimg.setImageResource(R.drawable.yellow);
										rimg.setVisibility(View.INVISIBLE);
										requestImage.setClickable(true);
										requestImage
												.setImageResource(R.drawable.request);
									}
								});

								// SUSPENDED and MUTED stop native audio directly from this reader
								// thread; only the view changes are posted.
								norsarel.stop_process();

							} else if (Status.MUTED.ordinal() == s) {
								isConfirmed = false;

								h.post(new Runnable() {
									@Override
									public void run() {
										vibrate();
										waitTxt.setText("تم إيقافك مؤقتاً");
										cimg.setImageResource(R.drawable.yellow);
										rimg.setVisibility(View.INVISIBLE);
										requestImage.setClickable(true);
										requestImage
												.setImageResource(R.drawable.request);
									}
								});
								norsarel.stop_process();

							} else if (Status.WAIT.ordinal() == s) {
								isConfirmed = false;
								h.post(new Runnable() {
									@Override
									public void run() {
										vibrate();
									}
								});
							} else if (Status.DISCONNECTED.ordinal() == s) {
								// disconnect touches views, so it is posted to the UI thread
								// rather than called here.
								h.post(new Runnable() {
									@Override
									public void run() {
										vibrate();
										waitTxt.setText("تم إيقاف الخادم");
										disconnect();
									}
								});

							}

						}

					} catch (UnknownHostException e) {
						System.err.println("Don't know about host ");
					} catch (IOException e) {
						System.err
								.println("Couldn't get I/O for the connection to the host ");
					} finally {
						// The session has ended, failed or was closed by the server: the screen
						// and the flags go back to disconnected.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								disconnect();
							}
						});
					}
				}
			};
			streamThread.start();
		} else {
			// Sent from a background thread, since Android refuses network I/O on the main thread;
			// disconnect follows on the UI thread once STOPPED is out.
			new Thread() {
				@Override
				public void run() {
					// os is still null if the connection never got as far as opening its streams.
					if (os != null) {
						os.println(Status.STOPPED.ordinal() + ":" + 0 + ":" + 0 + ":");
						os.flush();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disconnect();
						}
					});
				}
			}.start();
			waitTxt.setText("إضغط على الميكروفون لطلب الحديث");
		}

	}

	/**
	 * Clears all three flags so the reader loop ends and the next startStreaming call reconnects.
	 * It changes views, so it must run on the UI thread.
	 */
	private void disconnect() {
		isConfirmed = false;
		isStoped = true;
		isListening = false;
		if (clientSocketTCP != null) {
			try {

				// The streams are closed only when both exist, and always before the socket is
				// closed.
				if (is != null && os != null) {
					os.close();
					is.close();
				}
				clientSocketTCP.close();
				clientSocketTCP = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		startButton.setImageResource(R.drawable.connect);
		cimg.setImageResource(R.drawable.red);
		rimg.setVisibility(View.INVISIBLE);
		requestImage.setClickable(false);
		requestImage.setImageResource(R.drawable.requestdisabled);
		norsarel.stop_process();
	}

	private final OnClickListener startListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			cimg.performClick();
		}
	};

	private void vibrate() {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}

	/**
	 * Assumes the toast view is a LinearLayout whose first child is the TextView to resize.
	 */
	private void showToast(String t) {
		Toast toast = Toast.makeText(MainActivity.this, t, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(18);
		toast.show();
	}

	@Override
	protected void onPostResume() {
		SharedPreferences prefs = getSharedPreferences("ps.altariq.mymic",
				Context.MODE_PRIVATE);
		// Refreshes the name after returning from the settings screen.
		username.setText(prefs.getString("username", "username"));
		super.onPostResume();
	}

	/**
	 * The ordinals are the status numbers sent and compared on the wire, so reordering or
	 * inserting constants changes the protocol. For example, REQUEST goes out as "5:0:0:".
	 */
	private enum Status {
		TALKING, TIMED, MUTED, SUSPENDED, DISCONNECTED, REQUEST, STOPPED, WAIT
	}

	public static void verifyStoragePermissions(Activity activity) {
		try {
			// Check if we have write permission
			int writePermission = ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity,
						PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Checks if the app has permission to use the camera. If the app does not
	 * have it, the user will be prompted to grant camera and storage
	 * permissions
	 */
	public static void verifyCameraPermissions(Activity activity) {
		try {
			// Check if we have camera permission
			int cameraPermission = ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.CAMERA);

			if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity, new String[] {
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE },
						REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {

		}
	}

	public static void verifyRecordAudioPermissions(Activity activity) {
		try {
			// Check if we have audio recording permission
			int audioPermission = ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.RECORD_AUDIO);
			if (audioPermission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity, new String[] {
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE },
						REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The scan result is expected as host:port. Only the first two colon-separated
				// parts are used, and text without a colon is ignored.
				String address = data.getStringExtra("SCAN_RESULT");
				Toast.makeText(getApplicationContext(), address,
						Toast.LENGTH_LONG).show();
				if (address != null && !address.isEmpty()
						&& address.contains(":")) {
					final SharedPreferences prefs = getSharedPreferences(
							"ps.altariq.mymic", Context.MODE_PRIVATE);
					String[] hostAndPort = address.split(":");
					String ip = hostAndPort[0];
					String port = hostAndPort[1];
					// Committed before regThread starts, because that thread reads the ip back
					// from prefs.
					prefs.edit().putString("ip", ip).commit();
					prefs.edit().putString("port", port).commit();
					// Registers on port 65000 of the scanned host. It resends the tab-separated
					// name, job and email until the server replies "1" or closes the connection; any
					// other reply, including an empty one, sends the record again.
					Thread regThread = new Thread() {
						@Override
						public void run() {
							try (Socket regClientSocketTCP = new Socket()) {
								regClientSocketTCP.setReuseAddress(true);
								regClientSocketTCP
										.connect(new InetSocketAddress(prefs
												.getString("ip", "203.0.113.10"),
												65000));
								PrintWriter os = new PrintWriter(
										regClientSocketTCP.getOutputStream());
								BufferedReader is = new BufferedReader(
										new InputStreamReader(regClientSocketTCP
												.getInputStream()));
								while (true) {
									final String uname = prefs.getString(
											"username", "username");
									final String ujob = prefs.getString("job",
											"job");
									final String uemail = prefs.getString(
											"email", "No Email");
									os.println(uname + "\t" + ujob + "\t"
											+ uemail + "\n");
									os.flush();
									String temp = is.readLine();
									int ack = 0;
									if (temp != null && !temp.isEmpty()) {
										ack = Integer.parseInt(temp);
									}
									// null: the server closed the connection, so no answer can come
									if (ack == 1 || temp == null) {
										break;
									}

								}

							} catch (UnknownHostException e) {
								System.err.println("Don't know about host ");
							} catch (IOException e) {
								System.err
										.println("Couldn't get I/O for the connection to the host ");
							}
						}
					};
					regThread.start();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Handle cancel
				showToast("Scan cancelled");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			finish();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "إضغط مرة أخرى للإنهاء", Toast.LENGTH_SHORT).show();

		// A second back press within 2000 ms finishes the activity; after that the flag resets.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_qr:
			verifyCameraPermissions(this);
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			// Request code 0 must match the check in onActivityResult.
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			intent.putExtra("SAVE_HISTORY", false);
			startActivityForResult(intent, 0);

			return true;
		case R.id.action_settings:
			startActivity(new Intent(getApplicationContext(),
					SettingsActivity.class));
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the session and stops native audio (both in disconnect) so they do not keep running
		// after the activity is gone.
		disconnect();
	}

}
