/*
 * Records microphone audio to a WAV file as soon as the thread starts, and stops when the
 * on-screen button is tapped. init starts two worker threads. One reads 16-bit mono PCM chunks at
 * 8000 Hz from AudioRecord into the shared sounds Vector, and the other drains that Vector in
 * order into a .raw file. The thread's own loop repaints the file name and stop button while
 * loopFlg is set and anrFlg is clear. A tap on the button calls stopRec, which joins both workers;
 * the raw data is then written behind a 44-byte WAV header as a .wav file, and the activity
 * finishes.
 */
package jp.eldeza.apli.instantrecsound;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class MainThread extends Thread {
	
	// 日時フォーマット
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	
	// トースト表示用
	private String tstMsg = null;
	/**
	 * The posted Runnable in showToastMessage reads these fields later, so it shows the values of
	 * the most recent call at the time it runs.
	 */
	private int toastTime = 0;
	
	// 画面サイズ、センター座標
	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;
	/**
	 * The stop button and its tap area are both a 100 by 60 box centred on this point.
	 */
	private int CENTER_X = 0;
	private int CENTER_Y = 0;
	
	/**
	 * setThreadLoop clears this to end run's loop; it is volatile so the drawing thread sees the
	 * change.
	 */
	private volatile boolean loopFlg = true;
	
	// 画面の種類
	private static final int SCRN_TOP = 0;
	/**
	 * init switches to SCRN_REC. The stop tap switches back to SCRN_TOP, where only the black
	 * background is drawn and taps do nothing.
	 */
	private static final int SCRN_REC = 1;
	
	// 現在の画面
	private int scrn = SCRN_TOP;
	
	/**
	 * play seeks to len / lenMax of the track's duration, and lenMax is the screen width minus
	 * 102. On a 720-pixel screen lenMax is 618, so a len of 309 seeks to half the duration.
	 */
	private float lenMax = 0;
	private float len = 0;
	
	// 選択状態のファイル名
	private String selFileName = null;
	
	// オーディオマネージャ
	AudioManager am = null;
	
	// 演奏時間
	int duration = 0;

	// サンプリングレート(8000Hz)
	private static int SAMPLE_RATE = 8000; 
	
	// 録音中フラグ,再生中フラグ
	private volatile boolean isRecoding = false;
	/**
	 * play(PLAYING_REPLAY) sets this and completion clears it; stopRec checks it to stop playback
	 * before it stops recording.
	 */
	private boolean isPlaying = false;
	
	// AudioRecord関連
	private int audioBuf = 0;
	/**
	 * rec creates this. The recording thread releases it when it leaves its loop, and stopRec
	 * releases it again.
	 */
	private AudioRecord audioRecord = null;
	/**
	 * buffRec gets a new array on every read because each array is queued in sounds by reference;
	 * buffTrk holds the chunk the writer is saving.
	 */
	private byte[] buffRec = null;
	private byte[] buffTrk = null;
	
	// 再生用
	private MediaPlayer mp = null;

	// 録音・SDカード書き込み用スレッド
	Thread threadRec = null;
	/**
	 * threadRec reads audio and threadTrk writes it to the raw file; stopRec joins both and then
	 * sets them to null.
	 */
	Thread threadTrk = null;
	
	// バイトデータを格納するリスト
	Vector<byte[]> sounds = null;

	// SDカードアクセス用オブジェクト
	private AccessSDCard SDCard = null;
	
	// ANR制御用フラグ
	private volatile boolean anrFlg = true;
	
	// 省電力(画面輝度低下)フラグ
	boolean saveElectFlg = false;
	
    // 再生操作
    private final int PLAYING_PAUSE = 1, PLAYING_REPLAY = 2,
                      PLAYING_SET   = 3, PLAYING_RESET  = 4,
                      PLAYING_STOP  = 5;
    
    // プレイヤーステータス
    private final int PLAYSTS_IDLE  = 0, PLAYSTS_INIT   = 1,
	                  PLAYSTS_PREP  = 2, PLAYSTS_START  = 3,
	                  PLAYSTS_PAUSE = 4, PLAYSTS_STOP   = 5;
    
    // 再生ステータス
    private int playStatus = PLAYSTS_IDLE;

      /* ************************* *
       *       基本処理系          *
       * ************************* */
    // コンテキスト
    private Activity context;
    
    // ハンドラー
    Handler handler;
    
    // サーフェイスホルダ
    private SurfaceHolder holder = null;

    
    // コンストラクタ
    public MainThread(SurfaceHolder holder, Activity context, Handler handler) {
    	
    	// The holder is also the lock that run takes around each frame and that setThreadLoop
    	// takes to change the flag.
    	this.holder = holder;
    	this.context = context;
    	this.handler = handler;
    	
		// 画面サイズ、センター座標の設定
		Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display size is read once here; drawing and the tap test use these fixed values from
		// then on.
		SCREEN_WIDTH = disp.getWidth();
		SCREEN_HEIGHT = disp.getHeight();
		CENTER_X = SCREEN_WIDTH / 2;
		CENTER_Y = SCREEN_HEIGHT / 2;
    	
    	// 再生位置計算用の最大長
    	lenMax = SCREEN_WIDTH - 102;
    	
    	// SDカード書き込みのインスタンスをCreate
    	SDCard = new AccessSDCard(this.context);
    	
    	// バイトデータ格納先
    	sounds = new Vector<byte[]>();
		
    }

    // スレッド実行中の動作
    public void run() {

        // 初期処理
        init();
        
    	// ループフラグがTrue の時、ループ
    	while (loopFlg) {
			
        	// ANR制御用フラグがTrue の時は描画しない
        	if (anrFlg) continue;
    		
			// Each pass locks the canvas, draws one frame under the holder lock and posts it in
			// finally, so an exception while drawing never leaves the canvas locked.
			Canvas canvas = null;
			try {
				// キャンバス取得
				canvas = holder.lockCanvas();
				// lockCanvas returns null while the surface is not ready; the frame is then
				// skipped and the loop tries again.
				if (canvas != null) {
					synchronized (holder) {
 						
						// メイン処理
						mainProc(canvas);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					// キャンバス完了
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
    }

    
    // メッセージ表示
    //
    // @param String msg メッセージ文字列
    // @param int tstLength メッセージ表示時間
    private void showToastMessage(String msg, final int tstLength) {
    	
    	// The Runnable runs later on the Handler's thread, so the Toast is built there and not on
    	// this drawing thread or a worker thread.
    	tstMsg = msg;
    	toastTime = tstLength;
    	
    	handler.post( new Runnable() {
    		 public void run() {
    			 Toast.makeText(context, tstMsg, toastTime).show();
    		 }
    	});
    }
    
    
    // ループ処理 
    //
    // @param boolean flg
    public void setThreadLoop(boolean flg) {
    	// Taking the holder lock makes this change wait until any frame in progress has finished
    	// drawing.
    	synchronized (holder) {
    		loopFlg = flg;
    	}
    }
    
    // 初期処理(スレッド開始時に呼ばれる)
    public void init() {

    	// 録音画面に遷移
    	scrn = SCRN_REC;
    	// init runs at the start of run, before any frame is drawn, so recording begins as soon as
    	// the thread starts.
    	showToastMessage("録音を開始しました", Toast.LENGTH_SHORT);
    	
    	// 録音開始
    	rec();
    }
	
	
    // タッチイベント
    // ダウンイベント
    //
    // @param MotionEvent motion
    // @return boolean
    public boolean onTouchEvent(MotionEvent motion) {

    	// The method returns true for every event; only an ACTION_DOWN inside the stop box does
    	// any work.
    	try {
        	// DOWNイベント以外は処理しない
            if(motion.getAction() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            
            // 記録/停止ボタンの範囲外タッチ時は処理しない
            if (scrn == SCRN_REC){
            	// This is the same box as the drawn stop button. With a centre of (360, 640), x
            	// must be within 310..410 and y within 610..670.
            	if ((motion.getX() < CENTER_X - 50) || (motion.getX() > CENTER_X + 50) || 
            		(motion.getY() < CENTER_Y - 30) || (motion.getY() > CENTER_Y + 30)) {
            		return true;
            	}
            }
			
			switch (scrn) {
				
				// scrn is set to SCRN_TOP first, so any later tap falls to default and the
				// conversion cannot run twice.
				case SCRN_REC:
					
					// 録音画面の場合、停止ボタンを押下
					
					// トップ画面に遷移
					scrn = SCRN_TOP;
					
					// 録音停止
					stopRec();
					
					// Wavファイル生成
					File fileRaw = SDCard.getFile(selFileName + ".raw");
					File fileWav = SDCard.getFile(selFileName + ".wav");
					// The raw file is read only after stopRec has joined the writer thread, which
					// empties sounds into the file and closes it, so its length is final here.
					FileInputStream fisRaw = new FileInputStream(fileRaw);
					FileOutputStream fosWav = new FileOutputStream(fileWav);
					
					// buffRaw.lengthを取得
					int fileLength = (int) fileRaw.length();
					int fileIndex = 0;
					int remaining = 0;
					// The whole raw file is held in memory, and the header written next declares
					// fileLength bytes. For example, 10 seconds at 8000 Hz with 2 bytes per sample
					// is 160000 bytes.
					byte[] buffRaw = new byte[fileLength];
					int rc;

					// ヘッダーの書き出し.
					fosWav.write(createHeader(SAMPLE_RATE, fileLength));
					// read can return fewer bytes than requested, so fileIndex advances until the
					// buffer is full or end of file (rc < 0) stops the loop.
					while(fileIndex < fileLength){
						remaining = fileLength - fileIndex;
						rc = fisRaw.read(buffRaw, fileIndex, remaining);
						if(rc < 0){
							break;
						}else{
							fileIndex = fileIndex + rc;
						}
					}
					
					// 一気に書き込み
					fosWav.write(buffRaw);
					fisRaw.close();
					fosWav.close();
					
					// rawファイルの削除
					SDCard.delete(selFileName + ".raw");
					
					// selFileNameに拡張子を設定
					selFileName = selFileName + ".wav";
					
					// バイトデータの格納先をクリア
					sounds.clear();
					
					// トースト
					Toast.makeText(context, "録音を終了しました", Toast.LENGTH_SHORT).show();
					
			        // アクティビティの終了
			        context.finish();
			        
				default :
					break;
			}
			
    	} catch (Exception ex) {
    		// Any failure while stopping or converting lands here; the user is told, and the
    		// activity still finishes.
    		ex.printStackTrace();
    		
    		// 保存に失敗した場合は知らせて終了
    		Toast.makeText(context, "録音の保存に失敗しました", Toast.LENGTH_SHORT).show();
    		context.finish();
    	}
		return true;
    }


      /* ************************* *
       *    Activity状態遷移系     *
       * ************************* */
    // 終了
    public void exit() {        
        // This does nothing; stopThread calls it before clearing the loop flag.
        return;
    }

    // 一時停止()
    public void onPause() {
        
    	// Pausing stops recording and closes the activity. Unlike the stop tap, this path builds
    	// no .wav, so the audio stays in the .raw file.
    	stopRec();

        context.finish();
    }
    
    // 一時停止からの復帰
    public void onResume() {
    	return;
    }
    
    // 終了
    public void onDestroy() {
    	
        return;
    }


      /* ************************* *
       *    メニューボタン操作系   *
       * ************************* */
    // メニュー作成
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    // メニュー準備
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt on every open so that item 1's label matches saveElectFlg; ids 1 and
        // 2 are the ones onOptionsItemSelected handles.
        menu.clear();
        
        // 画面輝度の切り替え
        if (saveElectFlg) {
            menu.add(0, 1, 0, "画面輝度を戻す");
        } else {
            menu.add(0, 1, 0, "画面輝度を下げる");
        }
        
        // プライバシーポリシー
        menu.add(0, 2, 0, "プライバシーポリシー");

        return true;
    }
        
    // メニュー選択
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()) {

        // Item 1 switches the window brightness between 0.1 and the system setting and flips
        // saveElectFlg to match.
        case 1:
        	if (saveElectFlg) {
        		WindowManager.LayoutParams attr = context.getWindow().getAttributes();
                attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                context.getWindow().setAttributes(attr);
        		saveElectFlg = false;
        	} else {
        		WindowManager.LayoutParams attr = context.getWindow().getAttributes();
                attr.screenBrightness = 0.1f;
                context.getWindow().setAttributes(attr);
                saveElectFlg = true;
        	}
        	break;
        		
        case 2:
        	// Item 2 replaces the activity's content with the activity_main layout and loads the
        	// privacy policy page into its WebView.
        	context.setContentView(R.layout.activity_main);
            WebView webView = context.findViewById(R.id.webview);
        	webView.loadUrl("https://policy.example/android_appli/ex/privacy_policy.html");
        	break;

        default:
            ret = false;
            break;
        }
        return ret;
    }

    /**
     * anrFlg starts true, so run draws nothing until falseKeyDispatchingTimedOut clears it; while
     * the flag is true, the loop spins without drawing.
     */
    public void trueKeyDispatchingTimedOut() {
    	anrFlg = true;
    }
    
    public void falseKeyDispatchingTimedOut() {
    	anrFlg = false;
    }
    
      /* ************************* *
       *    描画系メイン処理        *
       * ************************* */
    // 描画系メイン処理
    //
    // @param canvas キャンパス
    // @throws Exception 
    private void mainProc(Canvas canvas) throws Exception {
    	
		// 背景
		Paint pBG = new Paint();
		pBG.setColor(Color.BLACK);

		// 白Txt
		Paint pTxtWh = new Paint();
		pTxtWh.setColor(Color.WHITE);
		pTxtWh.setTextSize(16);

		// Rec枠
		Paint pRecFrm = new Paint();
		pRecFrm.setColor(Color.WHITE);
		pRecFrm.setStrokeWidth(2);
		pRecFrm.setStyle(Paint.Style.STROKE);
		
		// Txt黄
		Paint pTxtYe = new Paint();
		pTxtYe.setColor(Color.YELLOW);
		pTxtYe.setTextSize(14);
		
		// ボタン枠
		Paint pBtnFrm = new Paint();
		pBtnFrm.setColor(Color.GREEN);
		pBtnFrm.setStrokeWidth(4);
		pBtnFrm.setStyle(Paint.Style.STROKE);
		Paint pTxtGn = new Paint();
		pTxtGn.setColor(Color.GREEN);
		pTxtGn.setTextSize(16);
		
		// ダイアログTxt
		Paint pDlgTxt = new Paint();
		pDlgTxt.setColor(Color.GREEN);
		pDlgTxt.setTextSize(24);
		
		// 録音フレーム
		Paint pRecBtn = new Paint();
		pRecBtn.setColor(Color.RED);
		pRecBtn.setStrokeWidth(4);
		pRecBtn.setStyle(Paint.Style.STROKE);
		
		// 録音Txt
		Paint pRecTxt = new Paint();
		pRecTxt.setColor(Color.RED);
		pRecTxt.setTextSize(24);
		
		// 影
		Paint pShd = new Paint();
		pShd.setColor(Color.DKGRAY);
    	
		// 黒一色表示
		canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBG);
		
		switch (scrn){
		
			case SCRN_REC:
				
				// 録音開始画面
				// ファイル名表示
				String showFileName = ">> " + selFileName + ".wav";
			 	// The text is centred by treating each character as half the text size wide. The
			 	// name is 28 characters (">> ", "Voice_", a 15-character timestamp, ".wav"), so at
			 	// size 16 it starts 112 pixels left of CENTER_X.
			 	canvas.drawText(showFileName, CENTER_X - (showFileName.length() * pTxtWh.getTextSize() / 4), 100, pTxtWh);
				
				// 停止ボタン
				canvas.drawRect(CENTER_X - 50, CENTER_Y - 30, CENTER_X + 50, CENTER_Y + 30, pBtnFrm);
				// This draws a filled square (the paint's default fill style) inside the green
				// frame that marks the 100 by 60 tap area.
				canvas.drawRect(CENTER_X - 20, CENTER_Y - 20, CENTER_X + 20, CENTER_Y + 20, pTxtGn);
				break;

			default:
				break;
		}
		
    }

      /* ************************* *
       *   録音操作系               *
       * ************************* */
    // 録音
    private void rec() {
    	
        // バッファサイズの計算	
        audioBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
        								AudioFormat.CHANNEL_CONFIGURATION_MONO,
        								AudioFormat.ENCODING_PCM_16BIT);
        // Twice the platform minimum is used both as AudioRecord's buffer size and as the bytes
        // per read. For example, a minimum of 640 gives 1280-byte chunks, which is 80 ms of 16-bit
        // mono at 8000 Hz.
        audioBuf *= 2;

        // 録音中に処理が呼ばれた場合無視する
        if (isRecoding) return;
        
        // 録音中フラグをtrue
        isRecoding = true;
        
        //スレッド新規作成
        threadRec = new Thread(new Runnable() {
            @Override
    	    public void run() {
                // 録音スレッド              
                // スレッドの優先順位を高く
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                
                // 録音しながらbuffRecにバイトデータを入れる
                while (isRecoding) {
                    // A fresh array is needed on each pass because the previous one may still be
                    // queued in sounds for the writer.
                    buffRec = new byte[audioBuf];
                    
                    // バッファがオーバーになっていたらバッファ初期化
                    if(sounds.size() > 100){
                        // More than 100 queued chunks means the writer has fallen behind. All of
                        // them are discarded, so that audio is missing from the file.
                        showToastMessage("バッファオーバーにより音飛びが発生しました", Toast.LENGTH_SHORT);
                        sounds.clear();
                    }
                    
                    // 音声読み込み
                    audioRecord.read(buffRec, 0, audioBuf);
                    
                    // バイトデータ準備
                    sounds.add(buffRec);
                }
                
                // 録音停止
                audioRecord.stop();
                // The loop ends when stopRec clears isRecoding; this thread stops and releases the
                // recorder before stopRec's join returns.
                audioRecord.release();

            }
        });
        
        // 録音スレッド(書き込みスレッドが終了を確認する)
        final Thread recording = threadRec;
        
        //スレッド新規作成
        threadTrk = new Thread(new Runnable() {
            // The writer keeps a local reference to the recorder thread because stopRec sets
            // threadRec to null. It names the file by the current time and keeps writing until the
            // recorder has ended and the queue is empty, so no chunk read before the stop is lost.
            @Override
    	    public void run() {
            	
                // 録音したファイル名を保持
            	selFileName = "Voice_" + dateFormat.format(new Date());
            	
            	// 録音したデータの書き出し
            	FileOutputStream fos = SDCard.ContinueStartBytesToSD(selFileName + ".raw", true);

            	// 録音中および残ったバッファがある間はSDカードにアクセス
                while (recording.isAlive() || !sounds.isEmpty()) {
                    
                	// The check and the removal happen under the sounds lock, and remove(0) takes
                	// the oldest chunk so the file keeps capture order. While the queue is empty,
                	// the loop spins until data arrives or recording ends.
                	synchronized (sounds) {
                	// バッファがない場合何もしない
                	if (sounds.isEmpty()) continue;
                	
                	// 頭から順番にbuffTrkに挿入
                    buffTrk = sounds.remove(0);
                	}
                    
                    // 録音データの更新
                    SDCard.ContinueWriteBytesToSD(buffTrk, fos);
                }
                
                // 書き込み先を閉じる
                try {
                	fos.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        });
        
        // AudioRecordのインスタンスを生成
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
		        						SAMPLE_RATE,
		        						AudioFormat.CHANNEL_CONFIGURATION_MONO,
		        						AudioFormat.ENCODING_PCM_16BIT,
		        						audioBuf);

        // The workers start only if startRecording succeeds; if it throws, neither thread starts,
        // the message asks for the microphone permission, and the activity finishes.
        try {
            // 録音開始
            audioRecord.startRecording();
            
            // 録音スレッドとSDカード書き込みスレッドを立ち上げる
            threadRec.start();
            threadTrk.start();
            
        } catch (Exception e) {
            
			showToastMessage("当アプリの権限を未設定の場合は、スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」をＯＮにしてください。", Toast.LENGTH_SHORT);
			context.finish();
        }
    }
    
    // 録音停止
    public void stopRec() {

        if (isPlaying) {
        	play(PLAYING_STOP);
            isPlaying = false;
        }
        
        playStatus = PLAYSTS_STOP;
        
        // 録音状態フラグをfalse
        isRecoding = false;
        
        // 録音スレッドが終了するのを待つ
        if ( threadRec != null) {
            // Clearing isRecoding ends the recording loop. The join is retried after an
            // interruption, so stopRec never moves on before the recorder thread ends.
            boolean retry = true;
            while( retry ) {
                try {
                    threadRec.join();
                    retry = false;
                }catch (InterruptedException e) {}
            }
            threadRec = null;
        }
       
        // SDカードアクセススレッドが終了を待つ
        if ( threadTrk != null) {
            // The writer is joined after the recorder, so by the time it ends it has seen the
            // recorder finish and has written every queued chunk.
            boolean retry2 = true;
            while( retry2 ) {
                try {
                    threadTrk.join();
                    retry2 = false;
                }catch (InterruptedException e) {}
            }
            threadTrk = null;
        }

        // AudioRecord停止後解放
        if (audioRecord != null) {
            audioRecord.release();
	    }
        if (mp != null) {
            mp.release();
        }
        mp = null;
    }


    // WAVヘッダーの生成
    //
    // @param int sampleRate サンプリングレート
    // @param int fileLength 音声データ長
    private byte[] createHeader(int sampleRate, int fileLength) {
    	// This builds the 44-byte PCM WAV header in little-endian order. The RIFF size is the data
    	// length plus the 36 remaining header bytes, so 16000 data bytes give 16036.
    	byte[] riffLengthByte = intToBytes(fileLength + 36);
    	byte[] fmtLengthByte = intToBytes(16);
    	byte[] sampleRateByte = intToBytes(sampleRate);
    	// バイトレート(16bitモノラル)
    	byte[] byteRateByte = intToBytes(sampleRate * 2);
    	byte[] dataLengthByte = intToBytes(fileLength);
    	ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		try{
			byteOS.write(new byte[]{'R', 'I', 'F', 'F'});
			byteOS.write(riffLengthByte);
			byteOS.write(new byte[]{'W', 'A', 'V', 'E'});
			byteOS.write(new byte[]{'f', 'm', 't', ' '});
			byteOS.write(fmtLengthByte);
			// These are audio format 1 (PCM) and 1 channel, each as a 2-byte little-endian value.
			byteOS.write(new byte[]{1, 0, 1, 0});
			byteOS.write(sampleRateByte);
			// The byte rate is sampleRate * 2, which is 16000 for 8000 Hz 16-bit mono.
			byteOS.write(byteRateByte);
			// These are a block align of 2 bytes per sample frame and 16 bits per sample.
			byteOS.write(new byte[]{2, 0, 16, 0});
			byteOS.write(new byte[]{'d', 'a', 't', 'a'});
			byteOS.write(dataLengthByte);
		}catch(IOException e){
			return byteOS.toByteArray();
		}
		return byteOS.toByteArray();
    }

	public static byte[] intToBytes(int val) {
    		// The lowest byte comes first; for example, 16036 (0x3EA4) gives A4 3E 00 00.
    		return new byte[] { (byte) val, (byte) (val >> 8), (byte) (val >> 16), (byte) (val >> 24) };
	}
    
    
      /* ************************* *
       *     再生系            *
       * ************************* */
    // 再生処理
    //
    // @param int playing 再生操作
    public void play(int playing) {
    	
    	// isPlaying is cleared on every call, and only PLAYING_REPLAY sets it again.
    	isPlaying = false;
    	
    	switch (playing) {
    	
    		// データソース設定
    		case PLAYING_SET:
    			
    			// PLAYING_SET only sets the data source on an existing player and marks it INIT;
    			// it does not prepare the player.
    			if (mp == null) break;
    			
    			try {
    				
					// ストリーミング準備
    				mp.setDataSource(SDCard.getPath()+selFileName);
                    this.playStatus = PLAYSTS_INIT;
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} catch (Exception e) {
					e.printStackTrace();
				}
    			break;
    			
    		// 再生開始
    		case PLAYING_REPLAY:

    			// A new player is created, prepared and started in one step, seeking to len /
    			// lenMax of its duration.
    			if (mp == null) {
	    			mp = new MediaPlayer();
	    			
	    			//再生完了時に呼ばれる処理をセットする
	    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    				@Override
	    				public void onCompletion(MediaPlayer player) {
							isPlaying = false;
							playStatus = PLAYSTS_STOP;
					        // Setting len to lenMax makes the next replay on this player start
					        // from the beginning, through the len >= lenMax check below.
					        len = lenMax;
					        showToastMessage("再生が完了しました", Toast.LENGTH_SHORT);
	    				}
	    			});
	    			
	    			try {
						// ストリーミング準備
	    				mp.reset();
	    				mp.setDataSource(SDCard.getPath()+selFileName);
	                    playStatus = PLAYSTS_INIT;
	    				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    				mp.prepare();
	                    playStatus = PLAYSTS_PREP;
    					mp.seekTo((int)(mp.getDuration() * len / lenMax));
	    				mp.start();
	                    playStatus = PLAYSTS_START;
					} catch (Exception e) {
						e.printStackTrace();
					}
    			} else {
					try {

    					// A paused player resumes without reloading. A stopped player is reset and
    					// loaded again, and any other state is only loaded and prepared.
    					if (playStatus != PLAYSTS_PAUSE) {
	    					// 停止状態の場合はリセット
	    					if (playStatus == PLAYSTS_STOP) mp.reset();
	    					mp.setDataSource(SDCard.getPath()+selFileName);
	                        playStatus = PLAYSTS_INIT;
	    					mp.prepare();
	                        playStatus = PLAYSTS_PREP;
    					}

    					// 指定位置からの再生
    					float seekMls = 0;
    					seekMls = mp.getDuration() * len / lenMax;
    					// Once playback has reached the end, it restarts from 0; for example, a
    					// len of 618 with a lenMax of 618 would otherwise seek to the full
    					// duration.
    					if (len >= lenMax) {
    						// 末尾まで再生済みなら先頭から
    						seekMls = 0;
    						len = 0;
    					}
						mp.seekTo((int)seekMls);
						mp.start();
                        playStatus = PLAYSTS_START;
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
				isPlaying = true;
    			break;
    			
    		// 再生一時停止
    		case PLAYING_PAUSE:
    			if (mp == null) break;
    			
        		// The player can pause only from START, so a PAUSE status always means the player
        		// had been started.
        		if (this.playStatus == PLAYSTS_START) {
	    	        mp.pause();
	                this.playStatus = PLAYSTS_PAUSE;
        		}
    			break;
    			
    		// リセット
    		case PLAYING_RESET:
        		
        		if (mp == null) break;

        		mp.reset();
        		this.playStatus = PLAYSTS_IDLE;
    			break;
    		
    		// 再生停止
    		case PLAYING_STOP:
        		
    			if (mp == null) break;
    			
        		// 再生中または一時停止中のみ停止
        		if (this.playStatus == PLAYSTS_START || this.playStatus == PLAYSTS_PAUSE) {
		        	mp.stop();
		            this.playStatus = PLAYSTS_STOP;
        		}
    			break;
    		
		    default :
		    	break;
		}
    }
    
}
