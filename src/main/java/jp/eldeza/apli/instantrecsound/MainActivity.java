/*
 * Puts a single MainView on the whole screen and forwards every lifecycle, window-focus and
 * options-menu callback to it, so the recording, drawing and menu logic all live in the view. The
 * view's thread starts once in onCreate, after the view becomes the content. It stops in
 * onDestroy, after the view's own onDestroy.
 */
package jp.eldeza.apli.instantrecsound;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity {
	
	// メインビュー
	private MainView mainView = null;
	
	// 生成時の動作
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainView = new MainView(this);
		setContentView(mainView);
		
		// スレッド開始(録音開始)
		mainView.startThread();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mainView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mainView.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mainView.onDestroy();
		mainView.stopThread();
	}
	
	// フォーカスがある時だけ描画する
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Gaining focus clears the timed-out flag and losing it sets it again; the drawing
			// test shows that no frames are drawn while the window is unfocused.
			mainView.falseKeyDispatchingTimedOut();
		} else {
			mainView.trueKeyDispatchingTimedOut();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mainView.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mainView.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mainView.onOptionsItemSelected(item);
	}
}
