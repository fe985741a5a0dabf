package jp.eldeza.apli.instantrecsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	// マイクに流すバイト(3秒分)
	private final byte[] fed = new byte[48000];
	
	private ActivityController<MainActivity> controller = null;
	private MainActivity activity = null;
	private boolean left = false;
	
	// 画面中央(停止ボタンの位置)
	private int cenX = 0;
	private int cenY = 0;
	
	// マイクに既知のバイトを流して起動し、フォーカスを与える
	private void start() throws Exception {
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
	
	// MainViewをタップ
	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(down);
	}
	
	// アプリを離れる
	private void leave() {
		left = true;
		controller.pause().stop().destroy();
	}
	
	@After
	public void tearDown() {
		if (controller != null && !left) leave();
	}
	
	// 条件が成り立つまでメインルーパーを回して待つ
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
	
	// 名前がVoice_で始まるファイル
	private File[] takes() {
		return activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("Voice_"));
	}
	
	// 録音中のファイルが指定バイト数に達するまで待つ
	private File recordedAtLeast(int bytes) throws InterruptedException {
		waitFor(() -> takes().length == 1 && takes()[0].length() >= bytes);
		return takes()[0];
	}
	
	@Test
	public void openingTheAppRecordsTheMicrophoneAtOnce() throws Exception {
		start();
		waitFor(() -> ShadowToast.showedToast("録音を開始しました"));
		File raw = recordedAtLeast(16000);
		leave();
		assertTrue(activity.isFinishing());
		byte[] saved = Files.readAllBytes(raw.toPath());
		assertArrayEquals(Arrays.copyOf(fed, saved.length), saved);
	}
	
	@Test
	public void tappingTheStopButtonSavesTheTakeAsWav() throws Exception {
		start();
		recordedAtLeast(16000);
		
		// 停止ボタンの外のタップは無視され、録音が続く
		tap(cenX, cenY + 100);
		assertFalse(activity.isFinishing());
		assertTrue(recordedAtLeast(24000).getName().endsWith(".raw"));
		
		tap(cenX, cenY);
		File[] files = takes();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Voice_\\d{8}_\\d{6}\\.wav"));
		byte[] wav = Files.readAllBytes(files[0].toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16, header.getInt(16));
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16000, header.getInt(28));
		assertEquals(2, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(wav.length - 44, header.getInt(40));
		byte[] data = Arrays.copyOfRange(wav, 44, wav.length);
		assertTrue(data.length >= 24000);
		assertArrayEquals(Arrays.copyOf(fed, data.length), data);
		assertTrue(ShadowToast.showedToast("録音を終了しました"));
		assertTrue(activity.isFinishing());
	}
}
