/*
 * Central audio controller for a sound book: it holds the current book's types, items and selected
 * indices in static fields, owns one shared MediaPlayer and one MediaRecorder, and turns taps and
 * swipes from an external input device into navigation and playback. handleExternalTouch
 * classifies a gesture and passes it to dispatchGesture. That method loads item lists through
 * loadSoundItems and starts audio with playFile, playList or playAssetFile. Each time a clip
 * completes, the next playQueue entry plays; a "!@#" prefix marks an asset name rather than a file
 * path. While online is false, a background thread counts 200 ms ticks and after 20 seconds posts
 * to timeoutHandler. onCreate must run before any playback call, because it creates the player,
 * the recorder and the lists.
 */
package com.selvolia.accompanyingassistant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import app.prefs.PrefsUtil;
import app.book.db.AnrReceiver;
import app.book.db.AppHelper;
import app.book.db.BookItem;
import app.book.db.CrashHandler;
import db.util.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	static 
	{
		// Runs once when the class is first initialized, so the native methods below are bound
		// before any instance can call them.
		System.loadLibrary("native-lib");
	}
	public native String sksjh();
	public native String skxm();
	public native String yxdz();
	public native String gxdz(boolean deleteOld);
	public native String dtdz(String filename, boolean deleteOld);
	public native String fzxg(String raw);

	public static String userName="";
	public static String userId="";
	/**
	 * Raised in onActivityStarted and lowered in onActivityStopped, so zero means no activity is
	 * currently started.
	 */
	public int startedActivityCount=0; //活跃Activity数量
	public static boolean appInBackground=false;
	public static int clickCount=0;
	/**
	 * Whole seconds since the epoch, used by dispatchGesture to detect repeated taps within three
	 * seconds.
	 */
	public static int lastClickTime=0;
	/**
	 * Set only when a tap pauses playback; a later tap resumes only when this is set, and every
	 * play method clears it.
	 */
	public static boolean pausedByUser=false;
	/**
	 * Split by addSleepSounds into 5-, 2- and 1-unit clips; the default 2 gives one sleep_play2
	 * clip.
	 */
	public static int sleepLevel=2;

	public static String rootDir=null;
	public static MediaRecorder recorder=null;
	public static MediaPlayer player=null;

	public static int defaultBookId=-1;
	public static String bookDir=null;
	public static List<BookItem> soundTypes=null;
	public static List<BookItem> soundItems=null;
	/**
	 * -1 means no type or item is selected; loadDefaultBook restores both to -1, and every type
	 * change resets itemIndex.
	 */
	public static int typeIndex=-1;
	public static int itemIndex=-1;
	/**
	 * Holds file paths or "!@#"-prefixed asset names, which the completion listener consumes from
	 * the front.
	 */
	public static List<String> playQueue=null;
	public static String password;
	public static String vipEndDate;


	/**
	 * When set, a completed clip sends what=1 to it and a timeout sends what=2; exitApp points it
	 * at exitHandler.
	 */
	public static Handler exitTarget=null;

	public BaseApplication()
	{
		//后台提示音处理器，创建后未被保存
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (!appInBackground)
				{
					// If a clip is already playing, the cue is queued with the asset prefix so
					// that it follows the current clip.
					if (player.isPlaying())
					{
						playQueue.add("!@#app_background.mp3");
					}
					else playAssetFile("app_background.mp3", false);
				}
			}
		};
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Reuses an existing instance, so a second onCreate does not replace it.
		if (CrashHandler.instance==null)
		{
			CrashHandler.instance=new CrashHandler();
		}

		//初始化CrashHandler
		CrashHandler handler=CrashHandler.instance;
		handler.context=this;//把Application的context交给CrashHandler管理。
		// Read before setDefaultUncaughtExceptionHandler, so the saved value is the previous
		// handler and not the CrashHandler itself.
		handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的处理方式，使用后面保存。
		Thread.setDefaultUncaughtExceptionHandler(handler);
		//初始化ANR广播接收器
		PrefsUtil.anrReceiver=new AnrReceiver(null);
		registerReceiver(PrefsUtil.anrReceiver, new IntentFilter("android.intent.action.ANR"));


		registerActivityLifecycleCallbacks(this);

		recorder=new MediaRecorder();

		player=new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Callbacks from any player other than the current shared one are ignored.
				if(!mp.equals(player)) return;
				try
				{
					player.start();
				}
				catch(Exception ignored)
				{}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if(!mp.equals(player)) return;

				// Stops the tick thread at the end of each clip; the next playFile or playList
				// starts a new one.
				if (playProgressThread!=null)
				{
					playProgressThread.running=false;
					playProgressThread=null;
				}
				if (exitTarget!=null)
				{
					Message msg=new Message();
					msg.what=1;
					exitTarget.sendMessage(msg);
				}

				// A looping player leaves the queue untouched.
				if(mp.isLooping()) return;

				if(playQueue.size()>0)
				{
					String nextFile =playQueue.get(0);
					playQueue.remove(0);
					// The first three characters select the source, e.g. "!@#play_end.mp3" plays
					// asset "play_end.mp3".
					if (nextFile.substring(0, 3).equals("!@#"))
					{
						String assetName = nextFile.substring(3);
						playAssetFile(assetName, false);
					}
					else
					{
						playFile(nextFile, false);
					}
				}
			}
		});

		soundTypes=new ArrayList<>();
		soundItems=new ArrayList<>();
		playQueue=new ArrayList<>();
	}

	/**
	 * Plays the first path at once and appends the rest to playQueue. Removing the first element
	 * changes the caller's list. Example: [item, sleep2, body, end] plays item and queues three
	 * entries.
	 */
	public void playList(List<String> collection,boolean clearSet)
	{
		// Refreshed at each file or list start; the progress thread reads it to decide whether to
		// count toward the limit.
		online= AppHelper.checkVip(this,false);
		if (clearSet) playQueue.clear();
		pausedByUser=false; // new playback is not one the user paused

		String filepath=collection.get(0);
		collection.remove(0);
		playQueue.addAll(collection);

		try
		{
			// A MediaPlayer accepts a new data source only after reset returns it to the idle
			// state.
			player.stop();
			player.reset();

			// The old tick thread is stopped through its flag first, so only one thread counts
			// ticks at a time.
			if (playProgressThread!=null)
			{
				playProgressThread.running=false;
				playProgressThread=null;
			}
			//启动读秒线程
			progressTicks=0;
			playProgressThread=new PlaybackProgressThread();
			playProgressThread.start();

			player.setDataSource(filepath);
			player.setLooping(false);
			// Returns at once; the onPrepared listener starts playback.
			player.prepareAsync();
		}
		catch(Exception err)
		{}
	}

	/**
	 * Single-path version of playList. The completion listener calls it with clearSet false so the
	 * rest of the queue survives.
	 */
	public void playFile(String filepath, boolean clearSet)
	{
		online= AppHelper.checkVip(this,false);
		if (clearSet) playQueue.clear();
		pausedByUser=false; // new playback is not one the user paused

		try
		{
			player.stop();
			player.reset();

			if (playProgressThread!=null)
			{
				playProgressThread.running=false;
				playProgressThread=null;
			}
			//启动读秒线程
			progressTicks=0;
			playProgressThread=new PlaybackProgressThread();
			playProgressThread.start();

			player.setDataSource(filepath);
			player.setLooping(false);
			player.prepareAsync();
		}
		catch(Exception err)
		{}
	}

	/**
	 * Unlike playFile, neither refreshes online nor starts a tick thread.
	 */
	public void playAssetFile(String fileName, boolean clearSet)
	{
		if(clearSet) playQueue.clear();
		pausedByUser=false; // new playback is not one the user paused

		try
		{
			player.stop();
			player.reset();

			AssetManager am= getAssets();
			AssetFileDescriptor afd=am.openFd(fileName);
			player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			if (fileName.equals("no_sound.mp3"))
			{
				// This one clip loops; all others play once.
				player.setLooping(true);
			}
			else player.setLooping(false);
			// The descriptor can be closed once setDataSource has returned.
			afd.close();
			player.prepareAsync();
		}
		catch(Exception err)
		{}
	}

	/**
	 * Clears the queue and stops the player so no completion starts audio during recording.
	 * Records AMR-WB, 16 kHz mono, at 23 kbps.
	 */
	public void startRecording(String filepath, ImageView iconView)
	{
		playQueue.clear();

		player.stop();
		player.reset();

		recorder.reset();
		// MediaRecorder needs the source set before the format, and the format before the encoder
		// and output file.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		recorder.setAudioSamplingRate(16000);
		recorder.setAudioEncodingBitRate(23000);
		recorder.setAudioChannels(1);
		recorder.setOutputFile(filepath);

		micView=iconView;
		try
		{
			recorder.prepare();
		}
		catch(Exception err){
			// 未准备好的录音机不能启动；删除旧录音，以免被当作此次录音
			new File(filepath).delete();
			return;
		}
		recorder.start();
		// Level polling runs only when an icon view was given.
		if (micView!=null)
		{
			recordThread=new RecordLevelThread();
			recordThread.start();
		}
	}

	public void stopRecorder()
	{
		try
		{
			// stop throws when the recorder is not recording, so the error is swallowed and reset
			// still runs.
			recorder.stop();
		}
		catch(Exception err){}
		recorder.reset();
		if (recordThread!=null)
		{
			recordThread.running=false;
			recordThread=null;
		}
		micView=null;
	}

	public void stopPlayer()
	{
		try
		{
			player.stop();
			player.reset();
			if (playProgressThread!=null)
			{
				playProgressThread.running=false;
				playProgressThread=null;
			}
		}
		catch(Exception err)
		{}
	}

	/**
	 * Appends 1-, 2- and 5-unit clips whose units add up to sleepLevel and returns the same list.
	 * Example: level 8 gives p5=1, p2=1 and an odd remainder, so one clip each of 1, 2 and 5.
	 */
	public final List<String> addSleepSounds(List<String> playQueue) 
	{
		int p5 = sleepLevel / 5;
		int p2 = sleepLevel % 5 / 2;
		if (sleepLevel % 5 % 2 != 0) playQueue.add("!@#sleep_play1.mp3");
		for (int i = 0; i < p2; i++) 
		playQueue.add("!@#sleep_play2.mp3");
		for (int i = 0; i < p5; i++) 
		playQueue.add("!@#sleep_play5.mp3");
		return playQueue;
	}

	@TargetApi(21)
	public void exitApp()
	{
		stopPlayer();
		stopRecorder();

		// Set after stopPlayer, so completion of exit_app.mp3 reaches exitHandler, which ends the
		// process.
		exitTarget=exitHandler;
		playAssetFile("exit_app.mp3",true);
	}


	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		startedActivityCount+=1;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{

	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		startedActivityCount-=1;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	/**
	 * Raw coordinates at ACTION_DOWN; bottomEdge is the y below which a starting tap is ignored.
	 */
	public float downX;
	public float downY;
	public int bottomEdge;

	/**
	 * Returns false for non-external devices so the caller handles them; true consumes the event.
	 * A tap moves under 10 px on both axes. Example: a down at (100,200) and an up at (104,260)
	 * give dx 4, dy 60, which is gesture 0. Moves of 10 px or more on both axes dispatch nothing.
	 */
	public boolean handleExternalTouch(MotionEvent event)
	{
		InputDevice device=event.getDevice();
		if (device==null) return false;
		if(!device.isExternal()) return false;

		float x=event.getRawX();
		float y=event.getRawY();
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downX=x;
				downY=y;
				break;
			case MotionEvent.ACTION_UP:
				float dx=x-downX;
				float dy=y-downY;
				if (Math.abs(dx)<10&&Math.abs(dy)<10)
				{
					if (downY>bottomEdge) break;
					dispatchGesture(4);
				}
				else if (Math.abs(dx)<10)
				{
					if (dy>0) dispatchGesture(0);
					else dispatchGesture(1);
				}
				else if (Math.abs(dy)<10)
				{
					if (dx>0) dispatchGesture(2);
					else dispatchGesture(3);
				}
				break;
		}
		return true;
	}

	public void dispatchGesture(int gestureCode)
	{
		switch (gestureCode)
		{
			case 4://单击
				// Each tap within 3 s of the last raises the count, and the third exits. Example:
				// taps at 10, 11 and 12 s give counts 1, 2, 3.
				int now=(int)(System.currentTimeMillis()/1000);
				if (now-lastClickTime<3)
				{
					lastClickTime=now;
					clickCount+=1;
					if (clickCount>2)//三连击退出应用
					{
						exitApp();
						return;
					}
				}
				else
				{
					clickCount=1;
					lastClickTime=now;
				}

				try
				{
					if (player.isPlaying())
					{
						player.pause();
						pausedByUser=true;
					}
					else
					{
						// Resumes only a user-paused clip, so a tap does not restart a finished or
						// idle player.
						if (pausedByUser)
						{
							pausedByUser = false;
							player.start();
						}
					}
				}
				catch(Exception err){}
				break;
			case 0://向下滑
				if(defaultBookId>0)
				{
					if (soundTypes.size()==0) playAssetFile("no_type_default_soundbook.mp3",true);
					else
					{
						// Steps backward with wrap-around. For 3 types: -1→2, 2→1, 1→0, 0→2.
						typeIndex=((typeIndex<0||typeIndex==0)?soundTypes.size():typeIndex)-1;
						if(typeIndex<0) return;
						itemIndex=-1;

						// Items for the chosen type come from the prefs file named
						// SoundBookItemIndexData plus the type id; then the type's announcement
						// plays.
						String soundTableName=SqlUtils.startBuilder("SoundBookItemIndexData").append(soundTypes.get(typeIndex).id).toString();
						List<BookItem> soundArray=loadSoundItems(soundTableName);
						soundItems.clear();
						soundItems.addAll(soundArray);
						playFile(bookDir+"/typesound"+soundTypes.get(typeIndex).id+".amr",true);
					}
				}
				else
				{
					playAssetFile("no_set_default_soundbook.mp3",true);
				}
				break;
			case 1://向上滑
				if(defaultBookId>0)
				{
					if(soundTypes.size()==0) playAssetFile("no_type_default_soundbook.mp3",true);
					else
					{
						// Steps forward with wrap-around. For 3 types: -1→0, 0→1, 1→2, 2→0.
						typeIndex += typeIndex >= soundTypes.size()-1 ? -typeIndex : (soundTypes.size() > 0 ? 1:0);
						if(typeIndex<0) return;
						itemIndex=-1;

						String soundTableName=SqlUtils.startBuilder("SoundBookItemIndexData").append(soundTypes.get(typeIndex).id).toString();
						List<BookItem> soundArray=loadSoundItems(soundTableName);
						soundItems.clear();
						soundItems.addAll(soundArray);
						playFile(bookDir+"/typesound"+soundTypes.get(typeIndex).id+".amr",true);
					}
				}
				else
				{
					playAssetFile("no_set_default_soundbook.mp3",true);
				}
				break;
			case 2://向右滑
				if(defaultBookId>0)
				{
					// Checks run in order: no types, then no type chosen, then an empty item list.
					if (soundTypes.size()==0)
					{
						playAssetFile("no_type_default_soundbook.mp3",true);
					}
					else if(typeIndex<0)
					{
						playAssetFile("select_type.mp3",true);
					}
					else if(soundItems.size()==0)
					{
						playAssetFile("cur_sound_type_no_data.mp3",true);
					}
					else
					{
						// Same backward wrap as for types, applied to items.
						itemIndex=((itemIndex<0||itemIndex==0)?soundItems.size():itemIndex)-1;
						if(itemIndex<0) return;

						// This local list shadows the static queue: item title, sleep clips,
						// optional body, end asset. playList copies it into the static queue.
						List<String> playQueue=new ArrayList<>();
						playQueue.add(bookDir+"/type"+soundTypes.get(typeIndex).id+"/item"+soundItems.get(itemIndex).id+".amr");
						addSleepSounds(playQueue);
						String filepath=bookDir+"/type"+soundTypes.get(typeIndex).id+"/itembody"+soundItems.get(itemIndex).id+".amr";
						if(AppHelper.fileExists(filepath))
						{
							playQueue.add(filepath);
						}
						playQueue.add("!@#play_end.mp3");
						playList(playQueue,true);
					}
				}
				else
				{
					playAssetFile("no_set_default_soundbook.mp3",true);
				}
				break;
			case 3://向左滑
				if(defaultBookId>0)
				{
					if (soundTypes.size()==0)
					{
						playAssetFile("no_type_default_soundbook.mp3",true);
					}
					else if(typeIndex<0)
					{
						playAssetFile("select_type.mp3",true);
					}
					else if(soundItems.size()==0)
					{
						playAssetFile("cur_sound_type_no_data.mp3",true);
					}
					else
					{
						// Same forward wrap as for types, applied to items.
						itemIndex+= itemIndex >= soundItems.size()-1 ? -itemIndex : (soundItems.size() > 0 ? 1:0);
						if(itemIndex<0) return;

						List<String> playQueue=new ArrayList<>();
						playQueue.add(bookDir+"/type"+soundTypes.get(typeIndex).id+"/item"+soundItems.get(itemIndex).id+".amr");
						addSleepSounds(playQueue);
						String filepath=bookDir+"/type"+soundTypes.get(typeIndex).id+"/itembody"+soundItems.get(itemIndex).id+".amr";
						if(AppHelper.fileExists(filepath))
						{
							playQueue.add(filepath);
						}
						playQueue.add("!@#play_end.mp3");
						playList(playQueue,true);
					}
				}
				else
				{
					playAssetFile("no_set_default_soundbook.mp3",true);
				}
				break;
		}
	}

	public ImageView micView=null;
	public RecordLevelThread recordThread=null;
	public PlaybackProgressThread playProgressThread=null;

	/**
	 * Runs on the thread it was created on, so icon changes reach the ImageView there; what 0 to 3
	 * picks one of the mic icons.
	 */
	public Handler micHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (micView==null) return;
			int[] icons={R.drawable.mic_2,R.drawable.mic_3,R.drawable.mic_4,R.drawable.mic_5};
			micView.setImageResource(icons[msg.what]);
		}
	};

	/**
	 * Every 200 ms it reads the peak amplitude since the last read and maps 10·log10 of it to a
	 * level. Example: 1000 gives 30, so what=1.
	 */
	public class RecordLevelThread extends Thread
	{
		public volatile boolean running=true;

		@Override
		public void run()
		{
			while(running)
			{
				try
				{
					sleep(200);
				}
				catch(InterruptedException expt)
				{}
				// running is checked after the sleep, so stopping during a sleep posts no further
				// update.
				if (recorder==null||!running) break;
				int volume=recorder.getMaxAmplitude();

				// A zero reading is skipped, since its logarithm is not finite.
				if (volume!=0)
				{
					int level=(int)(10.0*(Math.log(volume)/Math.log(10)));
					if (level<26)
					{
						micHandler.sendEmptyMessage(0);
					}
					else if (level<32)
					{
						micHandler.sendEmptyMessage(1);
					}
					else if (level<38)
					{
						micHandler.sendEmptyMessage(2);
					}
					else
					{
						micHandler.sendEmptyMessage(3);
					}
				}
			}
		}
	}

	/**
	 * Counts 200 ms ticks only while online is false; 100 ticks is 20 s. timeoutHandler's
	 * stopPlayer then clears running and ends the loop.
	 */
	public class PlaybackProgressThread extends Thread
	{
		public volatile boolean running=true;

		@Override
		public void run()
		{
			while(running)
			{
				try
				{
					sleep(200);
				}
				catch(InterruptedException expt)
				{}
				if (player==null||!running) break;

				if (!online)
				{
					progressTicks+=1;
					if (progressTicks>=100)//20秒
					{
						Message msg=new Message();
						msg.what=1;
						timeoutHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Reset to zero by playFile and playList before each new tick thread starts.
	 */
	public int progressTicks=0;


	public Handler timeoutHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// During exit, the timeout is forwarded as what=2; exitHandler ends the process for
			// any message.
			if(exitTarget!=null)
			{
				Message msgx=new Message();
				msgx.what=2;
				exitTarget.sendMessage(msgx);
			}
			else
			{
				stopPlayer();
				Toast toast=Toast.makeText(getApplicationContext(),"免费用户最长播放20秒！",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};


	/**
	 * The result of AppHelper.checkVip at the last playFile or playList call.
	 */
	public boolean online=false;
	public Handler exitHandler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			System.exit(0);
		}
	};

	/**
	 * Reads "num", then name<i> and id<i>, matching the layout saveSoundItems writes. A missing id
	 * reads as 0, and a count of 0 gives an empty list.
	 */
	public List<BookItem> loadSoundItems(String tableName)
	{
		List<BookItem> itemArray=new ArrayList<>();
		int itemCount= PrefsUtil.getInt(getApplicationContext(),tableName,"num");

		for(int i=0;i<itemCount;i++)
		{
			String soundName= PrefsUtil.getString(getApplicationContext(),tableName,"name"+i);
			String key= SqlUtils.concatWithInt("id",i);
			SharedPreferences data=getSharedPreferences(tableName,MODE_PRIVATE);
			int id=data.getInt(key,0);

			itemArray.add(new BookItem(soundName,id,true,0,0,0,0));
		}

		return itemArray;
	}

	public void saveSoundItems(String tableName,List<BookItem> itemArray)
	{
		SharedPreferences preferences=BaseApplication.this.getSharedPreferences(tableName,MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();
		// Clears the whole prefs file first, so entries from a longer earlier list do not survive.
		editor.clear();
		editor.commit();

		int n=itemArray.size();
		PrefsUtil.putInt(BaseApplication.this, tableName, "num", n);

		for(int i=0;i<n;i++)
		{
			BookItem sound=itemArray.get(i);
			PrefsUtil.putString(BaseApplication.this, tableName, SqlUtils.concatWithInt("name",i), sound.title);
			PrefsUtil.putInt(BaseApplication.this, tableName, "id"+i, sound.id);
		}
	}

	/**
	 * Clears the selection and stops the player before reloading. bookDir and the types change
	 * only when a positive book id is stored, and rootDir must be set beforehand.
	 */
	public void loadDefaultBook()
	{
		defaultBookId= PrefsUtil.getInt(getApplicationContext(),"SoundBookConfig","DefaultSoundBookID");
		soundTypes.clear();
		soundItems.clear();
		typeIndex=-1;
		itemIndex=-1;
		player.stop();
		player.reset();

		if(defaultBookId>0)
		{
			bookDir=rootDir+"/book"+defaultBookId;

			String soundTableName=SqlUtils.startBuilder("SoundBookTypeIndexData").append(defaultBookId).toString();
			List<BookItem> soundArray=loadSoundItems(soundTableName);
			soundTypes.addAll(soundArray);
		}
	}
}
