/*
 * Runs the app's main screen. At start it creates the local storage folder, reads saved settings,
 * sends a background login, a VIP-date request and an update check, and builds a three-page
 * ViewPager driven by two bottom tabs. Replies posted to networkHandler are dispatched on
 * msg.what; a failed login schedules a new attempt through loginHandler a minute later. The
 * plus-button popup starts an import whose results return through onActivityResult under request
 * codes 1000 and then 2000, where picked images and text files are copied into a per-book folder
 * and recorded through BookDao. ApkUpdateReceiver answers the update service's broadcasts, and
 * installApk hands the downloaded package to the installer.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.book.db.AppHelper;
import app.book.db.AppTouchListener;
import app.book.db.BookDao;
import app.book.db.BookListFragment;
import app.book.db.CameraMenuListener;
import app.book.db.CreateBookMenuListener;
import app.book.db.HelpMenuListener;
import app.book.db.InputPopupWindow;
import app.book.db.MainPagerAdapter;
import app.book.db.MessageGroupFragment;
import app.book.db.MyFragment;
import app.book.db.PayMenuListener;
import app.book.db.PermissionMenuListener;
import app.book.db.SelectBookMenuListener;
import app.book.db.ToolbarPageListener;
import app.book.db.VisualMediaMenuListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Also acts as the click listener for the two bottom tab layouts; the plus button and the popup
 * items are given their own listeners.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	public Context activityContext = null;
	/**
	 * Paths picked under request 1000 collect here until request 2000 returns. The cancel path and
	 * the save path both clear the list, so each import saves only the files picked for it.
	 */
	public List<String> filePaths = new ArrayList<>();

	/**
	 * The 1000 and 2000 reply branches of networkHandler read its name and password fields, clear
	 * its tip text and dismiss it, so it has to be set before either request is sent.
	 */
	public InputPopupWindow groupDialog = null;

	/**
	 * Time of the last back press that showed the exit hint; onBackPressed compares against it
	 * with a 3000 ms window.
	 */
	public long lastBackPressTime = 0;
	/**
	 * Loaded from prefs in onCreate and reloaded when request 3000 returns; the delayed
	 * voice-message notice copies it.
	 */
	public String messageGroupFileName = "";

	/**
	 * Refilled by the msg.what 200 branch each time a name list arrives.
	 */
	public List<String> bookNames = new ArrayList<>();

	/**
	 * Counts failed login replies (what 10). Failures one to ten each schedule a retry; on the
	 * eleventh the count reaches 11 and no retry is scheduled.
	 */
	public int retryCount = 0;

	public ImageView myBookIcon;

	public TextView myBookText;

	public ImageView mineIcon;

	public TextView mineText;

	public TextView topText;

	public AudioManager audioManager;

	public ViewPager viewPager;

	public MainPagerAdapter pagerAdapter;

	/**
	 * Index order is relied on elsewhere: 0 is BookListFragment, 1 MyFragment and 2
	 * MessageGroupFragment, and handlers cast by these indices.
	 */
	public List<Fragment> fragments;

	// 是否已计算过签名
	public boolean signatureComputed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps below run in this order: log upload, screen receiver, storage folder, display
		// size, default book and settings, then the network requests, the update service and the
		// UI.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// 上传崩溃日志
		new ErrorLogUploader().start();

		// 注册Receiver
		screenReceiver = new ScreenOnOffReceiver();
		// Watches screen on and off; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.registerReceiver(screenReceiver, filter);

		// 初始化，创建本地的主目录
		BaseApplication.rootDir = this.getFilesDir().getAbsolutePath()
				+ "/SoundBook";
		// mkdir creates only the last level, which is enough here because the files directory
		// itself already exists.
		File file = new File(BaseApplication.rootDir);

		if (!file.exists()) // === 创建BaseApplication.rootDir的目录 ====
			file.mkdir();

		BaseApplication baseApplication = (BaseApplication) getApplicationContext();
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// Two thirds of the screen height in integer math: heightPixels of 1920 gives a bottomEdge
		// of 1280. Multiplying before dividing keeps the result exact when the height divides by
		// 3.
		wm.getDefaultDisplay().getMetrics(dm);

		// 屏幕高度的三分之二
		baseApplication.bottomEdge = (dm.heightPixels * 2 / 3);

		((BaseApplication) getApplicationContext()).loadDefaultBook();

		// A stored value of 0 or less leaves sleepLevel at 5; any positive value is used as it
		// stands, cast to int.
		long playSleepTime = PrefsUtil.getLong(getApplicationContext(), "specalSet",
				"playSleepTime");

		// 睡眠时间
		BaseApplication.sleepLevel = (int) (playSleepTime > 0 ? playSleepTime
				: 5);

		messageGroupFileName = PrefsUtil.getString(getApplicationContext(),
				"VoliceMessageGroup", "fileame");

		String password = PrefsUtil.getString(getApplicationContext(), "acpast_cfg",
				"Password");

		// A saved password longer than one character triggers an automatic login. loginHandler
		// builds the same request again for retries.
		if (password.length() > 1) {
			String usrName = PrefsUtil.getString(getApplicationContext(), "acpast_cfg",
					"UserName");

			String id = PrefsUtil
					.getString(getApplicationContext(), "acpast_cfg", "LoginCode");

			// A LoginCode shorter than two characters is sent as 0.
			if (id.length() < 2) {
				id = "0";
			}

			AppHelper.HttpClient httpClient = new AppHelper.HttpClient();

			String url = ((BaseApplication) getApplication()).dtdz(
                    "usr_man.asp", true);
            String url1 = ((BaseApplication) getApplication()).dtdz(
                    "usr_man.asp", false);

			// User name and password pass through formValue; LoginCode is appended as it is.
			String para = "UserName=" + AppHelper.formValue(usrName) + "&Password=" + AppHelper.formValue(password)
					+ "&LoginCode=" + id;

			try {
                // The reply arrives in networkHandler tagged 10. Exceptions are swallowed so
                // start-up carries on without a login.
                httpClient.postWithFallback(url, url1, para + "&Oper=login", networkHandler, 10);
			} catch (Exception e) {
			}
		}

		// 更新版本设置
		if (!MainActivity.apkUpdateStarted) {
			// The flag is static, so only the first activity instance in the process registers the
			// receiver and starts the service; a recreated activity skips this block.
			MainActivity.apkUpdateStarted = true;

			// 注册广播，等待本地apk的更新
			ApkUpdateReceiver apkUpdateReceiver = new ApkUpdateReceiver(); // 创建一个广播接收者对象
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.selvolia.accompanyingassistant.APKUPDATESERVICE");
			// Registered through registerUpdateReceiver so that only broadcasts from inside the
			// app reach it.
			registerUpdateReceiver(apkUpdateReceiver, intentFilter);

			Intent intent = new Intent(); // Intent就是我们想要启动的service
			Bundle bundle = new Bundle();
			intent.setPackage("com.selvolia.accompanyingassistant");
			// The service gets action start, isAuto true and the URL from gxdz(true); its answers
			// come back as broadcasts handled by ApkUpdateReceiver.
			intent.setAction("com.selvolia.accompanyingassistant.ApkUpdateService");
			bundle.putString("action", "start");
			bundle.putBoolean("isAuto", true);

			bundle.putString("versionUrl",
					((BaseApplication) getApplication()).gxdz(true));

			intent.putExtras(bundle);

			this.startService(intent);
		}

		// showPopupMenu inflates with this context, so it is set before any click on the plus
		// button can arrive.
		activityContext = this;

		ImageButton plusButton = (ImageButton) findViewById(R.id.plus_icon);

		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showPopupMenu();
			}

		});

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		LinearLayout bookLayout = (LinearLayout) findViewById(R.id.acpast_main);
		LinearLayout mineLayout = (LinearLayout) findViewById(R.id.acpast_mine);

		myBookIcon = (ImageView) findViewById(R.id.mybook_icon);
		mineIcon = (ImageView) findViewById(R.id.mine_icon);
		myBookText = (TextView) findViewById(R.id.mybook_text);
		mineText = (TextView) findViewById(R.id.mine_text);
		topText = (TextView) findViewById(R.id.top_text);

		// The order added here fixes the indices used later by networkHandler and
		// onActivityResult.
		fragments = new ArrayList<Fragment>();

		fragments.add(new BookListFragment());
		fragments.add(new MyFragment());
		fragments.add(new MessageGroupFragment()); // 右滑到“我的”之后的消息组页

		// Uses the framework fragment manager, matching the android.app.Fragment type of the list.
		pagerAdapter = new MainPagerAdapter(getFragmentManager(), fragments);

		viewPager.setAdapter(pagerAdapter);

		// 监听viewPage的翻页事件
		viewPager.setOnPageChangeListener(new ToolbarPageListener(this));

		// These lookups return the same views found above.
		bookLayout = (LinearLayout) findViewById(R.id.acpast_main);
		mineLayout = (LinearLayout) findViewById(R.id.acpast_mine);

		bookLayout.setOnClickListener(this);
		mineLayout.setOnClickListener(this);

		AppHelper.initOcrToken(getApplicationContext(), null, 0);

		// Starting on page 0 with its title and the book tab highlighted keeps the toolbar, the
		// tabs and the pager in step.
		viewPager.setCurrentItem(0); // 打开是第一页

		topText.setText(R.string.title);

		// 强制设置非选中我的按钮
		highlightBookTab();

		// 跳到购买页面
		if (PrefsUtil.getInt(getApplicationContext(), "acpast_cfg", "enter_pay") == 1) {

			// When enter_pay is 1 the Pay screen opens at launch, and the remote-control hint is
			// skipped.
			Intent intent = new Intent(this, Pay.class);
			startActivity(intent);

		} else {
			// 遥控器的说明
			Toast toast = Toast.makeText(getApplicationContext(),
					"要锁屏后用遥控器控制播放录音，手机必须处于飞行模式", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// 后台获取VIP截止日期
		if (!PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "getVIPEndDate")
				.equals("yes")) {
			// Sent on every launch until the msg.what 100 branch stores getVIPEndDate as yes, so
			// later launches retry until one reply succeeds.
			AppHelper.HttpClient httpClient = new AppHelper.HttpClient();
			// Body is Oper=create&Imei= followed by the IMEI from PrefsUtil.
			StringBuilder builder = new StringBuilder("Oper=create&Imei=");
			builder.append(PrefsUtil.getImei(getApplicationContext()));

			String params = builder.toString();

			try {
				httpClient.postWithFallback(((BaseApplication) getApplication())
								.dtdz("usr_man.asp", true),
						((BaseApplication) getApplication()).dtdz(
                                "usr_man.asp", false), params, networkHandler, 100);
			} catch (Exception e) {
			}
		}

	}

	// 末尾是分隔符时补一个空格，使split保留最后的空项
	public final String[] split(String ss, char separator) {
		// String.split drops trailing empty fields, so a trailing separator gets a space added to
		// keep the last field. Example: "a|b|" on '|' becomes "a|b| " and splits to [a, b, " "],
		// not [a, b]. The backslash makes separators such as '|' and '^' literal in the regex.
		if (ss.length() > 0 && ss.charAt(ss.length() - 1) == separator) {
			ss = ss + " ";
		}
		String[] sbs = ss.split("\\" + separator);
		return sbs;
	}

	public ScreenOnOffReceiver screenReceiver;

	/**
	 * Receives the delayed msg.what 3000 notices built in networkHandler; it only passes them to
	 * the base class.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}
	};

	/**
	 * Each request code has its own branch, and each branch returns: 1 is the install permission
	 * screen, 1000 a picked file, 2000 the chosen book, 3000 the group screen and 4000 the default
	 * book.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent responseData) {
		super.onActivityResult(requestCode, resultCode, responseData);

		if (requestCode == 1) { // 允许安装应用权限

			// Reached when the unknown-sources settings screen returns; apkFilePath was saved when
			// the download-complete broadcast arrived.
			if (getPackageManager().canRequestPackageInstalls()) // 已授权，直接安装
				installApk(Uri.parse(apkFilePath));
			else {
				String debugMessage = "被你拒绝安装，新版本安装失败，可能不能正常使用！\n";
				Toast toast = Toast.makeText(getApplicationContext(),
						debugMessage, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			return;
		}

		// Only an OK result adds the picked path. The book picker then opens with SaveType 0 and
		// answers under 2000.
		if (requestCode == 1000 && resultCode == RESULT_OK) // 选择文件后回来
		{
			filePaths.add(responseData.getStringExtra("FilePath"));

			Intent secondIntent = new Intent(this, SelectBookNameActivity.class);
			secondIntent.putExtra("SaveType", 0);

			this.startActivityForResult(secondIntent, 2000); // 选择保存到哪本书

			return;
		}

		if (requestCode == 2000) {// 选完了文档，该保存了
			// SelectBookNameActivity signals a choice with result code 1; any other code counts as
			// a cancel.
			if (resultCode != 1) { // 没有选择
				filePaths.clear(); // 取消了选择的文件不随下次导入保存
				return;
			}

			String bookname = responseData.getStringExtra("BookName");

			// A missing BookID extra gives 0.
			int bookID = responseData.getIntExtra("BookID", 0);

			// 保存所有的图片和文件
			int count = filePaths.size();

			for (int i = 0; i < count; i++) {
				String filePath = filePaths.get(i);

				// Takes the text after the last dot, lower-cased; a path with no dot, or whose
				// only dot is at position 0, is skipped. Example: "/x/Pic.JPG" gives "jpg".
				int indexOfDotPosition = filePath.lastIndexOf(".");

				if (indexOfDotPosition > 0) {
					String filetype = filePath.substring(indexOfDotPosition + 1)
							.toLowerCase();

					// The copy keeps the original bytes in every case, but the stored name always
					// ends in .jpg.
					if (filetype.equals("jpg") || filetype.equals("jpeg")
							|| filetype.equals("gif")
							|| filetype.equals("png") || filetype.equals("bmp")) { // 图片
						// 在book目录下，新建book名字文件夹

						RandomAccessFile image;

						byte[] bytes;

						try {
							// Reads the whole file into one array with a single read, using the
							// length cast to int.
							image = new RandomAccessFile(filePath, "r");

							int lenght = (int) image.length();

							bytes = new byte[lenght];

							image.read(bytes, 0, lenght);

							image.close();

						} catch (Exception e) {
							continue; // 出现读取错误，跳过该文件
						}

						String dirPath = MainActivity.this.getFilesDir()
								.getAbsolutePath() + "/" + bookname;

						File dir = new File(dirPath);

						if (!dir.exists())
							dir.mkdirs();

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");

						String curPhotoName = "IMG_" + sdf.format(new Date())
								+ ".jpg";

						// 写文件到内部存储中
						String fname = dir.getAbsolutePath() + File.separator
								+ curPhotoName;

						File file = new File(fname);

						// The database record is written only if the stream was opened. Close,
						// orientation fix and saveBody share one try, so an IOException on close
						// skips the record.
						FileOutputStream out = null;

						try {

							out = new FileOutputStream(file);

							out.write(bytes);
						} catch (Exception e) {
							e.printStackTrace();

						} finally {
							if (out != null) {
								try {
									out.close();

									// Runs after close so the complete file is on disk before the
									// orientation is corrected.
									CameraActivity2.correctOrientation(fname);

									BookDao.BookBody body = new BookDao().new BookBody();

									body.fileName = fname;

									// Type 2 with begin and end of -1 records the whole image
									// file, whereas text records use type 1 and a byte range
									// inside default.txt.
									body.fileType = 2; // 图片

									body.beginPos = -1;

									body.endPos = -1;

									body.bookId = bookID;

									BookDao bookDao = new BookDao();

									bookDao.saveBody(
											MainActivity.this
													.getApplicationContext(),
											body);
								} catch (IOException e) {
									this.setResult(1);
								}
							}
						}
					} else if (filetype.equals("txt")) { // 文本
						File file = new File(filePath);

						String fileText = "";

						try {
							FileInputStream is = new FileInputStream(file);

							BufferedInputStream in = new BufferedInputStream(is);

							// The mark lets reset go back to the start after the three-byte peek,
							// so the reader below decodes from the first byte.
							in.mark(4);

							byte[] first3bytes = new byte[3];

							int num = in.read(first3bytes);
							// Files shorter than three bytes leave fileText empty; that empty text
							// still reaches the append and the record steps below.
							if (num < 3) {
								// 读取字节小于3，不读取内容
								in.close();
							} else {
								// 复位
								in.reset();

								BufferedReader reader = null;

								// The first matching check wins: EF BB BF is read as utf-8, FF FE
								// as unicode, FE FF as utf-16be, FF FF as utf-16le, and anything
								// else as GBK.
								if (first3bytes[0] == (byte) 0xEF
										&& first3bytes[1] == (byte) 0xBB
										&& first3bytes[2] == (byte) 0xBF) {
									// utf-8
									reader = new BufferedReader(
											new InputStreamReader(in, "utf-8"));
								} else if (first3bytes[0] == (byte) 0xFF
										&& first3bytes[1] == (byte) 0xFE) {
									// unicode
									reader = new BufferedReader(
											new InputStreamReader(in, "unicode"));
								} else if (first3bytes[0] == (byte) 0xFE
										&& first3bytes[1] == (byte) 0xFF) {
									// utf-16be
									reader = new BufferedReader(
											new InputStreamReader(in, "utf-16be"));
								} else if (first3bytes[0] == (byte) 0xFF
										&& first3bytes[1] == (byte) 0xFF) {
									// utf-16le
									reader = new BufferedReader(
											new InputStreamReader(in, "utf-16le"));
								} else {
									// GBK
									reader = new BufferedReader(
											new InputStreamReader(in, "GBK"));
								}
								String str;

								// readLine drops line endings and each line gets "\n" back, so
								// CRLF becomes LF and the text always ends with a newline.
								while ((str = reader.readLine()) != null) {
									fileText += (str + "\n");
								}

								reader.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// 配置保存
						String dirPath = MainActivity.this.getFilesDir()
								.getAbsolutePath() + "/" + bookname;

						File dir = new File(dirPath);

						if (!dir.exists())
							dir.mkdirs();

						// All text imported into a book is appended to one default.txt in that
						// book's folder.
						String fname = dir.getAbsolutePath() + File.separator
								+ "default.txt";

						File txt = new File(fname);
						int begin = 0;

						if (txt.isFile()) {
							// begin is the file size before the append, so the record points at
							// the new bytes. Example: an existing 100-byte file plus 50 new bytes
							// gives begin 100 and endPos 149.
							begin = (int) txt.length();
						}

						FileOutputStream out = null;

						try {

							// Opened in append mode so earlier imports keep their byte ranges.
							out = new FileOutputStream(txt, true);

							// 替换为全角字符
							fileText = fileText.replace("\"", "＂");
							fileText = fileText.replace("<", "＜");
							fileText = fileText.replace(">", "＞");
							fileText = fileText.replace(",", "，");
							fileText = fileText.replace(";", "；");
							fileText = fileText.replace(".", "．");
							fileText = fileText.replace("'", "＇");
							fileText = fileText.replace("/", "／");

							// Offsets count bytes of the platform default encoding (UTF-8 on
							// Android), not characters, so each full-width replacement above takes
							// three bytes.
							out.write(fileText.getBytes());
						} catch (Exception e) {
							e.printStackTrace();

						} finally {
							if (out != null) {
								try {
									out.close();

									BookDao.BookBody body = new BookDao().new BookBody();

									body.fileName = fname;

									body.fileType = 1; // 文档

									body.beginPos = begin;

									// endPos is inclusive: the last byte written.
									body.endPos = (int) txt.length() - 1;

									body.bookId = bookID;

									BookDao bookDao = new BookDao();

									bookDao.saveBody(
											MainActivity.this
													.getApplicationContext(), body);
								} catch (IOException e) {
									this.setResult(1);
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			filePaths.clear(); // 已保存的文件不再随下次导入重复保存

			return;
		}

		if (requestCode == 3000) { // 增加群组请求

			// Reloaded whatever the result code, since the group screen may have saved a new file
			// name.
			messageGroupFileName = PrefsUtil.getString(getApplicationContext(),
					"VoliceMessageGroup", "fileame");
			return;
		}

		if (requestCode == 4000) { // 选择默认的伴读录音

			// Result code 1 means a book was chosen.
			if (resultCode != 1) { // 没有选择

				return;
			}

			String bookName = responseData.getStringExtra("BookName");

			int bookID = responseData.getIntExtra("BookID", -1);

			// The -1 default means a reply without a BookID changes nothing.
			if (bookID < 0)
				return;

			// The choice is stored before loadDefaultBook runs; then the list adapter gets the new
			// id and redraws.
			PrefsUtil
					.putInt(getApplicationContext(), "SoundBookConfig",
							"DefaultSoundBookID", bookID);

			((BaseApplication) getApplicationContext()).loadDefaultBook();

			BookListFragment listFragment = (BookListFragment) fragments.get(0);

			listFragment.adapter.defaultFolderId = bookID; // 重置默认值

			listFragment.adapter.notifyDataSetChanged();

			return;
		}
	}

	@Override
	public void onDestroy() {
		((BaseApplication) getApplicationContext()).stopPlayer();

		((BaseApplication) getApplicationContext()).stopRecorder();

		this.unregisterReceiver(screenReceiver);

		super.onDestroy();
	}

	/**
	 * Read by the msg.what 3000 branch: either copied into the delayed notice or deleted as a
	 * file.
	 */
	public String recordFileName;

	/**
	 * Set from the download-complete broadcast and read again when request 1 returns from the
	 * settings screen.
	 */
	public String apkFilePath = "";

	public Handler networkHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Done once, on the first message of any kind: the SHA-256 of the first signing
			// certificate, as uppercase hex, goes to fzxg. When no signatures are found, the value
			// passed is "-1".
			if (signatureComputed == false) { // 计算签名
				signatureComputed = true;

				BaseApplication ba = (BaseApplication) getApplication();

				String signatureString = "-1";

				Context context = getApplicationContext();
				// The do-while(false) block lets break jump straight to the fzxg call, keeping
				// "-1".
				if (null != context)
					do {
						PackageManager pm = context.getPackageManager();
						String pkgName = context.getPackageName();
						Signature[] sigs = null;

						try {
							// Above API level 28 the signing-certificate API is used; otherwise
							// the older signatures field.
							if (Build.VERSION.SDK_INT > 28)
								sigs = pm
										.getPackageInfo(
												context.getPackageName(),
												PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
							else {
								PackageInfo sPackageInfo = pm.getPackageInfo(
										pkgName, PackageManager.GET_SIGNATURES);
								sigs = sPackageInfo.signatures;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (sigs == null || sigs.length <= 0) {
							break;
						}

						byte[] sig = sigs[0].toByteArray();

						StringBuffer sb = new StringBuffer();
						MessageDigest mdTemp = null;
						try {
							// If the digest cannot be created, sb stays empty and fzxg receives an
							// empty string rather than "-1".
							mdTemp = MessageDigest.getInstance("SHA256");

							mdTemp.reset();
							mdTemp.update(sig);
							byte[] mdb = mdTemp.digest();

							for (int i = 0; i < mdb.length; i++) {
								// The mask turns the signed byte into 0 to 255, and one-digit
								// values get a leading zero: byte -6 becomes 250, "fa"; byte 5
								// becomes "05". The 32 digest bytes give 64 hex characters.
								int v = mdb[i] & 0xFF;
								String hv = Integer.toHexString(v);
								if (hv.length() == 1) {
									sb.append("0");
								}
								sb.append(Integer.toHexString(v));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						signatureString = sb.toString().toUpperCase();
					} while (false);

				ba.fzxg(signatureString);
			}

			// A true flag falls through to the reply branches below. A false flag takes the
			// failure path, which retries logins, warns about the network, and lets only 3000
			// continue.
			if (msg.getData().getBoolean("flag")) {

			} else {
				// A failed login starts a thread that sleeps 60 seconds and then posts arg1 1 to
				// loginHandler, which sends the login again. No toast is shown for this case.
				if (msg.what == 10) { // 登录不必提示
					retryCount++;

					if (retryCount > 10) // 十一次就不再尝试了
						return;

					Thread loginThread = new Thread(new Runnable() {
						public void run() {

							try {
								Thread.sleep(60000); // 休眠一分钟再发送

							} catch (InterruptedException e) {

							}
							Message msg1 = new Message();
							msg1.arg1 = 1;

							MainActivity.this.loginHandler.sendMessage(msg1);
						}

					});

					loginThread.start(); // 触发线程事件，再次登录。

					return;
				}

				String debugMessage = "网络故障，检查网络是否打开。或者关闭wifi，用流量试下！";
				Toast toast = Toast.makeText(getApplicationContext(),
						debugMessage, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Request 3000 goes on to its own branch even on failure; there a false flag
				// schedules the delayed notice.
				if (msg.what != 3000) {
					return;
				}
			}

			// The branches below read charAt(0), so each one expects a non-empty reply.
			String data = msg.getData().getString("data");

			if (msg.what == 10) { // 用户登录请求
				if (data.charAt(0) == '1') {
					// The first '^' field is split on '|'; field 2 is saved as VIPEndDate and the
					// first character of field 5 as IsPayed. Example: "1|u|E|x|y|P^z" stores E and
					// P. At least six fields are needed.
					String[] ss = split(data, '^');

					ss = split(ss[0], '|');

					PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
							"VIPEndDate", ss[2]);

					PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
							"IsPayed", ss[5].charAt(0) + "");

					return;
				}

				if (data.charAt(0) == '0') {
					String debugMessage = "登录失败，用户名或密码错误！";

					Toast toast = Toast.makeText(getApplicationContext(),
							debugMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					return;
				}

				// A reply starting with "-1" removes the saved credentials and clears the static
				// user fields, then shows a dialog whose only button calls exitApp.
				if (data.charAt(0) == '-' && data.charAt(1) == '1') {
					// 用户登录冲突
					PrefsUtil.remove(getApplicationContext(), "acpast_cfg",
							"UserName");
					PrefsUtil.remove(getApplicationContext(), "acpast_cfg",
							"Password");
					PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "ID");
					PrefsUtil.remove(getApplicationContext(), "acpast_cfg",
							"VIPEndDate");

					// 清除用户信息
					BaseApplication.userName = "";
					BaseApplication.password = "";
					BaseApplication.userId = "";
					BaseApplication.vipEndDate = "";

					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle("用户登录")
							.setMessage("登录失败。你的用户名在多个手机登录，卸载本APP后，重新安装，再用此用户登录！")
							.setPositiveButton("确定退出",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											((BaseApplication) getApplicationContext())
													.exitApp();
										}
									}).show();

					// AlertDialog creates its buttons when it is shown, so the styling can only
					// happen after show().
					Button btnPositive = alertDialog
							.getButton(AlertDialog.BUTTON_POSITIVE);
					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) btnPositive
							.getLayoutParams();

					ll.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					ll.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					ll.gravity = Gravity.CENTER;
					ll.setMargins(40, 20, 40, 20);

					btnPositive.setLayoutParams(ll);
					btnPositive.setBackground(getResources().getDrawable(
							R.drawable.ui_btn_blue_bg));
					btnPositive.setTextColor(getResources().getColor(
							R.color.ui_white));
				}

				return;
			}

			// The first character of the reply is skipped and the rest is the end date. Setting
			// getVIPEndDate to yes stops onCreate from asking again, and MyFragment at index 1 is
			// refreshed.
			if (msg.what == 100) { // 创建用户请求
				// 更新使用期限
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
						"VIPEndDate", data.substring(1));

				BaseApplication.vipEndDate = data.substring(1);

				PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
						"getVIPEndDate", "yes");

				MyFragment mineFragment = (MyFragment) fragments.get(1);

				MyFragment.refresh(mineFragment);

				return;
			}

			// After URL-decoding, each name is the text between a backquote and the next carriage
			// return. Example: "`A\r`B\r" gives [A, B]. An exception leaves the list as far as it
			// got.
			if (msg.what == 200) { // 获取录音名称
				try {
					String micQuery = URLDecoder.decode(data, "UTF-8");

					bookNames.clear();

					int lenght = micQuery.length();

					String key = "`";
					String key1 = "\r";

					int from = 0;

					while (from < lenght) {
						int start = micQuery.indexOf(key, from);

						if (start < 0) {
							break;
						}

						start++;

						int end = micQuery.indexOf(key1, start);

						if (end < start) {
							break;
						}

						String name = micQuery.substring(start, end);

						bookNames.add(name);

						from = end + 1;
					}
				} catch (Exception e) {
				}

				return;
			}

			// The byte payload is written to a new .amr file in the files directory, named from
			// the current milliseconds followed by a random number from 0 to 9999.
			if (msg.what == 300) { // 下载语音文件回来保存
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

				java.util.Date date = new java.util.Date();

				Random random = new Random();
				// 给临时录音设定文件名

				String fileName = getFilesDir().getAbsolutePath()
						+ "/"
						+ System.currentTimeMillis() + random.nextInt(10000) + ".amr";

				File file = new File(fileName);

				FileOutputStream out = null;

				try {

					out = new FileOutputStream(file);

					out.write(msg.getData().getByteArray("data"));
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
				}

				return;
			}

			// A reply starting with '0' means the group name is taken. Otherwise the text from
			// index 2 goes to addGroup together with the dialog fields and BaseApplication.userId.
			if (msg.what == 1000) { // 新增消息组
				if (data.charAt(0) == '0') {
					// 消息组名已经存在，请修改组名！
					groupDialog.tipText.setText("");

					String debugMessage = "消息组名已经存在，请修改组名！";

					Toast toast = Toast.makeText(getApplicationContext(),
							debugMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					return;
				}

				MessageGroupFragment messageGroupFragment = (MessageGroupFragment) fragments
						.get(2);

				messageGroupFragment.addGroup(getApplicationContext(),
						groupDialog.nameEdit.getText().toString(),
						groupDialog.passwordEdit.getText().toString(),
						data.substring(2), BaseApplication.userId);

				groupDialog.dismiss();

				return;
			}

			// Same layout as 1000, but addGroup receives "-1" in place of the user id.
			if (msg.what == 2000) { // 加入新的消息组
				if (data.charAt(0) == '0') { // 输入错误

					groupDialog.tipText.setText("");

					String debugMessage = "消息组名或者分享密码错误！";

					Toast toast = Toast.makeText(getApplicationContext(),
							debugMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					return;
				}

				// 已经加入进来了

				MessageGroupFragment messageGroupFragment = (MessageGroupFragment) fragments
						.get(2);

				messageGroupFragment.addGroup(getApplicationContext(),
						groupDialog.nameEdit.getText().toString(),
						groupDialog.passwordEdit.getText().toString(),
						data.substring(2), "-1");

				groupDialog.dismiss();

				return;
			}

			// With a false flag, a thread waits 10 seconds and then posts a 3000 notice to
			// handler; with a true flag the temporary recording file is deleted.
			if (msg.what == 3000) { // 录音消息
				if (!msg.getData().getBoolean("flag")) {

					Thread theread = new Thread() {
						@Override
						public void run() {
							super.run();

							// Copies are taken at the start of run, before the 10-second wait, so
							// later changes to the fields during the wait do not affect this
							// notice.
							String filename = new String(recordFileName);
							String messageGroup = new String(
									messageGroupFileName);

							try {
								// 等待后再通知
								sleep(10000);
							} catch (Exception e) {
							}

							Message msg = new Message();

							msg.what = 3000;

							Bundle bundle = new Bundle();

							bundle.putString("recordFilename", filename);

							bundle.putString("voliceMessageGroupFileName",
									messageGroup);

							msg.setData(bundle);

							MainActivity.this.handler.sendMessage(msg);

						}
					};

					theread.start();
				} else {
					File tmpRecord = new File(recordFileName);
					tmpRecord.delete(); // 不要重复播放录音
				}

				return;
			}

			// A reply not starting with '1' marks GetSelleID as yes and stops. A '1' reply stores
			// the rest as SelleID and chains a GET whose answer comes back as 111.
			if (msg.what == 110) { // 查询SelleID请求
				if (data.charAt(0) != '1') {
					PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
							"GetSelleID", "yes");
					// 还没有登记
					return;
				}

				// 记录SelleID
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "SelleID",
						data.substring(1));

				AppHelper.HttpClient httpClient = new AppHelper.HttpClient();
				try {
					httpClient
							.getWithFallback(
									((BaseApplication) getApplication())
											.dtdz("get_selleid.asp?Oper=get_selleid&SelleID="
													+ data.substring(1), true),
									((BaseApplication) getApplication())
											.dtdz("get_selleid.asp?Oper=get_selleid&SelleID="
													+ data.substring(1), false),
									networkHandler, 111);
				} catch (Exception e) {
				}

				return;
			}

			// GetSelleID is marked yes whatever the answer. On '1', the rest is split on '^' into
			// account and name. Example: "1acct^" gives ["acct", " "], so the name stored is a
			// single space.
			if (msg.what == 111) { // 查询SelleID信息
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg",
						"GetSelleID", "yes");

				if (data.charAt(0) != '1') {
					return;
				}

				// 支付宝帐号^姓名
				String ss[] = split(data.substring(1), '^');

				// 记录支付宝帐号和姓名
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "zifubao",
						ss[0]);

				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "Name",
						ss[1]);

				return;
			}
		}

	};

	// 用保存的用户名密码重新登录
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The prefs are read again on every retry, so credentials removed meanwhile, such as
			// by the -1 conflict branch, stop further login requests.
			String password = PrefsUtil.getString(getApplicationContext(), "acpast_cfg",
					"Password");

			if (password.length() > 1) {
				String usrName = PrefsUtil.getString(getApplicationContext(), "acpast_cfg",
						"UserName");

				String id = PrefsUtil
						.getString(getApplicationContext(), "acpast_cfg", "LoginCode");

				if (id.length() < 2) {
					id = "0";
				}

				AppHelper.HttpClient httpClient = new AppHelper.HttpClient();

				String url = ((BaseApplication) getApplication()).dtdz(
						"usr_man.asp", true);
				String url1 = ((BaseApplication) getApplication()).dtdz(
						"usr_man.asp", false);

				String para = "UserName=" + AppHelper.formValue(usrName) + "&Password=" + AppHelper.formValue(password)
						+ "&LoginCode=" + id;

				try {
					// Tagged 10 like the first attempt, so a failure here counts toward retryCount
					// again.
					httpClient.postWithFallback(url, url1, para + "&Oper=login", networkHandler, 10);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Static flag shared by every instance; set in onCreate and in the request-3 permission
	 * branch.
	 */
	public static boolean apkUpdateStarted = false;

	/**
	 * Builds a focusable popup under the plus button. Each menu item gets a listener that receives
	 * this activity and the popup; import_file's own listener dismisses the popup.
	 */
	public final void showPopupMenu() {
		LayoutInflater inflater = LayoutInflater.from(activityContext);

		View popupMenuView = inflater.inflate(R.layout.main_popup_menu, null);

		PopupWindow popupMenu = new PopupWindow(popupMenuView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// A background drawable is set because, on older platform versions, a popup without one
		// does not close on outside touches.
		popupMenu.setBackgroundDrawable(new ColorDrawable());

		popupMenu.setTouchInterceptor(new AppTouchListener(this));

		ImageButton plusButton = (ImageButton) findViewById(R.id.plus_icon);

		// 显示窗口
		popupMenu.showAsDropDown(plusButton, 0, 0);

		TextView camera = (TextView) popupMenuView.findViewById(R.id.scan_book);

		camera.setOnClickListener(new CameraMenuListener(this, popupMenu));

		TextView select = (TextView) popupMenuView
				.findViewById(R.id.create_book);

		select.setOnClickListener(new CreateBookMenuListener(this, popupMenu));

		// 导入文件：先申请存储权限，允许后在onRequestPermissionsResult中选择文件
		popupMenuView.findViewById(R.id.import_file).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popupMenu.dismiss();
				// Request code 2 is handled in onRequestPermissionsResult, which opens
				// SelectFileActivity under 1000.
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 2);
			}
		});

		TextView selectBook = (TextView) popupMenuView
				.findViewById(R.id.set_soundbook);

		selectBook
				.setOnClickListener(new SelectBookMenuListener(this, popupMenu));

		TextView visualButton = (TextView) popupMenuView
				.findViewById(R.id.visual_mediabutton);

		visualButton
				.setOnClickListener(new VisualMediaMenuListener(this, popupMenu));

		View payButton = popupMenuView.findViewById(R.id.topay);

		payButton.setOnClickListener(new PayMenuListener(this, popupMenu));

		TextView nav = (TextView) popupMenuView.findViewById(R.id.set_nav);

		nav.setOnClickListener(new PermissionMenuListener(this, popupMenu));

		TextView help = (TextView) popupMenuView.findViewById(R.id.help);

		help.setOnClickListener(new HelpMenuListener(this, popupMenu));
	}

	@Override
	public void onClick(View v) {

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // 标题栏

		// Tab 0 shows the book list with the main title, and tab 1 the "mine" page with bottom4;
		// any other view is ignored.
		switch (v.getId()) {
		case R.id.acpast_main:

			viewPager.setCurrentItem(0);

			topText.setText(R.string.title);

			highlightBookTab();

			break;

		case R.id.acpast_mine:

			viewPager.setCurrentItem(1);

			topText.setText(R.string.bottom4);

			highlightMineTab();
			break;

		default:
			break;
		}
	}

	/**
	 * highlightBookTab and highlightMineTab set the same four views as mirror images, so the
	 * active tab is always drawn pressed and the other normal.
	 */
	public void highlightBookTab() {
		myBookIcon.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.mybook_press));

		myBookText.setTextColor(getResources().getColor(
				R.color.bottom_text_press));

		mineIcon.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.my_normal));

		mineText.setTextColor(getResources()
				.getColor(R.color.bottom_text_normal));
	}

	public void highlightMineTab() {
		mineIcon.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.my_press));

		mineText.setTextColor(getResources().getColor(
				R.color.bottom_text_press));

		myBookIcon.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.mybook_normal));

		myBookText.setTextColor(getResources().getColor(
				R.color.bottom_text_normal));
	}

	public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only a permanent loss gives up focus; gains and transient losses are left alone.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:

				audioManager.abandonAudioFocus(audioFocusListener);

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// A second press within 3000 ms finishes the activity. Example: a press at t+2000 after
		// one at t exits, while one at t+4000 shows the hint again and resets the time.
		if (System.currentTimeMillis() - lastBackPressTime > 3000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_LONG).show();

			lastBackPressTime = System.currentTimeMillis();
		} else
			finish();
	}

	// 上传错误记录
	public class ErrorLogUploader extends Thread {
		public ErrorLogUploader() {
		}

		/**
		 * Reads err_log in 1024-byte chunks, deletes the file once read, then posts its text
		 * URL-encoded. Each chunk is decoded on its own with the default charset.
		 */
		public void run() {
			File logFile = new File(getApplicationContext().getFilesDir(),
					"err_log");

			// Nothing is uploaded when no log file exists.
			if (!logFile.exists())
				return;

			String fileText = "";

			try {
				FileInputStream in = getApplicationContext().openFileInput(
						"err_log");

				byte Buffer[] = new byte[1024];

				int len = 0;

				while ((len = in.read(Buffer)) > 0) {
					fileText += new String(Buffer, 0, len);
				}

				in.close();

				logFile.delete();

			} catch (Exception e) {
			}

			try {
				Calendar calendar = Calendar.getInstance();

				String path = ((BaseApplication) getApplication()).dtdz(
						"err_log.asp", true);
				String para = "";
				String s;

				para = "Password=ERR_LOG_PASSWORD";

				// Fields are not zero-padded: 3 January at 9:05:07 gives "P_1_3_957.txt".
				para += ("&FileName=P_" + (calendar.get(Calendar.MONTH) + 1)
						+ "_" + calendar.get(Calendar.DAY_OF_MONTH) + "_"
						+ calendar.get(Calendar.HOUR_OF_DAY)
						+ calendar.get(Calendar.MINUTE)
						+ calendar.get(Calendar.SECOND) + ".txt");

				para += "&FileBody=";

				s = URLEncoder.encode(fileText, "UTF-8");

				para += s;

				URL url = new URL(path);

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();

				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// The length is the UTF-8 byte count, the same bytes written to the stream below.
				urlConnection.setRequestProperty("Content-Length",
						String.valueOf(para.getBytes("UTF-8").length));

				OutputStream outStream = urlConnection.getOutputStream();

				outStream.write(para.getBytes("UTF-8"));

				// The response stream is opened and closed only on HTTP 200.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					urlConnection.getInputStream().close();
				}

				outStream.close();

				urlConnection.disconnect();

			} catch (Exception ex) {
			}
		}
	}

	// 接收版本服务发送的广播
	public class ApkUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) { // 处理接收到的广播

			// Handles two types from the update service: hasNewVersion, answered with a dialog,
			// and downloadComplete, answered by installing. The type extra has to be present.
			String action = intent.getAction();

			Intent in = new Intent();

			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (action
					.equals("com.selvolia.accompanyingassistant.APKUPDATESERVICE")) {
				String type = intent.getStringExtra("type");

				if (type.equals("hasNewVersion")) { // 返回是否需要更新新版本
					boolean hasNewVersion = intent.getBooleanExtra(
							"hasNewVersion", false);

					if (!hasNewVersion) {
						String debugMessage = "没有版本更新";

						Toast toast = Toast.makeText(getApplicationContext(),
								debugMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						return;
					}

					// 检测当前是不是在wifi下
					WifiManager wm = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);

					WifiInfo wi = wm.getConnectionInfo();

					String newVerionMesage = "";

					// Missing connection info, BSSID or SSID counts as not on wifi and leads to
					// the mobile-data warning.
					if (null == wi || null == wi.getBSSID()
							|| null == wi.getSSID()
							|| wi.getBSSID().length() <= 1
							|| wi.getSSID().length() <= 0) {

						newVerionMesage = "　　有新版本，你现在未连接到wifi，如下载将消耗较多流量，现在是否下载安装新版本？\n";
						newVerionMesage += "　　如果不下载安装新版本，有些功能不能正常使用，强烈建议下载安装！\n";
						newVerionMesage += "　　点击“下载安装”后在后台下载，下载完成后将提示你安装。";
					} else {
						int ip = wi.getIpAddress();

						String ipString = (ip & 0xff) + "."
								+ ((ip >> 8) & 0xff) + "."
								+ ((ip >> 16) & 0xff) + "."
								+ ((ip >> 24) & 0xff);

						if (!ipString.equals("0.0.0.0")) {
							newVerionMesage = "　　有新版本，现在是否下载安装新版本？\n";
							newVerionMesage += "　　如果不下载安装新版本，有些功能不能正常使用，强烈建议下载安装！\n";
							newVerionMesage += "　　点击“下载安装”后在后台下载，下载完成后将提示你安装。";
						} else {
							newVerionMesage = "　　有新版本，你现在未连接到wifi，如下载将消耗较多流量，现在是否下载安装新版本？\n";
							newVerionMesage += "　　如果不下载安装新版本，有些功能不能正常使用，强烈建议下载安装！\n";
							newVerionMesage += "　　点击“下载安装”后在后台下载，下载完成后将提示你安装。";
						}
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);

					// "Download" sends the service action download with the appUrl from this
					// broadcast and isAuto false; "give up" only closes the dialog.
					final AlertDialog dialog = builder
							.setTitle("检测新版本")
							.setMessage(newVerionMesage)
							.setPositiveButton("下载安装",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 通知版本更新服务，开始下载指定版本，后台进行
											Intent serviceIntent = new Intent(); // Intent就是我们想要启动的service
											Bundle bundle = new Bundle();

											serviceIntent.setPackage("com.selvolia.accompanyingassistant");
											serviceIntent.setAction("com.selvolia.accompanyingassistant.ApkUpdateService");
											bundle.putString("action",
													"download");

											bundle.putString("appUrl",
													intent.getStringExtra("appUrl"));

											bundle.putBoolean("isAuto", false);

											serviceIntent.putExtras(bundle);

											startService(serviceIntent);
										}
									})
							.setNegativeButton("放弃",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create();

					// The colours are set in the show listener because the buttons exist only once
					// the dialog is shown.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dlg) {
							// 设置button颜色
							dialog.getButton(
									DialogInterface.BUTTON_POSITIVE).setTextColor(
									Color.RED);
							dialog.getButton(
									DialogInterface.BUTTON_NEGATIVE).setTextColor(
									Color.BLUE);
						}
					});

					dialog.show();
				} else if (type.equals("downloadComplete")) { // 下载完成
					boolean downloadComplete = intent.getBooleanExtra(
							"downloadComplete", false);

					if (!downloadComplete)
						return;

					// Saved so the request-1 branch of onActivityResult can install once
					// permission is granted.
					apkFilePath = intent.getStringExtra("filePath");

					if (getPackageManager().canRequestPackageInstalls()) { // 已授权，直接安装
						installApk(Uri.parse(apkFilePath));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);

						final AlertDialog dialog = builder
								.setTitle("安装新版本")
								.setMessage("请允许安装新版本，如果拒绝安装，可能不能正常使用！")
								.setPositiveButton(
										"去设置允许",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Opens the unknown-sources setting for this
												// package; the return arrives as request code 1.
												Intent intent = new Intent(
														Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
														Uri.parse("package:"
																+ getPackageName()));

												startActivityForResult(
														intent, 1);
											}
										})
								.setNegativeButton(
										"放弃安装",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();

						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dlg) {
								// 设置button颜色
								dialog.getButton(
										DialogInterface.BUTTON_POSITIVE)
										.setTextColor(Color.RED);
								dialog.getButton(
										DialogInterface.BUTTON_NEGATIVE)
										.setTextColor(Color.BLUE);
							}
						});

						dialog.show();
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first result is checked. Any denial, or an empty result, shows a dialog whose
		// button finishes the activity.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch (requestCode) {
			case 1:
				// Request 1 sends the same create-user request as onCreate, answered under 100.
				AppHelper.HttpClient httpClient = new AppHelper.HttpClient();
				String params = new StringBuilder(
				"Oper=create&Imei=").append(PrefsUtil.getImei(getApplicationContext())).toString();
				try {
					httpClient
							.postWithFallback(
									((BaseApplication) getApplication())
											.dtdz("usr_man.asp", true),
									((BaseApplication) getApplication())
											.dtdz("usr_man.asp", false),
									params, networkHandler, 100);

				} catch (Exception e) {

				}
				break;

			case 2:
				Intent secondIntent = new Intent(this, SelectFileActivity.class);

				MainActivity.this.startActivityForResult(secondIntent, 1000);
				break;

			case 3: // 更新版本设置
				// Unlike onCreate, this sets the flag and starts the update service without
				// checking it first.
				apkUpdateStarted = true;

				// 注册广播，等待本地apk的更新
				ApkUpdateReceiver apkUpdateReceiver = new ApkUpdateReceiver(); // 创建一个广播接收者对象
				IntentFilter intentFilter = new IntentFilter();
				intentFilter
						.addAction("com.selvolia.accompanyingassistant.APKUPDATESERVICE");
				registerUpdateReceiver(apkUpdateReceiver, intentFilter);

				Intent intent = new Intent(); // Intent就是我们想要启动的service
				Bundle bundle = new Bundle();
				intent.setPackage("com.selvolia.accompanyingassistant");
				intent.setAction("com.selvolia.accompanyingassistant.ApkUpdateService");
				bundle.putString("action", "start");
				bundle.putBoolean("isAuto", true);

				bundle.putString("versionUrl",
						((BaseApplication) getApplication()).gxdz(true));

				intent.putExtras(bundle);

				startService(intent);

				break;
			default:
				break;
			}

			return;
		} else {
			String debugMessage = "相关权限未被允许，应用异常退出！";

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			AlertDialog perimissionSet = dialogBuilder.setTitle("权限设置")
					.setMessage(debugMessage).setPositiveButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();

			Button btnPositive = perimissionSet.getButton(AlertDialog.BUTTON_POSITIVE);
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
			ll.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			ll.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			ll.gravity = Gravity.CENTER;
			ll.setMargins(40, 20, 40, 20);

			btnPositive.setLayoutParams(ll);
			btnPositive.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
			btnPositive.setTextColor(getResources().getColor(R.color.ui_white));
			return;
		}
	}

	// 版本更新广播只接收本应用发出的（33以下用只授予本应用签名的权限限定发送方）
	private void registerUpdateReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter,
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	// 下载成功，安装apk
	public void installApk(Uri apkFileUri) {
		// The file comes from the URI's path. The authority must match a FileProvider declared by
		// the app whose paths include this file, or getUriForFile throws.
		File apkFile = new File(apkFileUri.getPath());
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uriData = null;

		String authority = MainActivity.this.getApplicationContext().getPackageName() + ".fileprovider";

		// "content://" + 路径
		uriData = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(), authority, apkFile);

		intent.setDataAndType(uriData, "application/vnd.android.package-archive");

		// An empty VM policy replaces the current one, so no VM checks are active afterwards.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

		StrictMode.setVmPolicy(builder.build());

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			// The time of the update attempt is stored just before the installer is launched; a
			// failed launch is ignored.
			PrefsUtil.putLong(getApplicationContext(), "acpast_cfg",
					"appUpdateTime", System.currentTimeMillis());

			startActivity(intent);
		} catch (Exception e) {

		}
	}
}
