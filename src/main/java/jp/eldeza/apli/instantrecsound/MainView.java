/*
 * Hosts the drawing surface and forwards touch, menu, focus-timeout and pause/resume calls to a
 * MainThread, which does the recording and drawing. startThread makes a new MainThread only when
 * none exists or the last one has terminated, and stopThread ends its loop and waits for it.
 */
package jp.eldeza.apli.instantrecsound;

import android.app.Activity;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
	
	// スレッド
	private MainThread thread = null;
	
	// サーフェイスホルダ
	private SurfaceHolder holder = null;
	
	// コンテキスト
	private Activity context = null;
	
	// コンストラクタ
	public MainView(Activity context) {
		super(context);

		this.context = context;
		holder = this.getHolder();
		
		// サーフェイスにコールバック登録
		holder.addCallback(this);
	}

	
	// サーフェイス生成時の動作
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		// Every tap is handled by the thread, which returns true for every event.
		return thread.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}	
	
    public boolean onCreateOptionsMenu(Menu menu) {
		return thread.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return thread.onPrepareOptionsMenu(menu);
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
		return thread.onOptionsItemSelected(item);
	}
	
	public void startThread() {
		if (thread == null
				|| thread.getState() == Thread.State.TERMINATED) {
			// The Handler is created on the thread that calls startThread, and MainThread posts
			// its Toasts to it.
			thread = new MainThread(holder, context, new Handler());
			thread.start();
		}
	}
	
	public void stopThread() {
		try {
			thread.exit();
			// Clearing the loop flag lets run's loop end so that join can return.
			thread.setThreadLoop(false);
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		if (thread != null) {
			// Calls go only to a thread that has not terminated; its onPause stops recording and
			// finishes the activity.
			if (thread.getState() != Thread.State.TERMINATED) {
				thread.onResume();
			}
		}
	}
	
	public void onPause() {
		if (thread != null) {
			if (thread.getState() != Thread.State.TERMINATED) {
				thread.onPause();
			}
		}
	}
	
	public void onDestroy() {
		if (thread != null) {
			if (thread.getState() != Thread.State.TERMINATED) {
				thread.onDestroy();
			}
		}
	}
	
	/**
	 * This sets the thread's anrFlg: true pauses drawing, and false lets it start or resume.
	 */
	public void trueKeyDispatchingTimedOut() {
		thread.trueKeyDispatchingTimedOut();
	}
	
	public void falseKeyDispatchingTimedOut() {
		thread.falseKeyDispatchingTimedOut();
	}
	
}
