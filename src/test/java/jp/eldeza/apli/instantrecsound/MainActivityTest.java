/*
 * Runs the app end to end under Robolectric. start() writes 48000 bytes from a seeded random
 * source to a temporary take.raw and routes every AudioRecord to a FileMicrophone that plays that
 * file. It then launches MainActivity with window focus and notes the screen centre, where the
 * stop button is drawn. Tests poll with waitFor, which idles the main looper until a condition
 * holds, and then check the saved Voice_ file, the toasts, whether the activity is finishing, the
 * menu actions and the drawn pixels. Two nested shadows make AudioRecord setup fail and send
 * SurfaceView drawing into a bitmap.
 */
package jp.eldeza.apli.instantrecsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import microphone.FileMicrophone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	// マイクに流すバイト(3秒分)
	private final byte[] fed = new byte[48000];
	
	private ActivityController<MainActivity> controller = null;
	private MainActivity activity = null;
	/**
	 * Set by a test that has already paused the controller, so tearDown does not pause it a second
	 * time.
	 */
	private boolean paused = false;
	
	// 画面中央(停止ボタンの位置)
	private int cenX = 0;
	private int cenY = 0;
	
	// マイクに既知のバイトを流して起動し、フォーカスを与える
	private void start() throws Exception {
		// The fixed seed gives the same bytes on every run, so a failing comparison can be
		// reproduced.
		new Random(7).nextBytes(fed);
		File take = folder.newFile("take.raw");
		Files.write(take.toPath(), fed);
		FileMicrophone microphone = new FileMicrophone(take);
		ShadowAudioRecord.setSourceProvider(record -> microphone);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
		Display disp = activity.getWindowManager().getDefaultDisplay();
		cenX = disp.getWidth() / 2;
		cenY = disp.getHeight() / 2;
	}
	
	// 画面に置かれたMainView
	private View mainView() {
		// setContentView adds MainView as the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	// MainViewをタップ
	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		mainView().dispatchTouchEvent(down);
	}
	
	// アプリを離れる
	@After
	public void tearDown() {
		// Guards against a test that failed before any activity was built.
		if (controller == null) return;
		if (!paused) controller.pause();
		controller.stop().destroy();
		// The app is expected to finish itself once it is left.
		assertTrue(activity.isFinishing());
	}
	
	// 条件が成り立つまでメインルーパーを回して待つ
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms; with 20 ms sleeps that allows about 500 polls.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// Recording runs on its own thread and makes progress while this thread sleeps.
			Thread.sleep(20);
		}
	}
	
	// 名前がVoice_で始まるファイル
	private File[] takes() {
		return activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("Voice_"));
	}
	
	// 録音中のファイルが指定バイト数に達するまで待つ
	private File recordedAtLeast(int bytes) throws InterruptedException {
		// Exactly one take must exist, so a second file would keep the condition false until the
		// wait times out.
		waitFor(() -> takes().length == 1 && takes()[0].length() >= bytes);
		return takes()[0];
	}
	
	@Test
	public void openingTheAppRecordsTheMicrophoneAtOnce() throws Exception {
		start();
		waitFor(() -> ShadowToast.showedToast("録音を開始しました"));
		// 16000 bytes is one second of 16-bit mono sound at 8000 Hz, the pace FileMicrophone plays
		// at.
		File raw = recordedAtLeast(16000);
		byte[] saved = Files.readAllBytes(raw.toPath());
		// The raw file must equal the fed bytes from the very first byte, with no header.
		assertArrayEquals(Arrays.copyOf(fed, saved.length), saved);
	}
	
	@Test
	public void tappingTheStopButtonSavesTheTakeAsWav() throws Exception {
		start();
		recordedAtLeast(16000);
		
		// 停止ボタンの外のタップは無視され、録音が続く
		tap(cenX, cenY + 100);
		assertFalse(activity.isFinishing());
		// The file growing past 24000 bytes while still named .raw shows that the off-button tap
		// did not stop recording.
		assertTrue(recordedAtLeast(24000).getName().endsWith(".raw"));
		
		// No wait follows this tap: the .wav is expected to exist as soon as the tap is
		// dispatched.
		tap(cenX, cenY);
		File[] files = takes();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Voice_\\d{8}_\\d{6}\\.wav"));
		byte[] wav = Files.readAllBytes(files[0].toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8-byte tag and length.
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16, header.getInt(16));
		// The fields are PCM format 1, one channel, 8000 Hz, byte rate 8000 × 1 × 2 = 16000, block
		// align 2 and 16 bits.
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16000, header.getInt(28));
		assertEquals(2, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// The data size is the file length less the 44-byte header.
		assertEquals(wav.length - 44, header.getInt(40));
		byte[] data = Arrays.copyOfRange(wav, 44, wav.length);
		assertTrue(data.length >= 24000);
		// If the data outlasts the 48000 fed bytes, copyOf pads with zeros, which matches the
		// silence FileMicrophone plays after the file ends.
		assertArrayEquals(Arrays.copyOf(fed, data.length), data);
		assertTrue(ShadowToast.showedToast("録音を終了しました"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void leavingTheAppStopsRecording() throws Exception {
		start();
		File raw = recordedAtLeast(8000);
		// Pausing alone, without stop, must end recording.
		controller.pause();
		paused = true;
		assertTrue(activity.isFinishing());
		long length = raw.length();
		// At 16000 bytes a second, a recording still running would add about 16000 bytes during
		// this sleep.
		Thread.sleep(1000);
		assertEquals(length, raw.length());
	}
	
	@Test
	public void powerSavingMenuItemDimsAndRestoresTheScreen() throws Exception {
		start();
		// A minimum of 0 bytes only waits for the take file to appear, so recording has started
		// before the menu is used.
		recordedAtLeast(0);
		Window window = activity.getWindow();
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("画面輝度を下げる", menu.findItem(1).getTitle());
		
		// This reaches onOptionsItemSelected through the window with item id 1, just as picking it
		// from the options panel would.
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		// A delta of 0 requires exactly 0.1.
		assertEquals(0.1f, window.getAttributes().screenBrightness, 0f);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("画面輝度を戻す", menu.findItem(1).getTitle());
		
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.getAttributes().screenBrightness, 0f);
	}
	
	@Test
	public void privacyPolicyMenuItemLoadsThePolicyPage() throws Exception {
		start();
		recordedAtLeast(0);
		// Item 2 loads the policy page into the view with id webview.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0);
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals("https://policy.example/android_appli/ex/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
	}
	
	// 録音の権限がない端末のAudioRecord(初期化に失敗する)
	@Implements(AudioRecord.class)
	public static class ShadowAudioRecordWithoutPermission {
		
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// ShadowAudioRecordと同じ値(16bit)
			return 2 * (sampleRate / 4);
		}
		
		@Implementation
		protected int native_setup(Object audiorecordThis, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource,
				long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags) {
			// Failing native setup leaves the AudioRecord uninitialized, as on a device where the
			// microphone permission is off.
			return AudioRecord.ERROR;
		}
	}
	
	@Test
	@Config(shadows = ShadowAudioRecordWithoutPermission.class)
	public void withoutMicrophonePermissionAsksToTurnItOn() throws Exception {
		start();
		waitFor(() -> activity.isFinishing() && ShadowToast.showedToast(
				"当アプリの権限を未設定の場合は、スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」をＯＮにしてください。"));
	}
	
	// 描画をBitmapに受けるSurfaceView
	@Implements(SurfaceView.class)
	public static class ShadowDrawnSurfaceView extends ShadowSurfaceView {
		
		/**
		 * The bitmap is sized to the system display, so the centre pixels the test reads lie
		 * inside it.
		 */
		final Bitmap screen = Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics(),
				Resources.getSystem().getDisplayMetrics().widthPixels,
				Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
		/**
		 * Both fields are volatile because the drawing thread writes them and the test thread
		 * reads them.
		 */
		volatile String text = null;
		volatile int frames = 0;
		
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Each lockCanvas counts as a frame, so a frame count that stops rising means the
				// draw loop has stopped locking the canvas.
				frames++;
				return new Canvas(screen) {
					@Override
					public void drawText(String drawn, float x, float y, Paint paint) {
						// Only the last string drawn is kept.
						text = drawn;
						super.drawText(drawn, x, y, paint);
					}
				};
			}
		};
		
		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowDrawnSurfaceView.class)
	public void recordingScreenShowsTheFileNameAndStopButtonWhileFocused() throws Exception {
		start();
		recordedAtLeast(0);
		ShadowDrawnSurfaceView view = Shadow.extract(mainView());
		waitFor(() -> view.text != null && view.text.startsWith(">> Voice_"));
		
		// フォーカスを失うと描画が止まる
		controller.windowFocusChanged(false);
		// The first sleep lets any frame already in progress finish before the count is taken.
		Thread.sleep(200);
		int frames = view.frames;
		Thread.sleep(200);
		assertEquals(frames, view.frames);
		
		assertTrue(view.text.matches(">> Voice_\\d{8}_\\d{6}\\.wav"));
		// The corner at (5, 5) must be background black.
		assertEquals(Color.BLACK, view.screen.getPixel(5, 5));
		assertEquals(Color.GREEN, view.screen.getPixel(cenX, cenY));
		assertEquals(Color.GREEN, view.screen.getPixel(cenX - 50, cenY));
		// The pixels are green at the centre and 50 px to its left but black 35 px to its left.
		assertEquals(Color.BLACK, view.screen.getPixel(cenX - 35, cenY));
	}
	
	@Test
	public void bufferOverrunDropsTheWaitingBuffersAndRecordingGoesOn() throws Exception {
		// Robolectric既定のAudioRecordは即座に返すため、バッファが溜まる
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> ShadowToast.showedToast("バッファオーバーにより音飛びが発生しました"));
		
		// 録音は続く
		long length = takes()[0].length();
		// The take keeps growing after the overrun, so recording continued.
		waitFor(() -> takes()[0].length() > length);
	}
}
