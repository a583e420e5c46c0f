/*
 * Lets the user pick an existing named collection (a "book") or create a new one, then reports the
 * choice back to the caller or imports a file into it. onCreate loads the names through BookDao,
 * keeps only sound books or only non-sound books according to an intent extra, and sets up the
 * screen for create-only, select-only or combined use. Picking a row or confirming a new name
 * builds a result intent with SaveType, BookName and BookID. When the intent carries a FileName,
 * importFileToBook instead copies that file under the app's files directory and records a body
 * row. The books list is shared by the adapter, both click handlers and the duplicate-name check.
 */
package com.selvolia.accompanyingassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.db.BookDao;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SelectBookNameActivity extends BaseActivity {

	/**
	 * Loaded and filtered in place in onCreate; the adapter and both handlers index into it by
	 * list position.
	 */
	public List<BookDao.BookName> books;
	/**
	 * While this is null, getView inflates a fresh row on every call.
	 */
	public View recycledItemView = null;
	/**
	 * Set from the IsMustSoundBook extra; it decides which books stay in the list and forces new
	 * books to be sound books.
	 */
	public boolean mustSoundBook = false;//是否必须是录音类型的资料

	/***
	 * 将文件保存到指定的资料夹中
	 *
	 * @param bookName        资料夹名称
	 * @param bookId          资料夹ID
	 * @param importFileName  要导入的文件的路径
	 */
	public final void importFileToBook(String bookName ,int bookId, String importFileName){

		// A name with no dot gives -1, and one whose only dot is its first character gives 0; both
		// leave without importing.
		int spos = importFileName.lastIndexOf(".");
		if( spos <=0 )
			return;

		// Lowercased so that, for example, "PHOTO.JPG" matches "jpg".
		String ext = importFileName.substring(spos+1).toLowerCase();
		if( ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png") || ext.equals("bmp") ){
			//保存图片

			byte[] fileData;
			// The whole image is read into memory in a single read call; any failure returns
			// before anything is written.
			try (RandomAccessFile file = new RandomAccessFile(importFileName, "r")) {
				int len = (int) file.length();
				fileData = new byte[len];
				file.read(fileData, 0, len);
			} catch (Exception e){
				return;
			}

			//1－保存到指定路径
			String savePath = getFilesDir().getAbsolutePath()+"/"+bookName;
			File dir = new File(savePath);
			if( !dir.exists() )
				dir.mkdirs();
			String nowTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Every image is saved with a .jpg name built from the current time to the second,
			// whatever its source extension.
			String fileName = dir.getAbsolutePath()+File.separator+"IMG_"+nowTime+".jpg";
			File file = new File(fileName);
			FileOutputStream fstream = null;
			try {
				fstream = new FileOutputStream(file);
				fstream.write(fileData);
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				// The body record is written only if the stream opened; if close throws, the
				// result is set to 1 and no record is saved.
				if( fstream!=null ) {
					try {
						fstream.close();

						//自动旋转图片到正常位置
						CameraActivity2.correctOrientation(fileName);

						//2-保存资料内容记录（类型2：图片）
						BookDao.BookBody body = new BookDao().new BookBody();
						body.fileName = fileName;
						body.fileType = 2;
						body.beginPos = -1;
						body.endPos = -1;
						body.bookId = bookId;
						new BookDao().saveBody(getApplicationContext(), body);
					} catch (IOException e) {
						setResult(1);
					}
				}
			}

		} else if( ext.equals("doc") ){
			//doc文件不处理

		} else if( ext.equals("docx") ){
			//docx文件不处理

		} else if( ext.equals("pdf") ){
			//pdf文件不处理

		} else if( ext.equals("txt") ){
			//保存txt文件

			//把文件读为一个字符串
			File file = new File(importFileName);
			// Stays empty when the read fails or the file is shorter than three bytes, and the
			// empty text is still appended and recorded below.
			String strFileContent = "";
			try {
				FileInputStream fstream = new FileInputStream(file);
				BufferedInputStream bstream = new BufferedInputStream(fstream);
				// The mark lets the stream rewind after peeking at three bytes, so the reader
				// below sees the file from its first byte.
				bstream.mark(4);
				byte[] bytes = new byte[3];
				int n = bstream.read(bytes);
				if( n<3 ){
					//读文件内容失败，跳过
					bstream.close();

				} else {
					//根据文件头部的字节判断文本编码格式
					bstream.reset();
					BufferedReader reader;
					// Java bytes are signed, so these negative values test the marker bytes named
					// in each branch.
					if( (bytes[0]==-17 && bytes[1]==-69 && bytes[2]==-65) ){
						//utf－8带bom
						reader = new BufferedReader(new InputStreamReader(bstream, "utf-8"));
					} else if( (bytes[0]==-1 && bytes[1]==-2) ){
						//unicode
						reader = new BufferedReader(new InputStreamReader(bstream, "unicode"));
					} else if( (bytes[0]==-2 && bytes[1]==-1) ){
						//utf-16be
						reader = new BufferedReader(new InputStreamReader(bstream, "utf-16be"));
					} else if( (bytes[0]==-1 && bytes[1]==-1) ){
						//utf-16le
						reader = new BufferedReader(new InputStreamReader(bstream, "utf-16le"));
					} else {
						// Without one of the marks above, a file that decodes cleanly as UTF-8 is
						// read as UTF-8, and any other as GBK.
						String charset = "GBK";
						try {
							// The whole file is read a second time only to test decoding; the
							// decoded text is discarded and a CharacterCodingException leaves GBK
							// in place.
							StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
							charset = "utf-8";
						} catch (CharacterCodingException e) {
						}
						reader = new BufferedReader(new InputStreamReader(bstream, charset));
					}

					String strLine = "";
					// readLine strips each line ending and "\n" is added back, so CRLF lines
					// become LF and the text always ends with a newline.
					while( (strLine = reader.readLine())!=null ){
						strFileContent += strLine + "\n";
					}
					reader.close();
				}

			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			//把字符串保存到 default.txt文件中
			String saveFileName = getFilesDir().getAbsolutePath()+"/"+bookName;
			File saveFileFile = new File(saveFileName);
			if( !saveFileFile.exists() )
				saveFileFile.mkdirs();
			saveFileName = saveFileFile.getAbsolutePath() + File.separator + "default.txt";
			File saveFile = new File(saveFileName);
			// Byte offset where this import starts; a 100-byte default.txt gives beginPos 100.
			int beginPos = 0;
			if( saveFile.isFile() ) //如果文件已经存在，每次添加的内容追加到文件末尾
				beginPos = (int) saveFile.length();
			FileOutputStream fstream = null;
			try{
				fstream = new FileOutputStream(saveFile, true);
				//对内容中的英文双引号、尖括号、标点符号进行替换。
				strFileContent = strFileContent.replace("\"", "＂");
				strFileContent = strFileContent.replace("<", "＜");
				strFileContent = strFileContent.replace(">", "＞");
				strFileContent = strFileContent.replace(",", "，");
				strFileContent = strFileContent.replace(";", "；");
				strFileContent = strFileContent.replace(".", "．");
				strFileContent = strFileContent.replace("\'", "＇");
				strFileContent = strFileContent.replace("/", "／");
				// Encoded with the platform default charset, so the stored offsets count those
				// bytes.
				byte[] bytes = strFileContent.getBytes();
				fstream.write(bytes);

			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if( fstream!=null ) {
					try {
						fstream.close();

						//2-保存资料内容记录（类型1：文字）
						BookDao.BookBody body = new BookDao().new BookBody();
						body.fileName = saveFileName;
						body.fileType = 1;
						body.beginPos = beginPos;
						// endPos is inclusive: appending 50 bytes after 100 gives 100..149, and an
						// empty append gives endPos one below beginPos.
						body.endPos = (int) saveFile.length() - 1;
						body.bookId = bookId;
						new BookDao().saveBody(getApplicationContext(), body);
					} catch (IOException e) {
						setResult(1);
						e.printStackTrace();
					}
				}
			}

		} else
			return;
	}


	/**
	 * Rows show only the book name; getView ignores convertView, and getItem returns null, so
	 * callers work from the position alone.
	 */
	public BaseAdapter bookAdapter = new BaseAdapter(){
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View itemView = recycledItemView;
			if( itemView==null )
				itemView = inflater.inflate(R.layout.select_bookname_listview, null);
			TextView textView = (TextView)itemView.findViewById(R.id.book_name);
			textView.setText( books.get(position).bookName );
			return itemView ;
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, matching how the click listener reads books.
			return position;
		}
	};

	@Override
	public void onBackPressed(){
		// Result 0 tells the caller that nothing was chosen.
		setResult(0);
		super.onBackPressed();
	}


	//============================================================================================//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_book_name);

		//加载资料夹列表
		BookDao dao = new BookDao();
		books = dao.loadNames(getApplicationContext());
		Intent intent = getIntent();
		mustSoundBook = intent.getBooleanExtra("IsMustSoundBook", false);
		if( mustSoundBook ){
			//必须是录音类型的资料
			for(int i=0, count=books.size(); i<count; i++){
				if( !books.get(i).isSound ){
					books.remove(i);
					i--;
					count--;
				}
			}
		} else {
			//必须是保存文字类型的资料
			for(int i=0, count=books.size(); i<count; i++){
				if( books.get(i).isSound ){
					books.remove(i);
					i--;
					count--;
				}
			}
		}


		// Create-only mode hides the list, so no item listener is attached and only the create
		// button is used.
		boolean isOnlyCreate = intent.getBooleanExtra("isOnlyCreate", false);
		if( isOnlyCreate ){
			//只用于新建资料夹
			((TextView)findViewById(R.id.tisi)).setText("　　输入新建资料夹名称，同类资料可保存到同一资料夹里。\n" +
					"　　新建资料夹时，如果用于保存录音资料，点击选中“用于保存录音资料”。如果用于保存文字和图片资料，不要选中“用于保存录音资料”。\n" +
					"　　例如：用于保存学习资料，可以用科目名称作为资料夹名称。");
			findViewById(R.id.tisi2).setVisibility(View.GONE);
			findViewById(R.id.book_list).setVisibility(View.GONE);

		} else {
			boolean isOnlySelect = intent.getBooleanExtra("isOnlySelect", false);
			if (isOnlySelect) {
				//只用于选择资料夹，不能创建资料夹
				findViewById(R.id.tisi).setVisibility(View.GONE);
				findViewById(R.id.new_area).setVisibility(View.GONE);
				((TextView) findViewById(R.id.tisi2)).setText("点击下面要选择的资料夹名称：");
			}

			((ListView) findViewById(R.id.book_list)).setAdapter(bookAdapter);
			((ListView) findViewById(R.id.book_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent data = new Intent();
					// SaveType is passed back unchanged from the starting intent.
					data.putExtra("SaveType", getIntent().getIntExtra("SaveType", 0));
					data.putExtra("BookName", books.get(position).bookName);
					data.putExtra("BookID", books.get(position).bookId);
					//根据是否有需要保存的文件区别处理
					String importFileName = getIntent().getStringExtra("FileName");
					// With a file to import, the file is stored and this branch sets no result
					// data; the screen closes either way.
					if (importFileName != null) {
						importFileToBook( books.get(position).bookName, books.get(position).bookId, importFileName );
					} else
						setResult(1, data);
					finish();
				}
			});
		}

		findViewById(R.id.bookname_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String bookName = ((EditText)findViewById(R.id.new_bookname)).getText().toString();
				if( bookName.isEmpty() ){
					Toast toast = Toast.makeText(SelectBookNameActivity.this, "请输入新的资料名！", Toast.LENGTH_LONG);
					toast.setGravity( Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}

				boolean isHasThis = false;
				// Compared exactly, and only against the filtered list, so a name held by a book
				// of the other type is not found here.
				for(int i=0, count=books.size(); i<count; i++){
					if( books.get(i).bookName.equals(bookName) ){
						isHasThis = true;
						break;
					}
				}
				if( isHasThis ){
					Toast toast = Toast.makeText(SelectBookNameActivity.this, "资料名已经存在，请输入新的资料名！", Toast.LENGTH_LONG);
					toast.setGravity( Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}

				final BookDao.BookName book = new BookDao().new BookName();
				book.bookName = bookName;
				// In sound-only mode the checkbox is ignored and the book is always saved as a
				// sound book.
				if( mustSoundBook ){
					new BookDao().saveName(getApplicationContext(), book, true);
				} else {
					boolean is_sound = ((CheckBox) findViewById(R.id.is_sound)).isChecked();
					new BookDao().saveName(getApplicationContext(), book, is_sound);
				}
				// isSound and bookId are read after saveName; the shown code sets neither on this
				// object before that call.
				if( book.isSound ){
					//如果是录音文件夹，创建相应的文件夹
					File dir = new File(BaseApplication.rootDir+"/book"+book.bookId);
					dir.mkdir();
				}

				Intent data = new Intent();
				data.putExtra("SaveType", getIntent().getIntExtra("SaveType", 0));
				data.putExtra("BookName", book.bookName);
				data.putExtra("BookID", book.bookId);
				//根据是否有需要保存的文件区别处理
				String importFileName = getIntent().getStringExtra("FileName");
				// The import path closes without setting the result data built above.
				if( importFileName!=null ){
					//需要保存文件到资料夹里的
					importFileToBook(book.bookName, book.bookId, importFileName);
					finish();
				} else {
					setResult(1, data);
					// For a sound book the result is already set, and the dialog holds the screen
					// open until the user confirms.
					if( book.isSound ){
						AlertDialog dialog = new AlertDialog.Builder(SelectBookNameActivity.this).setTitle("提示信息").
								setMessage("　　录音资料夹创建成功。下一步，你可以点击此条录音资料夹名称，然后点击里面的“新建录音文件”按钮，新建录音文件。").
								setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
						// The button exists only once show() has run, so it is restyled afterward.
						Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						// The cast assumes the dialog's button sits in a LinearLayout; the margins
						// are raw pixels.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ok.getLayoutParams();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.gravity = Gravity.CENTER;
						params.setMargins(40, 20, 40, 20);
						ok.setLayoutParams(params);
						ok.setBackground( getResources().getDrawable(R.drawable.ui_btn_blue_bg) );
						ok.setTextColor(getResources().getColor(R.color.ui_white));
					} else {
						finish();
					}
				}

			}
		});
	}

}
