/*
 * Launches the app under Robolectric as a manual run that checks nothing. It feeds the raw file
 * named by the mic property into every shadowed AudioRecord and records for the number of seconds
 * in the seconds property. It then taps the screen centre to stop and copies each file in the
 * app's external files directory into target/, printing each path and size. Toasts are echoed as
 * they appear, both during recording and after the tap.
 */
package jp.eldeza.apli.instantrecsound;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import microphone.FileMicrophone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

// アプリの起動(Robolectric上で): mvn -q test -Dtest=AppLauncher -Dmic=take.raw -Dseconds=3
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	
	// 表示済みトースト数
	private int toasts = 0;
	
	@Test
	public void launch() throws Exception {
		String mic = System.getProperty("mic");
		// When the mic property is unset, FileMicrophone gets null and plays zero bytes, so the
		// recording is pure silence.
		FileMicrophone microphone = new FileMicrophone(mic == null ? null : new File(mic));
		// The provider ignores which AudioRecord asks and hands back this one microphone, so all
		// reads share a single stream position.
		ShadowAudioRecord.setSourceProvider(record -> microphone);
		
		// 起動してフォーカスを与える
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Focus matters because MainActivity only lets the view draw while its window is focused.
		controller.windowFocusChanged(true);
		MainActivity activity = controller.get();
		
		// 指定秒数録音
		long end = System.currentTimeMillis() + Integer.getInteger("seconds", 3) * 1000L;
		while (System.currentTimeMillis() < end) {
			printToasts();
			Thread.sleep(100);
		}
		
		// 画面中央の停止ボタンをタップ
		Display disp = activity.getWindowManager().getDefaultDisplay();
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at half the display's width and height is sent, with no ACTION_UP.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, disp.getWidth() / 2, disp.getHeight() / 2, 0);
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(down);
		printToasts();
		// Tearing down runs MainActivity.onDestroy, which stops the view's thread before the files
		// are listed.
		controller.pause().stop().destroy();
		
		// 保存されたファイルをtarget/にコピー
		for (File file : activity.getExternalFilesDir(null).listFiles()) {
			Path copy = Paths.get("target", file.getName());
			Files.copy(file.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
			System.out.println("saved: " + copy.toAbsolutePath() + " (" + Files.size(copy) + " bytes)");
		}
	}
	
	// 新しいトーストを表示
	private void printToasts() {
		// Idling runs the tasks queued on the main looper, so toasts posted from other threads are
		// shown before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the latest toast's text is printed, so when two toasts arrive between polls the
		// earlier one is not echoed.
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
