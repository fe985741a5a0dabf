package jp.eldeza.apli.instantrecsound;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccessSDCard {
	
	// 保存先フォルダ(アプリ専用の外部ストレージ)
	private File dir = null;
	
	// コンストラクタ
	public AccessSDCard(Context context) {
		dir = context.getExternalFilesDir(null);
	}
	
	// 保存先フォルダのパス(末尾は"/")
	public String getPath() {
		return dir.getPath() + "/";
	}
	
	// 保存先フォルダのファイル
	//
	// @param String fileName ファイル名
	public File getFile(String fileName) {
		return new File(dir, fileName);
	}
	
	// ファイルの削除
	//
	// @param String fileName ファイル名
	public boolean delete(String fileName) {
		return getFile(fileName).delete();
	}
	
	// 書き込み開始
	//
	// @param String fileName ファイル名
	// @param boolean append 追記するか
	// @return FileOutputStream 書き込み先
	public FileOutputStream ContinueStartBytesToSD(String fileName, boolean append) {
		try {
			return new FileOutputStream(getFile(fileName), append);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// 書き込み(続き)
	//
	// @param byte[] bytes 書き込むデータ
	// @param FileOutputStream fos 書き込み先
	public void ContinueWriteBytesToSD(byte[] bytes, FileOutputStream fos) {
		try {
			fos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
