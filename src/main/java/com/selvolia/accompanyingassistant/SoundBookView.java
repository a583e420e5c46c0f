/*
 * Shows the recorded items of one category, where each item has a spoken name recording and an
 * optional body recording. Users create items, rename or delete them by long press, play them, and
 * append more body audio. Every recording first lands in the shared tmp.amr in the app's files
 * directory. It is then copied into typePath as item<id>.amr, or appended to itembody<id>.amr. A
 * row tap or the context menu sets selectedItem, which the play, record, rename and delete actions
 * all read. The playing and recording flags track the toggled buttons, and the item index is saved
 * through BaseApplication under a key built from typeId.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.db.AppHelper;
import app.book.db.BookItem;
import app.book.db.InputPopupWindow;
import app.book.db.NoOpClickListener;
import app.book.db.RecordAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SoundBookView extends BaseActivity {
	public List<BookItem> items=new ArrayList<BookItem>();
	public RecordAdapter adapter=null;
	/**
	 * Index of the chosen row, or -1 when nothing is chosen; it is reset to -1 after a delete.
	 */
	public int selectedPosition = -1;
	public InputPopupWindow popupWindow = null;
	/**
	 * Target of play, record, rename and delete; it stays null until a row is tapped or
	 * long-pressed, and is cleared after a delete.
	 */
	public BookItem selectedItem = null;
	public BookItem recordingItem = null; // 正在录音的资料，录音中点选其它行也不变
	/**
	 * These flags mirror the play and record button labels, and onDestroy reads them to decide
	 * what to stop.
	 */
	public boolean playing = false;
	public boolean recording = false;
	public int bookId;
	public int typeId;
	public String typeName;
	public String typePath;
	/**
	 * Counts what==1 messages since the last play start; the play button resets it to 0.
	 */
	public int playCount = 0;
    /**
     * The play button registers this handler as BaseApplication.exitTarget, and onDestroy clears
     * it.
     */
    public Handler playHandler = new Handler(){
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            if(msg.what==1){  
            	playCount++;
            	//收到第3次消息时复位播放状态
            	if(playCount == 3) {
            		playing = false;
            		Button btn = (Button)findViewById(R.id.play);
            		btn.setText("播放");
            	}
            }  
            // Stops playback and shows the limit dialog; its positive button sends a user with no
            // stored UserName to login, and any other user to Pay.
            if(msg.what==2){  
            	playing = false;
        		Button btn = (Button)findViewById(R.id.play);
        		btn.setText("播放");
        		BaseApplication app = (BaseApplication)getApplicationContext();
        		app.stopPlayer();
        		
        		final AlertDialog dialog = new AlertDialog.Builder(SoundBookView.this)
        		.setTitle("播放")
        		.setMessage("免费用户最长播放20秒！")
        		.setPositiveButton("缴服务费", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				String user_name = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "UserName");
        				if(user_name.length()<1) {
        	                Toast toast=Toast.makeText(getApplicationContext(), "请先登录！", Toast.LENGTH_LONG);
        	                toast.setGravity(Gravity.CENTER, 0, 0);
        	                toast.show();
        					Intent i = new Intent(SoundBookView.this, PhonePwdLoginActivity.class);
        	                startActivity(i);
        				}else {
        					Intent i = new Intent(SoundBookView.this, Pay.class);
        	                startActivity(i);
        				}
        			}
        		}).setNegativeButton("知道了　", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        	
        			}
        		}).create();// 创建对话框
        		// Colours are set in the show listener because the dialog's buttons are only
        		// available once it is shown.
        		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        		    @Override
        		    public void onShow(DialogInterface dialogInterface) {
        		    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        		    	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
        		    }
        		});
        		
        		dialog.show();        		
            }
        }   
    };
	/**
	 * Warns about low volume, reads the category from the intent, loads the saved items, and wires
	 * the row, create, play and record handlers.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_book_view);
		
		//检查音量；太低了提醒用户
    	AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
    	int currentVolue = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    	int maxVolue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	// Integer percent of the maximum; for example 1 of 15 gives 100/15 = 6 and shows the
    	// warning, while 2 of 15 gives 13 and does not.
    	int value = (currentVolue * 100 / maxVolue);
    	if(value < 10) {
            Toast toast=Toast.makeText(getApplicationContext(), "手机音量调得过小，播放时可能听不到声音！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
    	}	
		
		
		Intent i = getIntent();
		// Both ids default to -1 when the extra is missing.
		bookId = i.getIntExtra("BookID", -1);
		typeId = i.getIntExtra("TypeID", -1);
		typePath = i.getStringExtra("TypePath");
		typeName = i.getStringExtra("TypeName");
		
		TextView tv = (TextView) findViewById(R.id.sound_bookview_title);
		tv.setText(typeName);	
		
		findViewById(R.id.sound_bookview_return).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		BaseApplication app = (BaseApplication)getApplicationContext();
		// For typeId 7 the key is "SoundBookItemIndexData7"; every save in this activity uses the
		// same key, so the list round-trips.
		items = app.loadSoundItems(new StringBuilder("SoundBookItemIndexData").append(typeId).toString());
		adapter = new RecordAdapter(this, R.layout.booklist_listview, items);
		
		ListView lv = (ListView)findViewById(R.id.item_list);
		lv.setAdapter(adapter);
		// With no items, the list is hidden and the placeholder scroll view is shown instead.
		if(items.isEmpty()) {
			findViewById(R.id.item_list).setVisibility(View.GONE);
			findViewById(R.id.myScrollView).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.myScrollView).setVisibility(View.GONE);
			findViewById(R.id.item_list).setVisibility(View.VISIBLE);
		}
		
		// Group 0 with ids 1 (rename) and 2 (delete) must match the switch in
		// onContextItemSelected.
		lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {//长按事件处理
				menu.add(0, 1, 0, "改名");
				menu.add(0, 2, 0, "删除");
			}
		});
		
		lv.setOnItemClickListener(new OnItemClickListener() {
            @Override  
            public void onItemClick(AdapterView<?> parent, View v, int index,long rowId) {  
                // The activity selection and the adapter highlight are updated together;
                // recordingItem is left unchanged, so a recording in progress keeps its target.
                selectedPosition = index;  
                selectedItem = items.get(selectedPosition);
                adapter.selectedPosition = selectedPosition;
                adapter.notifyDataSetChanged();
            }  
        });
		
		View create_btn = findViewById(R.id.create_item);
		create_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Create new Item
				OnClickListener listener = new OnClickListener(){  
					@Override  
					public void onClick(View v) {
						int id = v.getId();
						if(id == R.id.btn_ok_popwindow) {
							String item_name = popupWindow.nameEdit.getText().toString();
							if(item_name.length() < 1) {
								popupWindow.tipText.setText("请输入资料名称");
							}else {
								String inputSoundPath = popupWindow.soundPath;
								File file = new File(inputSoundPath);
								if(!file.exists()) {
									popupWindow.tipText.setText("请录制资料名称语音");
								}else {
									// The creation time in whole seconds goes into the new file
									// name and is also passed to BookItem.
									int now = (int)(System.currentTimeMillis()/1000);
									String title = item_name;
									String tmpFilePath = getFilesDir().getAbsolutePath() + "/tmp.amr";
									File tmpFile = new File(tmpFilePath);
									String targetPath = typePath + "/item" + now + ".amr";
									File targetFile = new File(targetPath);
									// If the copy fails, the popup stays open with a tip asking
									// for a new recording, and nothing is added or saved.
									if(!AppHelper.copyFile(tmpFile, targetFile, true)){
										popupWindow.tipText.setText("请重新录制资料名称语音");
									}else {
										findViewById(R.id.message).setVisibility(View.GONE);
										BookItem item = new BookItem(title,now, true, 0, 0, 0, 0);
										items.add(item);
										BaseApplication app = (BaseApplication)getApplicationContext();
										app.saveSoundItems(new StringBuilder("SoundBookItemIndexData").append(typeId).toString(), items);
										// For the default book the application copy is reloaded,
										// so it sees the new item.
										if(bookId == BaseApplication.defaultBookId) {
											app = (BaseApplication)getApplication();
											app.loadDefaultBook();
										}
										popupWindow.dismiss();
										findViewById(R.id.myScrollView).setVisibility(View.GONE);
										findViewById(R.id.item_list).setVisibility(View.VISIBLE);
										adapter.notifyDataSetChanged();
										ListView lv = (ListView) findViewById(R.id.item_list);
										lv.setSelection(items.size()-1);
										// Selects the new last row; with three items after the
										// add, that is position 2.
										selectedPosition = items.size()-1;
										selectedItem = items.get(selectedPosition);
										adapter.selectedPosition = selectedPosition;
										adapter.notifyDataSetChanged();
										
										final AlertDialog dialog = new AlertDialog.Builder(SoundBookView.this)
												.setTitle("提示信息")
												.setMessage("　　录音资料创建成功。以后可以点击此条录音资料名称，然后点击“追加内容录音”按钮，录制此条录音资料内容。例如：如果录音资料名称是某个问题，点击“追加内容录音”按钮录制这个问题的答案。\n　　当然，可以点击下面的“现在录制”按钮，现在就录制此资料的内容。")
												.setPositiveButton("现在录制", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The new item was just made selectedItem, so this
														// starts a body recording for it straight away.
														SoundBookView.toggleRecording(SoundBookView.this);
													}
												}).setNegativeButton("以后再录", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
											
													}
												}).create();// 创建对话框
												 dialog.show();
												 
												 //设置“确定”和“取消”的按钮颜色 
												 Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE); 
												 Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE); 
											 
												 // Only the positive button is resized and centred,
												 // with margins of 40 and 20.
												 LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();  
												 positiveButtonLL.height = ViewGroup.LayoutParams.WRAP_CONTENT;
												 positiveButtonLL.width = ViewGroup.LayoutParams.WRAP_CONTENT;
												 positiveButtonLL.gravity = Gravity.CENTER;
												 positiveButtonLL.setMargins(40, 20, 40, 20);
												 positiveButton.setTextColor(Color.BLUE);
												 negativeButton.setTextColor(Color.RED);
									}
								}
							}
						}
					}
				};

				// Set before the popup is built; the OK listener later reads popupWindow.soundPath
				// to check for the recording.
				InputPopupWindow.soundPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
				InputPopupWindow.defaultName = "";
				popupWindow = new InputPopupWindow(SoundBookView.this, listener, 6);						
				
				// A leftover tmp.amr is removed, so the OK check passes only after a name is
				// recorded in this popup.
				File file = new File(InputPopupWindow.soundPath);
				if(file.exists()) {
					file.delete();
				}					
				popupWindow.showAtLocation((View) SoundBookView.this.findViewById(R.id.view_soundbook), Gravity.CENTER, 0, 0);
			}
		});
		
		Button play_btn = (Button) findViewById(R.id.play);
		play_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without a selected row this shows a hint and returns; otherwise each press
				// either starts or stops playback.
				BookItem item = selectedItem;
				Context context = getApplicationContext();
				if(item == null) {
	                Toast toast=Toast.makeText(context, "请先点击要播放的资料！", Toast.LENGTH_LONG);
	                toast.setGravity(Gravity.CENTER, 0, 0);
	                toast.show();
					return;
				}
				
				BaseApplication app = (BaseApplication)context;
				if(playing) {
					app.stopPlayer();
					playing = false;
					Button btn = (Button)findViewById(R.id.play);
					btn.setText("播放");
				}else {
					playing = true;
					Button btn = (Button)findViewById(R.id.play);
					btn.setText("停止播放");
					
					// Routes the messages described at playHandler to this activity, and restarts
					// the message count for this run.
					BaseApplication.exitTarget = playHandler;
					playCount = 0;
					
					// The list holds the name recording, a "!@#" entry, the body recording only if
					// it exists, and a closing "!@#" entry, which makes three or four entries.
					List<String> playList = new ArrayList<String>();
					String path = typePath + "/item" + selectedItem.id + ".amr";//资料名称语音；第1个
					playList.add(path);
					playList.add("!@#sleep_play2.mp3");
					
					path = typePath + "/itembody" + selectedItem.id + ".amr";
					if(AppHelper.fileExists(path)) {//只当有这个文件时读取
						playList.add(path);//用户第2个录音；第3个
					}
					playList.add("!@#play_end.mp3");//系统提醒用户已经播放完毕	第4个
					
					app.playList(playList, true);
				}
			}
		});
		
		Button record_btn = (Button) findViewById(R.id.record);
		record_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SoundBookView.toggleRecording(SoundBookView.this);
			}
		});
	}
	
	/**
	 * Static because both the record button and the dialog shown after creation call it. The first
	 * call starts recording into tmp.amr, and the next call stops it and merges that file into the
	 * item's body file.
	 */
	public static void toggleRecording(SoundBookView activity) {
		BookItem item = activity.selectedItem;
		if(item == null) {
            Toast toast=Toast.makeText(activity.getApplicationContext(), "请先点击要追加录音的资料！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
			return;
		}
		
		Button btn = null;
		Context context = activity.getApplicationContext();
		BaseApplication app = (BaseApplication)context;
		
		if(activity.recording) {
			app.stopRecorder();
			activity.recording = false;
			btn = (Button)activity.findViewById(R.id.record);
			btn.setText("追加内容录音");
			activity.findViewById(R.id.record_imageview).setVisibility(View.GONE);
			activity.findViewById(R.id.create_item).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.play).setVisibility(View.VISIBLE);
			// For the default book the shared player is also stopped.
			if(activity.bookId == BaseApplication.defaultBookId) {
				((BaseApplication)activity.getApplication()).stopPlayer();
			}
			
			String sourcePath = activity.getFilesDir().getAbsolutePath() + "/tmp.amr";
			// Uses recordingItem rather than selectedItem, so tapping another row during recording
			// does not change where the audio is saved.
			String destPath = activity.typePath + "/itembody" + activity.recordingItem.id + ".amr";
			
			// If the copy throws, a body file created empty here is removed and a failure toast
			// replaces the success dialog below.
			try {
				File destFile = new File(destPath);			
				boolean destFileExist = true;
				if(!destFile.exists()) {
					destFile.createNewFile();
					destFileExist = false;
				}
				// The file is opened in append mode, so each new recording is added after the
				// earlier ones.
				FileOutputStream fos = new FileOutputStream(destFile, true);
				
				File sourceFile = new File(sourcePath);
				FileInputStream fis = new FileInputStream(sourceFile);
				
				// The buffer is sized from available(), and the loop copies until read returns 0
				// or -1.
				int len = fis.available();
				byte[] buffer = new byte[len];
				
				// A new body file receives the recording whole, header included.
				if(!destFileExist) {					
					for (int i = 0; (i = fis.read(buffer)) > 0;) 
					{
						fos.write(buffer, 0, i);		
					}
				}else {					
					// 追加到已有文件时，跳过新录音开头的9个字节
					int idx = 0;
					for (int i = 0; (i = fis.read(buffer)) > 0;) 
					{						
						int skip = 0;
						if(idx < 9) {
							skip = 9 - idx;
							if(i < skip) {
								skip = i;
							}
							idx += skip;
						}
						i -= skip;
						// A chunk that was all header writes nothing.
						if(i <= 0) {
							continue;
						}
						fos.write(buffer, skip, i);	
					}
				}
				
				fos.close();
				fis.close();
		    } catch (Exception ex) 
	        { 
				// Only an empty body file is deleted; a body file that held earlier recordings is
				// kept.
				File destFile = new File(destPath);
				if(destFile.length() == 0) {
					destFile.delete();
				}
				Toast toast=Toast.makeText(context, "此次录音保存失败！", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
	        }
			

			
            // Reached only when the whole copy succeeded.
            AlertDialog.Builder builder= new AlertDialog.Builder(activity)
            .setTitle("提示信息")
            .setMessage("　　此次录音内容保存成功。如果未录制完此条资料，随时可点击“追加内容录音”按钮，继续录制此条录音资料未录制部分。")
            .setPositiveButton("确定", new NoOpClickListener(activity));
            // builder.show() returns the shown dialog, so its positive button can be restyled
            // here.
            AlertDialog dilaog = builder.show();
			Button button_ok = dilaog.getButton(DialogInterface.BUTTON_POSITIVE);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) button_ok.getLayoutParams(); // 取按钮当前的布局参数
			linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			linearParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			linearParams.gravity = Gravity.CENTER; 
			linearParams.setMargins(40, 20, 40, 20);
			button_ok.setLayoutParams(linearParams);
			button_ok.setBackground(activity.getResources().getDrawable(R.drawable.ui_btn_blue_bg));
			button_ok.setTextColor(activity.getResources().getColor(R.color.ui_white));
		}else {
			String path = activity.typePath + "/itembody" + activity.selectedItem.id + ".amr";
			File file = new File(path);
			// Locks the target item and hides the create and play buttons until recording stops.
			activity.recording = true;
			activity.recordingItem = item;
			btn = (Button)activity.findViewById(R.id.record);
			btn.setText("停止录音");
			activity.findViewById(R.id.create_item).setVisibility(View.GONE);
			activity.findViewById(R.id.play).setVisibility(View.GONE);
			activity.findViewById(R.id.record_imageview).setVisibility(View.VISIBLE);
			
			String sourcePath = activity.getFilesDir().getAbsolutePath() + "/tmp.amr";
			// Records into the same tmp.amr that the stop branch appends from.
			app.startRecording(sourcePath, (ImageView) activity.findViewById(R.id.record_imageview));
		}
	}
	
    /**
     * Handles only group 0 items from the list's long-press menu; any other group goes to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) 
	{
		int mGroupId = item.getGroupId(); 
		if(mGroupId != 0) { 
			return super.onContextItemSelected(item); 
		} 
		
		AdapterContextMenuInfo acm= (AdapterContextMenuInfo) item.getMenuInfo();
		selectedPosition = acm.position;
		// A negative position cannot index items, so it is passed on to the superclass.
		if(selectedPosition < 0) {
			return super.onContextItemSelected(item); 
		}
		selectedItem = items.get(selectedPosition);
		
	    switch (item.getItemId()) 
	    {
	        // Rename copies the current name recording into tmp.amr. The popup starts with it, so
	        // the OK check passes even if the user does not record again.
	        case 1:
				OnClickListener listener = new OnClickListener(){  
					@Override  
					public void onClick(View v) {
						int id = v.getId();
						if(id == R.id.btn_ok_popwindow) {
							String item_name = popupWindow.nameEdit.getText().toString();
							if(item_name.length() < 1) {
								popupWindow.tipText.setText("请输入资料名称");
							}else {
								String inputSoundPath = popupWindow.soundPath;
								File file = new File(inputSoundPath);
								if(!file.exists()) {
									popupWindow.tipText.setText("请录制资料名称语音");
								}else {
									popupWindow.dismiss();
									
									// selectedItem is the element held in items, so changing its
									// title here changes the saved list.
									selectedItem.title = item_name;

									String sourcePath = getFilesDir().getAbsolutePath() + "/tmp.amr";
									File sourceFile = new File(sourcePath);
									String destPath = typePath + "/item" + selectedItem.id + ".amr";
									File destFile = new File(destPath);
									// Writes tmp.amr, re-recorded or not, back over the item's
									// name file.
									AppHelper.copyFile(sourceFile, destFile, true);
									
									BaseApplication app = (BaseApplication)getApplicationContext();
									app.saveSoundItems(new StringBuilder("SoundBookItemIndexData").append(typeId).toString(), items);
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				};
	        	
	        	String sourcePath = typePath + "/item" + selectedItem.id + ".amr";
				File sourceFile = new File(sourcePath);
				String destPath = getFilesDir().getAbsolutePath() + "/tmp.amr";
				File destFile = new File(destPath);
				AppHelper.copyFile(sourceFile, destFile, true);
				InputPopupWindow.soundPath = destPath;

	        	InputPopupWindow.defaultName = selectedItem.title;
	        	popupWindow = new InputPopupWindow(this, listener, 5);						
				popupWindow.showAtLocation((View) this.findViewById(R.id.view_soundbook), Gravity.CENTER, 0, 0);
	            break;
	        case 2:
				// Delete asks for confirmation; the positive button removes both audio files, the
				// index entry and the selection.
				final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("删除资料")
				.setMessage("是否删除选择的资料？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isDefaultBook = false;
						if(bookId == BaseApplication.defaultBookId) {
							isDefaultBook = true;
							BaseApplication app = (BaseApplication)getApplication();
							app.stopPlayer();
						}
						
						String path = typePath + "/item" + selectedItem.id + ".amr";
						// The name file is removed without an existence check, while the body file
						// is removed only if it exists.
						AppHelper.deleteRecursively(path);
						
						path = typePath + "/itembody" + selectedItem.id + ".amr";
						if(AppHelper.fileExists(path)) {
							AppHelper.deleteRecursively(path);
						}

						int length = items.size();
						// Removes the first entry whose id matches, then stops.
						for(int i=0; i<length; i++) {
							if(items.get(i).id == selectedItem.id) {
								items.remove(i);
								break;
							}				    					
						}
						
						BaseApplication app = (BaseApplication)getApplicationContext();
						app.saveSoundItems(new StringBuilder("SoundBookItemIndexData").append(typeId).toString(), items);
						
						// Reloaded only after the save, so the default book reads the shortened
						// list.
						if(isDefaultBook) {
							app.loadDefaultBook();
						}
						adapter.notifyDataSetChanged();
						selectedPosition = -1;
						selectedItem = null;
						
						// Once the last item is gone, the placeholder view and message come back.
						if(items.isEmpty()) {
							findViewById(R.id.item_list).setVisibility(View.GONE);
							findViewById(R.id.myScrollView).setVisibility(View.VISIBLE);
							findViewById(R.id.message).setVisibility(View.VISIBLE);
						}
					}
				}).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			
					}
				}).create();// 创建对话框

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface dialogInterface) {
				    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
				    	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
				    }
				});
				
				dialog.show();
	 	        break;
	        default:
	        	break;
	    }
	    // Handled cases also return the superclass result.
	    return super.onContextItemSelected(item); 
	}
    
    
    @Override
    public void onDestroy() {
		Context context = getApplicationContext();
		BaseApplication app = (BaseApplication)context;
		if(recording) {
			app.stopRecorder();
		}
		if(playing) {
			app.stopPlayer();
		}
		
		BaseApplication.exitTarget = null;
		super.onDestroy();
	}
	
}
