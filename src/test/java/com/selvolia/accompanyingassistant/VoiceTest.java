/*
 * Robolectric tests for the voice folders: creating, renaming and deleting recording files and
 * recordings, recording and appending takes, play queues mixed with asset prompts, on-screen and
 * external-remote gestures, the 20-second limit for free users, screen-off handling and the
 * microphone level icon. Setup makes asset clips comparable as "asset:<name>" strings, and the
 * microphone is faked by writing bytes into the recorder's output file and by setting the shadow's
 * amplitude. The app keeps its player, recorder, play queue and exit target in BaseApplication
 * statics, which tests read directly and reset where they change them.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.book.db.BookItem;
import app.book.db.BookListFragment;
import app.book.db.InputPopupWindow;
import app.prefs.PrefsUtil;

/**
 * Registering Microphone here makes every MediaRecorder in these tests report the amplitude field
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Microphone.class)
public class VoiceTest extends Harness {
    /** The microphone's loudness, as the device reports it to MediaRecorder. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so a test can set it without holding the recorder; volatile so a value set on the
         * test thread is seen if the recorder is polled from another thread.
         */
        public static volatile int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            // theMicrophoneIconFollowsTheLoudness sets this to 1000 and then 20000 to move the
            // icon between levels.
            return amplitude;
        }
    }

    /**
     * Set in speaker before each test; main is set by openMain and is null until it is called.
     */
    BaseApplication app;
    MainActivity main;

    /** Clips last a second; asset prompts are told apart by where they lie in the app's package. */
    @Before
    public void speaker() throws Exception {
        app = (BaseApplication) context();
        final Map<Long, String> assets = new HashMap<>();
        // An asset opened through openFd reaches the player as a descriptor plus a start offset,
        // so the offset is the only clue to which asset was played. The map needs each mp3 to have
        // its own offset.
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".mp3")) assets.put(app.getAssets().openFd(name).getStartOffset(), name);
        }
        // The transform turns such a source into strings like "asset:sleep_play2.mp3", which
        // assertPlaying compares against; an offset missing from the map gives "asset:null".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + assets.get(offset));
        // The second argument is a preparation delay of 0, so prepare finishes at once and
        // playback starts without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With RECORD_AUDIO granted up front, record buttons go straight to recording instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void assertPlaying(String source) {
        waitFor(() -> true);
        // Passing the expected value through DataSource.toDataSource builds it the same way the
        // player's source was built, so a plain path and an "asset:" string both match.
        assertEquals(DataSource.toDataSource(source), shadowOf(BaseApplication.player).getDataSource());
    }

    static void assertQueue(String... sources) {
        // The queue holds what plays after the current clip, in order. An entry starting with
        // "!@#" names an asset: "!@#sleep_play2.mp3" queued in one test later plays as
        // "asset:sleep_play2.mp3".
        assertEquals(Arrays.asList(sources), BaseApplication.playQueue);
    }

    /** The microphone fills the file the recorder writes to. */
    static void speak(String bytes) throws Exception {
        // The path is the one the app gave the recorder, so this must run between the taps that
        // start and stop a take. The file is overwritten, not appended to.
        FileOutputStream out = new FileOutputStream(shadowOf(BaseApplication.recorder).getOutputPath());
        out.write(bytes.getBytes("UTF-8"));
        out.close();
    }

    void openMain() {
        // Stored before MainActivity is built so that its setup reads the value.
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    int soundFolder(String name) {
        // Recordings of folder id live under SoundBook/book<id> in the files directory, as book()
        // spells out, so that directory is created along with the folder entry.
        int id = Folders.folder(name, true);
        new File(app.getFilesDir(), "SoundBook/book" + id).mkdirs();
        return id;
    }

    String book(int id) {
        // For id 3 this gives "<files>/SoundBook/book3".
        return app.getFilesDir() + "/SoundBook/book" + id;
    }

    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
    }

    /** A default voice folder with file 11 (recordings 21 with a body, and 22) and the empty file 12. */
    int defaultFolder() throws Exception {
        int id = soundFolder("默认");
        // Types 11 and 12 are listed in the folder, but only type 11 gets an item index below, so
        // type 12 has no recordings and the remote announces it as empty.
        List<BookItem> types = new ArrayList<>(Arrays.asList(new BookItem("甲", 11, true, 0, 0, 0, 0), new BookItem("乙", 12, true, 0, 0, 0, 0)));
        app.saveSoundItems("SoundBookTypeIndexData" + id, types);
        app.saveSoundItems("SoundBookItemIndexData11", new ArrayList<>(Arrays.asList(new BookItem("一", 21, true, 0, 0, 0, 0), new BookItem("二", 22, true, 0, 0, 0, 0))));
        // typesound<type>.amr holds a type's spoken name, type<type>/item<item>.amr an item's name
        // and itembody<item>.amr its body. Each file contains its own name, so a read can be told
        // apart. Item 22 has no body, so its play queue lacks a body entry.
        for (String file : new String[] {"typesound11", "typesound12", "type11/item21", "type11/itembody21", "type11/item22"}) {
            write(book(id) + "/" + file + ".amr", file);
        }
        // Making it the default is what the remote and the gesture tests read.
        PrefsUtil.putInt(context(), "SoundBookConfig", "DefaultSoundBookID", id);
        return id;
    }

    SoundBookActivity openVoiceFolder() {
        // The first fragment holds the folder list; populateItems lays out its rows so that
        // performItemClick(0) reaches the first folder.
        BookListFragment list = (BookListFragment) main.fragments.get(0);
        ListView listView = list.rootView.findViewById(R.id.book_listview);
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        // The row click only records an intent; the activity is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SoundBookActivity.class, intent).setup().get();
    }

    @Test
    public void voiceFolderCreatesRenamesAndDeletesRecordingFiles() throws Exception {
        int id = soundFolder("英语");
        openMain();
        SoundBookActivity folder = openVoiceFolder();
        assertEquals(View.VISIBLE, folder.findViewById(R.id.myScrollView).getVisibility());
        folder.findViewById(R.id.create_type).performClick();
        InputPopupWindow popup = folder.popupWindow;
        // Pressing OK with an empty name only shows the name prompt, and with a name but no spoken
        // name it shows the recording prompt, so both checks come before anything is saved.
        popup.okButton.performClick();
        assertEquals("请输入录音文件名称", popup.tipText.getText().toString());
        popup.nameEdit.setText("单词");
        popup.okButton.performClick();
        assertEquals("请录制录音文件名称语音", popup.tipText.getText().toString());
        popup.contentView.findViewById(R.id.type_name_sound_record).performClick();
        // The two taps start and stop a take; what is written between them becomes the new file's
        // spoken name.
        speak("name of 单词");
        popup.contentView.findViewById(R.id.type_name_sound_record).performClick();
        popup.okButton.performClick();
        assertTrue(dialogMessage().startsWith("　　录音文件创建成功"));
        // The id read back from typeList is the one used in the file names checked below.
        int typeId = folder.typeList.get(0).id;
        assertEquals("name of 单词", new String(Files.readAllBytes(new File(book(id) + "/typesound" + typeId + ".amr").toPath()), "UTF-8"));
        assertTrue(new File(book(id) + "/type" + typeId).isDirectory());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.type_list).getVisibility());

        // The first context action opens the rename popup with the current title filled in; the
        // second, further down, asks before deleting.
        folder.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 1, 0));
        assertEquals("单词", folder.popupWindow.nameEdit.getText().toString());
        folder.popupWindow.nameEdit.setText("短语");
        folder.popupWindow.okButton.performClick();
        assertEquals("短语", app.loadSoundItems("SoundBookTypeIndexData" + id).get(0).title);

        folder.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 2, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting removes the spoken name and the type's directory, and the screen falls back to
        // its empty message.
        assertTrue(folder.typeList.isEmpty());
        assertFalse(new File(book(id) + "/typesound" + typeId + ".amr").exists());
        assertFalse(new File(book(id) + "/type" + typeId).exists());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.myScrollView).getVisibility());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.message).getVisibility());
    }

    SoundBookView openRecordings(int id) {
        // This replaces the folder's type index with a single type 11 and creates its directory;
        // it must come before openVoiceFolder, which reads the index.
        app.saveSoundItems("SoundBookTypeIndexData" + id, new ArrayList<>(Arrays.asList(new BookItem("单词", 11, true, 0, 0, 0, 0))));
        new File(book(id) + "/type11").mkdirs();
        SoundBookActivity folder = openVoiceFolder();
        ListView types = folder.findViewById(R.id.type_list);
        shadowOf(types).populateItems();
        shadowOf(types).performItemClick(0);
        // The type row click records the intent that SoundBookView is built from.
        return Robolectric.buildActivity(SoundBookView.class, shadowOf(folder).getNextStartedActivity()).setup().get();
    }

    static void tapRecording(SoundBookView view, int position) {
        ListView rows = view.findViewById(R.id.item_list);
        // Rows are laid out again on each call, since the list may have changed since the last
        // tap.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(position);
    }

    @Test
    public void recordingsAreCreatedPlayedAppendedRenamedAndDeleted() throws Exception {
        int id = soundFolder("英语");
        openMain();
        SoundBookView view = openRecordings(id);
        // With no recording selected, play and record only show a toast.
        view.findViewById(R.id.play).performClick();
        assertEquals("请先点击要播放的资料！", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.record).performClick();
        assertEquals("请先点击要追加录音的资料！", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.create_item).performClick();
        view.popupWindow.nameEdit.setText("apple");
        view.popupWindow.contentView.findViewById(R.id.item_name_sound_record).performClick();
        speak("apple?");
        view.popupWindow.contentView.findViewById(R.id.item_name_sound_record).performClick();
        view.popupWindow.okButton.performClick();
        // After the negative button of the dialog that follows creation, the new item stays
        // selected, which selectedItem relies on below.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        String item = book(id) + "/type11/item" + view.selectedItem.id + ".amr";
        String body = book(id) + "/type11/itembody" + view.selectedItem.id + ".amr";
        assertEquals("apple?", new String(Files.readAllBytes(new File(item).toPath()), "UTF-8"));

        view.findViewById(R.id.record).performClick();
        speak("#!AMR-WB\nfirst");
        view.findViewById(R.id.record).performClick();
        // The positive button on the dialog after the first take saves it as the body.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        view.findViewById(R.id.record).performClick();
        speak("#!AMR-WB\nsecond");
        view.findViewById(R.id.record).performClick();
        // A second take is appended: "#!AMR-WB\nfirst" plus "#!AMR-WB\nsecond" gives
        // "#!AMR-WB\nfirstsecond", so the 9-character header line of the new take is dropped
        // before its bytes are added.
        assertEquals("#!AMR-WB\nfirstsecond", new String(Files.readAllBytes(new File(body).toPath()), "UTF-8"));

        view.findViewById(R.id.play).performClick();
        // Play starts with the item's name and queues a pause prompt, the body and the end prompt;
        // each completion below moves one step along that queue.
        assertPlaying(item);
        assertQueue("!@#sleep_play2.mp3", body, "!@#play_end.mp3");
        shadowOf(BaseApplication.player).invokeCompletionListener();
        assertPlaying("asset:sleep_play2.mp3");
        shadowOf(BaseApplication.player).invokeCompletionListener();
        assertPlaying(body);
        shadowOf(BaseApplication.player).invokeCompletionListener();
        assertPlaying("asset:play_end.mp3");
        // Once the end prompt has started, the button is back to its idle label.
        assertEquals("播放", ((TextView) view.findViewById(R.id.play)).getText().toString());

        view.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 1, 0));
        view.popupWindow.nameEdit.setText("pear");
        view.popupWindow.okButton.performClick();
        assertEquals("pear", app.loadSoundItems("SoundBookItemIndexData11").get(0).title);
        view.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(0, 2, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting a recording removes both its name and its body file and empties the item index.
        assertFalse(new File(item).exists());
        assertFalse(new File(body).exists());
        assertTrue(app.loadSoundItems("SoundBookItemIndexData11").isEmpty());
        assertEquals(View.VISIBLE, view.findViewById(R.id.myScrollView).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void aTakeGoesToTheRecordingItStartedOnAndATakeNotWrittenIsReported() throws Exception {
        int id = soundFolder("英语");
        // Two recordings, 21 and 22, are saved under type 11 before the screens are opened.
        app.saveSoundItems("SoundBookItemIndexData11", new ArrayList<>(Arrays.asList(new BookItem("一", 21, true, 0, 0, 0, 0), new BookItem("二", 22, true, 0, 0, 0, 0))));
        openMain();
        SoundBookView view = openRecordings(id);
        tapRecording(view, 0);
        view.findViewById(R.id.record).performClick();
        speak("#!AMR-WB\none");
        // The take was started on row 0, and row 1 is selected before it is stopped.
        tapRecording(view, 1);
        view.findViewById(R.id.record).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The take lands in recording 21, where it started, and nothing is written for 22.
        assertEquals("#!AMR-WB\none", new String(Files.readAllBytes(new File(book(id) + "/type11/itembody21.amr").toPath()), "UTF-8"));
        File second = new File(book(id) + "/type11/itembody22.amr");
        assertFalse(second.exists());

        view.findViewById(R.id.record).performClick();
        // Removing the output file before the stop tap makes the app find no take to save.
        new File(shadowOf(BaseApplication.recorder).getOutputPath()).delete(); // the microphone wrote nothing
        view.findViewById(R.id.record).performClick();
        assertEquals("此次录音保存失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(second.exists());
    }

    @Test
    public void theMainPopupSetsTheDefaultVoiceFolder() throws Exception {
        int id = soundFolder("默认");
        app.saveSoundItems("SoundBookTypeIndexData" + id, new ArrayList<>(Arrays.asList(new BookItem("甲", 11, true, 0, 0, 0, 0))));
        openMain();
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.set_soundbook);
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        // The main page starts the chooser with request code 4000, and that result comes back
        // through the same request.
        assertEquals(4000, select.requestCode);
        SelectBookNameActivity chooser = Robolectric.buildActivity(SelectBookNameActivity.class, select.intent).setup().get();
        // The chooser opens with new_area hidden, and picking the first folder sets the chooser's
        // result.
        assertEquals(View.GONE, chooser.findViewById(R.id.new_area).getVisibility());
        ListView books = chooser.findViewById(R.id.book_list);
        shadowOf(books).populateItems();
        shadowOf(books).performItemClick(0);
        // The chooser's result code and intent are handed back to the main page by hand.
        shadowOf(main).receiveResult(select.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(id, PrefsUtil.getInt(context(), "SoundBookConfig", "DefaultSoundBookID"));
        assertEquals(id, BaseApplication.defaultBookId);
        assertEquals(1, BaseApplication.soundTypes.size());
        BookListFragment list = (BookListFragment) main.fragments.get(0);
        // The row is built straight from the adapter so its label can be read; the default
        // folder's name carries a prefix.
        View row = list.adapter.getView(0, null, list.rootView.findViewById(R.id.book_listview));
        assertEquals("(默认录音资料夹)默认", ((TextView) row.findViewById(R.id.chat_name)).getText().toString());
    }

    void press(VisualMediaButtonActivity remote, int id) {
        remote.findViewById(id).performClick();
    }

    @Test
    public void gestureButtonsStepThroughTheDefaultFolder() throws Exception {
        openMain();
        VisualMediaButtonActivity remote = Robolectric.buildActivity(VisualMediaButtonActivity.class).setup().get();
        press(remote, R.id.btn_top);
        // With no default folder the top button only plays a prompt, and with an empty default
        // folder it plays another.
        assertPlaying("asset:no_set_default_soundbook.mp3");
        PrefsUtil.putInt(context(), "SoundBookConfig", "DefaultSoundBookID", soundFolder("空"));
        // The default folder is reloaded after its preference changes; the remote built earlier
        // does not do this itself.
        app.loadDefaultBook();
        press(remote, R.id.btn_top);
        assertPlaying("asset:no_type_default_soundbook.mp3");

        int id = defaultFolder();
        // With this value, the item queue below holds sleep_play1, sleep_play2 and sleep_play5
        // ahead of the body.
        PrefsUtil.putLong(context(), "specalSet", "playSleepTime", 8);
        // The main page is opened again so the new folder and settings are read.
        openMain();
        remote = Robolectric.buildActivity(VisualMediaButtonActivity.class).setup().get();
        press(remote, R.id.btn_left);
        assertPlaying("asset:select_type.mp3");
        // Top and bottom step through the two types and wrap: from type 12, top goes back to 11,
        // and bottom steps back again.
        press(remote, R.id.btn_top);
        assertPlaying(book(id) + "/typesound12.amr");
        press(remote, R.id.btn_left);
        assertPlaying("asset:cur_sound_type_no_data.mp3");
        press(remote, R.id.btn_top);
        assertPlaying(book(id) + "/typesound11.amr");
        press(remote, R.id.btn_top);
        assertPlaying(book(id) + "/typesound12.amr");
        press(remote, R.id.btn_bottom);
        assertPlaying(book(id) + "/typesound11.amr");

        press(remote, R.id.btn_right);
        // Right plays the next recording of the current type and wraps from 22 to 21; left steps
        // back the same way.
        assertPlaying(book(id) + "/type11/item21.amr");
        assertQueue("!@#sleep_play1.mp3", "!@#sleep_play2.mp3", "!@#sleep_play5.mp3", book(id) + "/type11/itembody21.amr", "!@#play_end.mp3");
        press(remote, R.id.btn_right);
        assertPlaying(book(id) + "/type11/item22.amr");
        assertQueue("!@#sleep_play1.mp3", "!@#sleep_play2.mp3", "!@#sleep_play5.mp3", "!@#play_end.mp3");
        press(remote, R.id.btn_right);
        assertPlaying(book(id) + "/type11/item21.amr");
        press(remote, R.id.btn_left);
        assertPlaying(book(id) + "/type11/item22.amr");

        assertTrue(BaseApplication.player.isPlaying());
        // Center pauses and resumes; a third press plays the exit prompt and sets exitTarget.
        press(remote, R.id.btn_center);
        assertFalse(BaseApplication.player.isPlaying());
        press(remote, R.id.btn_center);
        assertTrue(BaseApplication.player.isPlaying());
        press(remote, R.id.btn_center);
        assertPlaying("asset:exit_app.mp3");
        assertTrue(BaseApplication.exitTarget == app.exitHandler);
        // exitTarget is static and outlives this test, so it is cleared here.
        BaseApplication.exitTarget = null;
    }

    static MotionEvent external(int action, float x, float y) {
        // A single pointer at (x, y) whose device id 7 matches the input device attached below.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, properties, coords, 0, 0, 1, 1, 7, 0, 0, 0);
        // Marking the device as external makes the app read the touch as a remote gesture, not an
        // ordinary screen touch.
        shadowOf(event).setDevice(InputDeviceBuilder.newBuilder().setId(7).setExternal(true).build());
        return event;
    }

    @Test
    public void anExternalRemoteSwipesAndTapsOnAnyScreen() throws Exception {
        int id = defaultFolder();
        openMain();
        // A 200-pixel swipe down from (100,100) to (100,300) does what the top button does and
        // plays type 12's name.
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 100, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 300));
        assertPlaying(book(id) + "/typesound12.amr");
        // A 200-pixel swipe left acts like the left button; type 12 has no recordings.
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 300, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 100));
        assertPlaying("asset:cur_sound_type_no_data.mp3");
        // A tap at a single point pauses and sets pausedByUser.
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 100, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 100));
        assertTrue(BaseApplication.pausedByUser);

        // A tap after another recording has played to its end does not start the ended clip again.
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 100, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 300));
        assertPlaying(book(id) + "/typesound11.amr");
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 300, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 100));
        assertPlaying(book(id) + "/type11/item21.amr");
        // Each completion starts the next clip in the queue until only the end prompt is left
        // playing.
        while (!BaseApplication.playQueue.isEmpty()) {
            shadowOf(BaseApplication.player).invokeCompletionListener();
            waitFor(() -> true);
        }
        assertPlaying("asset:play_end.mp3");
        // After the end prompt finishes, the tap below leaves the player stopped.
        shadowOf(BaseApplication.player).invokeCompletionListener();
        main.dispatchTouchEvent(external(MotionEvent.ACTION_DOWN, 100, 100));
        main.dispatchTouchEvent(external(MotionEvent.ACTION_UP, 100, 100));
        waitFor(() -> true);
        assertFalse(BaseApplication.player.isPlaying());
    }

    /** Waits out the free 20 seconds of playback. */
    static void waitFreePlayback(BooleanSupplierHolder done) throws Exception {
        // 120 rounds of 250 ms give a 30-second cap, longer than the 20-second limit.
        for (int i = 0; i < 120 && !done.get(); i++) {
            Thread.sleep(250);
            waitFor(() -> true);
        }
        assertTrue(done.get());
    }

    /**
     * A small interface of its own so that conditions can be passed as lambdas.
     */
    interface BooleanSupplierHolder {
        boolean get();
    }

    @Test
    public void freeUsersPlayTwentySecondsAndPayingOnesGoOn() throws Exception {
        defaultFolder();
        openMain();
        // These two gesture codes start a recording playing, as the wait below shows.
        app.dispatchGesture(1);
        app.dispatchGesture(3);
        waitFor(() -> BaseApplication.player.isPlaying());
        waitFreePlayback(() -> "免费用户最长播放20秒！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BaseApplication.player.isPlaying());

        // An end date far in the future makes the user a paying one, so the next gesture keeps
        // playing past the limit.
        PrefsUtil.putString(context(), "acpast_cfg", "VIPEndDate", "2999/1/1");
        app.dispatchGesture(3);
        Thread.sleep(1000);
        waitFor(() -> true);
        assertTrue(app.online);
        assertEquals(0, app.progressTicks);
        assertTrue(BaseApplication.player.isPlaying());
    }

    @Test
    public void thePayDialogOfRecordingsSendsAStrangerToLogin() throws Exception {
        int id = soundFolder("英语");
        app.saveSoundItems("SoundBookItemIndexData11", new ArrayList<>(Arrays.asList(new BookItem("一", 21, true, 0, 0, 0, 0))));
        write(book(id) + "/type11/item21.amr", "item21");
        openMain();
        SoundBookView view = openRecordings(id);
        tapRecording(view, 0);
        view.findViewById(R.id.play).performClick();
        // This screen reports the limit in a dialog instead of a toast.
        waitFreePlayback(() -> dialog() != null && dialogMessage().equals("免费用户最长播放20秒！"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // No user name is stored, so the dialog's positive button asks for login and opens the
        // login screen.
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(PhonePwdLoginActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePayDialogOfTheRemoteSendsAUserToPay() throws Exception {
        defaultFolder();
        // With a user name stored, the same dialog opens Pay instead of login.
        PrefsUtil.putString(context(), "acpast_cfg", "UserName", "tester1");
        openMain();
        VisualMediaButtonActivity remote = Robolectric.buildActivity(VisualMediaButtonActivity.class).setup().get();
        // These presses select a type and start one of its recordings, so the limit applies.
        press(remote, R.id.btn_bottom);
        press(remote, R.id.btn_right);
        waitFreePlayback(() -> dialog() != null && dialogMessage().equals("免费用户最长播放20秒！"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Pay.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNamePopupStopsItsPlaybackAfterTwentySeconds() throws Exception {
        soundFolder("英语");
        openMain();
        SoundBookActivity folder = openVoiceFolder();
        folder.findViewById(R.id.create_type).performClick();
        InputPopupWindow popup = folder.popupWindow;
        popup.contentView.findViewById(R.id.type_name_sound_record).performClick();
        speak("name");
        popup.contentView.findViewById(R.id.type_name_sound_record).performClick();
        popup.contentView.findViewById(R.id.type_name_sound_play).performClick();
        // The popup plays the take back from its static soundPath.
        assertPlaying(InputPopupWindow.soundPath);
        waitFreePlayback(() -> dialog() != null && dialogMessage().equals("免费用户最长播放20秒！"));
        assertFalse(BaseApplication.player.isPlaying());
        // When the limit stops playback, the play button is back to its idle label.
        assertEquals("录音文件名称声音播放", ((TextView) popup.contentView.findViewById(R.id.type_name_sound_play)).getText().toString());
    }

    @Test
    public void screenOffPlaysItsPromptOpensTheLockScreenAndTheNextTouchWakes() throws Exception {
        openMain();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertPlaying("asset:screen_off.mp3");
        assertTrue(BaseApplication.appInBackground);
        // After the screen-off prompt only the no_sound clip is queued, and it loops once it
        // starts.
        assertQueue("!@#no_sound.mp3");
        assertEquals(LockScreenActivty.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(BaseApplication.player).invokeCompletionListener();
        assertPlaying("asset:no_sound.mp3");
        assertTrue(BaseApplication.player.isLooping());

        // An ordinary touch on the main page brings the app back to the foreground and plays the
        // screen-on prompt.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 30, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 30, 0));
        assertFalse(BaseApplication.appInBackground);
        assertPlaying("asset:screen_on.mp3");
        assertEquals(null, shadowOf(app).getLatestPopupWindow());

        // A lock screen already open before the next screen-off is finished by it.
        LockScreenActivty earlier = Robolectric.buildActivity(LockScreenActivty.class).setup().get();
        app.playFile(app.getFilesDir() + "/x.amr", true);
        waitFor(() -> BaseApplication.player.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> true);
        // With a file already playing, the screen-off prompt is queued ahead of no_sound instead
        // of interrupting.
        assertQueue("!@#screen_off.mp3", "!@#no_sound.mp3");
        assertTrue(earlier.isFinishing());
    }

    @Test
    public void theMicrophoneIconFollowsTheLoudness() throws Exception {
        openMain();
        // A standalone icon that is not part of any layout is enough for the level updates.
        ImageView icon = new ImageView(main);
        Microphone.amplitude = 1000;
        app.startRecording(app.getFilesDir() + "/level.amr", icon);
        // waitFreePlayback serves here as a 30-second poll: an amplitude of 1000 shows mic_3, and
        // 20000 shows mic_5.
        waitFreePlayback(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.mic_3);
        Microphone.amplitude = 20000;
        waitFreePlayback(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.mic_5);
        // The recorder started here is stopped so it does not keep running into later tests.
        app.stopRecorder();
    }
}
