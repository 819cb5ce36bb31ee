/*
 * Checks a version text against the running version, asks the user to update, then downloads
 * either a full APK or a binary patch and installs the result. checkUpdateInfo parses the text
 * through ReadVerinfo, which sets the shared flags (needupdate, mustupdate, localexist,
 * updatetype, URLs and hashes) that the dialogs and the download thread read later. The download
 * thread and PatchThread report back only by posting codes to mHandler, which updates the progress
 * bar, starts patching or launches installation. Every finished APK is renamed to localApk.apk
 * before it is installed, so the next patch applies to that file.
 */
package com.JALRONEX.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.JALRONEX.gamedata.R;
import com.JALRONEX.tools.ExitApplication;
import com.JALRONEX.tools.FileTools;
import com.JALRONEX.tools.HashTools;
import com.cundong.utils.PatchUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class UpdateManager {

	private static final String SDCardPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * All update files live in this app folder on external storage under fixed names: full
	 * download, patch, kept local APK, patched APK and log.
	 */
	private static final String savePath = SDCardPath + "/Android/data/com.JALRONEX.gamedata/files/";

	private static final String saveFileName = savePath +"UpdateRelease"+".apk";

	private static final String savepatchpath = savePath +"Updatepatch.patch";
	
	/**
	 * Patches are applied to this file, and each successful full download or patch is renamed into
	 * this name.
	 */
	private static final String localApkpath = savePath +"localApk"+".apk";

	private static final String finalpatchtempapk = savePath + "newpatchApk.apk";

	private static final String logtxtpath = savePath +"logtxt" + ".txt";

	private Thread downLoadThread ;// 下载线程

	/* 是否取消更新 */
	private boolean interceptFlag = false;
	/**
	 * Changed only by the download dialog's cancel button and returned by checkUpdateInfo.
	 */
	private String debugstr = "";
	private Context mContext;

	/* 更新进度条 */
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/* 版本号相关属性 */
	private String nowvercode = null;
	private String latestvercode = null;
	
	private String latestapkUrl = null ;
	private boolean needupdate = false;
	/**
	 * 0 optional full APK, 1 mandatory full APK, 2 optional patch, 3 mandatory patch, 5 mandatory
	 * full APK because the newest line's patch does not fit the running version; only 2 and 3
	 * download patchUrl.
	 */
	int updatetype = 0;
	boolean mustupdate = false;
	boolean localexist = false;
	
	/**
	 * Fields 6, 8 and 9 of the newest version line: patch URL, SHA-1 of the APK the patch applies
	 * to, and SHA-1 the patched APK must have; hashes are compared in uppercase.
	 */
	private String patchUrl = null;
	private String patchSha1 = null;
	private String originversha1 = null;

	/* 记录进度条数量 */
	private int progress;
	private Dialog noticeDialog;// 提示更新

	private Activity mActivity;

	public UpdateManager(Context context, Activity activity) {
		this.mContext = context;
		this.mActivity = activity;
	}
	
	public String SDCardAddress() {
		return SDCardPath ;
	}
	
	/**
	 * Resets the latest version to the running one, makes sure the save folder exists and appends
	 * the raw version text to the log. debugstr is returned right after the dialogs are shown,
	 * before any cancel can change it.
	 */
	public String checkUpdateInfo(String conNetstr,String nowvercodestr) {
		this.nowvercode = nowvercodestr;
		this.latestvercode = nowvercode;
		File fileL = new File(savePath);
		if (!fileL.exists()) {
			fileL.mkdirs();
		}
		
		try {
			FileTools.writetxt( conNetstr, logtxtpath,true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Must run before the branch below, since it sets needupdate and localexist.
	    ReadVerinfo( conNetstr);
		
		if (needupdate) {
			showNoticeDialog();
		}else if (localexist) {
			showInstallDialog() ;
		}else {
			// Neither a newer version nor a ready local APK, so the activity simply closes.
			mActivity.finish();
		}
		return debugstr;
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(GameStr.updateDialogtitleA);
		if (mustupdate) {
			builder.setMessage(GameStr.updateMsgB);
		}else {
			builder.setMessage(GameStr.updateMsgA);
		}
		
		String downString = GameStr.downStrA;
		// Patch types label the button with the incremental-download text.
		if (updatetype == 2 || updatetype == 3) {
			downString = GameStr.downStrB;
		}
		
		builder.setPositiveButton(downString,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the update is mandatory, declining quits the whole app instead of only this
				// activity.
				if (mustupdate) {
					dialog.dismiss();
					ExitApplication.getInstance().exit();
				}else {
					dialog.dismiss();
					mActivity.finish();
				}
				
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("安装");
		builder.setMessage("安装包已是最新，请安装！");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						installApk(localApkpath);
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}
	
	/**
	 * Same values as the GameStr codes; the handler switches on these.
	 */
	static final int DOWN_UPDATE = 1;

	static final int DOWN_OVER = 2;

	static final int PATCHDOWN_OVER = 3;

	static final int LOCAL_DOWN = 4;

	static final int PATCHMAKE_OVER = 5;


	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the UpdateManager; the progress bar is touched only here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk(saveFileName);
				break;
			// Patching and hashing run on PatchThread, off the handler's thread.
			case PATCHDOWN_OVER:
				new PatchThread().start();
				break;
			// Both paths end here once their file has been renamed to localApk.apk.
			case LOCAL_DOWN:
				installApk(localApkpath);
				break;
			case PATCHMAKE_OVER:
				installApk(finalpatchtempapk);
				break;
			// Negative codes are failures posted by the worker threads and only show a toast; any
			// unknown code falls to the default toast.
			case -9999:
				 Toast.makeText(mContext, "新apk已合成失败9999", Toast.LENGTH_LONG).show();
				break;
			case -9998:
				 Toast.makeText(mContext, "local文件复制失败", Toast.LENGTH_LONG).show();
				break;
			case -9997:
				 Toast.makeText(mContext, "local文件更名失败", Toast.LENGTH_LONG).show();
				break;
			default:
				 Toast.makeText(mContext, "新apk已合成失败-1", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	/**
	 * Verifies the kept local APK, applies the downloaded patch into finalpatchtempapk, verifies
	 * the output and then swaps it in as localApk.apk.
	 */
	class PatchThread extends Thread {
		@Override
		public void run() {
			String oldApkpath = localApkpath;
			String newApkpath = finalpatchtempapk;
			String oldapksha1 = HashTools.GetFileHashCode(new File(oldApkpath),
					"SHA-1");
			try {
				FileTools.writetxt( oldapksha1, logtxtpath,true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// A local APK whose hash differs from field 8 cannot take this patch, so nothing is
			// patched.
			if (!oldapksha1.toUpperCase(Locale.getDefault()).equals(
					originversha1 )) {
				mHandler.sendEmptyMessage(-9999);
				return;
			}
			// Builds the new APK from the old one plus the patch; the code treats 0 as success.
			int patchResult = PatchUtils.patch(oldApkpath, newApkpath,
					savepatchpath);
			String newapksha1 = HashTools.GetFileHashCode(new File(newApkpath),
					"SHA-1");
			try {
				FileTools.writetxt( newapksha1, logtxtpath,true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The output hash is checked before patchResult, so a failed patch whose output does
			// not match also reports -9999.
			if (!newapksha1.toUpperCase(Locale.getDefault()).equals(
					patchSha1 )) {
				mHandler.sendEmptyMessage(-9999);
				return;
			}
			
			if (patchResult == 0) {
				boolean flag = false;
				// Rename happens only after FileTools reports the old local APK deleted; otherwise
				// -9997 is posted.
				if (FileTools.deleteFile(localApkpath)) {
					flag = FileTools.changeFilename(finalpatchtempapk,
							"localApk" + ".apk");
				}

				if (flag) {
					// 本地文件更新OK
					
					mHandler.sendEmptyMessage(LOCAL_DOWN);
				} else {
					mHandler.sendEmptyMessage(-9997);
				}
			} else {
				mHandler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * 下载apk文件
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			String downurl;
			String savefile;
			// Same type test as the notice dialog: patch types fetch patchUrl into the patch file,
			// others the full APK.
			if (updatetype == 2 || updatetype == 3) {
				downurl = patchUrl;
				savefile = savepatchpath;
			}else {
				downurl = latestapkUrl;
				savefile = saveFileName;
			}
			try {
				URL url = new URL(downurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Asks for an uncompressed body so Content-Length matches the bytes read for the
				// progress bar.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				File outapkfile = new File(savefile);
				FileOutputStream fos = new FileOutputStream(outapkfile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// Example: length 2048 and 1024 bytes read gives 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream, which ends the loop and triggers the
					// completion step.
					if (numread <= 0) {
						// 下载完成通知安装
						if (updatetype == 2 || updatetype == 3) {
							mHandler.sendEmptyMessage(PATCHDOWN_OVER);
						}else {
							boolean flag = false;
							// The full APK is moved to localApk.apk before installing, so
							// LOCAL_DOWN installs that path.
							if (FileTools.deleteFile(localApkpath)) {
								flag = FileTools.changeFilename(saveFileName,
										"localApk" + ".apk");
								}
							if (flag) {
								//本地文件更新
								mHandler.sendEmptyMessage(LOCAL_DOWN);
								}else {
									mHandler.sendEmptyMessage(-9998);
								}
						}

						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("软件版本更新中");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// The inflated layout must contain the progress bar that DOWN_UPDATE messages drive.
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 设置取消状态
				dialog.dismiss();
				debugstr= "更新失败";
				// Also stops the download loop on its next check; mandatory updates then quit the
				// app.
				interceptFlag = true;
				if (interceptFlag) {
					if (mustupdate) {
						ExitApplication.getInstance().exit();
					}else {
						mActivity.finish();
					}
					
				}

			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载文件
		downloadApk();
	}

	/**
	 * 开启新线程下载apk文件
	 */
	private void downloadApk() {
		// Starts on a new thread each call; results arrive only through mHandler.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/** 安装新版本apk */
	private void installApk(String installfilename) {
		File apkfile = new File(installfilename);

		// A missing file is skipped silently.
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装apk文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the APK to the package installer through a file URI and the APK MIME type.
		i.setDataAndType(
				Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		// The app exits right after launching the installer.
		ExitApplication.getInstance().exit();
	}
	
	
	//下面是比较函数
	/**
	 * 分析versiontxt
	 */
	private void ReadVerinfo(String versiontxt) {
		boolean updatecompersign = false;
		File localapk = new File(localApkpath);
		//windows下回车是\r\n linux下\n
		String[] strline =  versiontxt.replace("\r\n", "\r").split("\r");
		// Walks from the last line upward and stops at the first empty line, so the newest entry
		// must be last with no blank lines between.
		for (int i = strline.length - 1 ; i >= 0 && !strline[i].isEmpty(); i--)
		{
			String[] verinfoline = strline[i].split(",");
			String vercode = verinfoline[0] ;
			String forceupdatesign = verinfoline[1];
			String urlAPKverdown = verinfoline[2];

			// Only the last line decides whether an update exists; if it is not newer, parsing
			// ends with needupdate false.
			if (updatecompersign == false) {
				updatecompersign= true;
				if ( compervercode(nowvercode, vercode) > 0 ) 
				{
					needupdate = true;
					latestvercode = vercode;
					latestapkUrl = urlAPKverdown;
				}
				else 
				{
					return;
				}
			}
			
			if ( needupdate == true ) {
				// Reached on an earlier line only when the newest line's field 7 was not the
				// running version or its flag was not 0 to 3, so a full mandatory download is
				// chosen.
				if (!latestvercode.equals(vercode)) {
					updatetype = 5 ;
					mustupdate = true ;
					return ;
				}
				// Field 7 is the version the newest patch applies to; patch decisions are made
				// only when it equals the running version.
				if (verinfoline[7].equals(nowvercode)) {
					if (!localapk.exists()) {
						updatetype = 1 ;
						mustupdate = true ;
						latestapkUrl = urlAPKverdown;
						return ;
					}

					String localapksha1 = HashTools.GetFileHashCode(localapk, "SHA-1");
					
					// The kept APK already has the new hash, so only installation is offered.
					if (localapksha1.toUpperCase(Locale.getDefault()).equals(verinfoline[9])) {// 一样，跳过检测
						needupdate = false ;
						localexist = true ;
						return ;
					}else if(!localapksha1.toUpperCase(Locale.getDefault()).equals(verinfoline[8])){
						updatetype = 1 ;
						mustupdate = true ;
						latestapkUrl = urlAPKverdown;
						return ;//完整包
					}else if (Integer.valueOf(forceupdatesign) == 0 ) {
						updatetype = 0 ;
						latestapkUrl = urlAPKverdown;
						return;//可以选择更新完整包
					}else if (Integer.valueOf(forceupdatesign) == 1 ) 
					{
						updatetype = 1 ;
						mustupdate = true ;
						latestapkUrl = urlAPKverdown;
						return ;//完整包
					}else if (Integer.valueOf(forceupdatesign) == 2 ) 
					{
						updatetype = 2 ;
						patchUrl = verinfoline[6];
						originversha1 = verinfoline[8];
						patchSha1 = verinfoline[9];
						
						return ;//补丁包
					}else if (Integer.valueOf(forceupdatesign) == 3 ) 
					{
						updatetype = 3 ;
						mustupdate = true ;
						patchUrl = verinfoline[6];
						originversha1 = verinfoline[8];
						patchSha1 = verinfoline[9];
						
						return ;//补丁包
					}
				}
			}

		} 
		
	}
	
	/**
	 * 比较版本号的大小，后者大则返回1，前者大返回-1，相等则返回0
	 */
	public static int compervercode(String localver,String netver) {
		// Compares dot-separated numeric parts from left to right, treating missing parts as 0.
		// Example: ("1.2","1.10") gives 1 at part 1 since 10 > 2; ("1.2","1.2.0") gives 0. A
		// non-numeric part throws NumberFormatException.
		String[] verstrlocal = localver.split("[.]");
		String[] verstrnet = netver.split("[.]");
		for (int j = 0; j < Math.max(verstrlocal.length, verstrnet.length)
				&& (j >= verstrlocal.length || verstrlocal[j] != ""); j++) 
		{
			int verintlocal = j < verstrlocal.length ? Integer.valueOf(verstrlocal[j]) : 0;
			int verintnet = j < verstrnet.length ? Integer.valueOf(verstrnet[j]) : 0;
			if ( verintnet > verintlocal) {
				return 1 ;
			}else if (verintnet < verintlocal) {
				return -1 ;
			}
		}
		return 0 ;
	}
	
	/**
	 * 简单比较版本号的大小，前者大则返回一个true，否则则false<br>
	 * 只比较最后一个非空行的版本
	 */
	public static boolean SimpleVerCompare(String vertxtstr,String nowverstr) {
		boolean needUpdate = false;
		//windows下回车是\r\n linux下\n
		String[] strline =  vertxtstr.replace("\r\n", "\r").split("\r");
		for (int i = strline.length - 1 ; i >= 0 ; i--)
		{
			String[] verinfoline = strline[i].split(",");
			String vercode = verinfoline[0] ;
			if (strline[i].isEmpty()) {
				continue ;
			}
			if ( compervercode(nowverstr, vercode) > 0 ) 
			{
				needUpdate = true;
			}
			break;
		}
		return needUpdate ;
	}
	
}
