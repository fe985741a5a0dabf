package jp.eldeza.apli.instantrecsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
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
}
