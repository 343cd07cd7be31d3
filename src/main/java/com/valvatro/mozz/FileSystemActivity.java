/*
 * Lets the user browse directories as a list and lock or unlock single files in place. A stack of
 * directory paths, each ending in a slash, holds the location: tapping a folder pushes onto it, UP
 * or Back pops it, and initFileList rebuilds the adapter from the top entry. Lock records the file
 * through DBFileSaveHelper, adds one to each of its first ENCODE_BYTES bytes and appends .lck to
 * its name; Unlock subtracts one and strips the suffix. On Exit the current directory is stored
 * through DBFileSystemAdapter, and the next start rebuilds the stack from it.
 */
package com.valvatro.mozz;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Acts as the item-click listener for the file rows and as the click listener for all five
 * buttons, which onClick tells apart by their label text.
 */
public class FileSystemActivity extends ListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private final String ROOT_DIR = "/";
	private final String SDCARD = "sdcard";
	private final String EXT_SDCARD = "extSdCard";
	private LinearLayout previousFocused;
	/**
	 * The non-directory file the user last tapped, or null when nothing is selected;
	 * setButtonStates reads it to enable Lock, Unlock and Launch.
	 */
	private File selectedFile;
	/**
	 * Position of the last tapped row; initFileList scrolls the list back to it after every
	 * rebuild.
	 */
	private int selectedIndex;
	
	/**
	 * Number of leading bytes that locking and unlocking shift; smaller files are shifted whole.
	 */
	public static final int ENCODE_BYTES = 1024;
	ArrayAdapter currentFiles;
	/**
	 * Each entry is an absolute directory path ending in a slash, so a child path is built by
	 * appending a name directly; the top entry is the directory on screen.
	 */
	Stack fileStack = new Stack();
	private GoogleAnalyticsTracker tracker;
	private MediaScannerConnection mScanner=null;
	private FileMetaDataVO fileMetaDataVO;
	private static final Uri IMAGE_STORAGE_URI=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A stack saved by onSaveInstanceState takes precedence; the stored path below is only
		// read when the stack is still empty.
		if(savedInstanceState != null) {

			Serializable s = savedInstanceState.getSerializable("fileStack");
			if(s != null && s instanceof Stack)
			fileStack = (Stack)s;
			else 
				fileStack = new Stack();
		}
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 30, this);
		
		setContentView(R.layout.fileview);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad1);
		// Get physical pixel density of the screen
	    final float scale = this.getResources().getDisplayMetrics().density;
	    // Rounds dp to pixels: at density 1.5, 320 * 1.5 + 0.5 = 480.5 truncates to 480 and 52 *
	    // 1.5 + 0.5 = 78.5 truncates to 78.
	    int layoutWidth = (int) (320 * scale + 0.5f); 
	    int layoutHeight = (int) (52 * scale + 0.5f);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(layoutWidth,layoutHeight);
		rl.invalidate();
		getListView().setOnItemClickListener(this);
		
		Button button = (Button) findViewById(R.id.decryptButton);
		button.setOnClickListener(this);
		button.setEnabled(false);
		
		button = (Button) findViewById(R.id.encryptButton);
		button.setOnClickListener(this);
		button.setEnabled(false);
		
		button = (Button) findViewById(R.id.exitButton);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.launchButton);
		button.setEnabled(false);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.upButton);
		button.setOnClickListener(this);
		
        // Rows show the entry name with an icon picked from its lowercase suffix; the first
        // matching suffix wins, and directory names end in a slash so they get the folder icon.
        currentFiles = new ArrayAdapter (this,R.layout.file_row) {
			private LayoutInflater inflater = (LayoutInflater)FileSystemActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			public View getView (int position, View convertView, ViewGroup parent) {
				  ViewHolder holder;
				    if (convertView == null) {
				      convertView = inflater.inflate(R.layout.filerow, null);
				      holder = new ViewHolder();
				      holder.text = (TextView) convertView.findViewById(R.id.fileName);
				      holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				      
				      // The holder is cached on the view so recycled rows skip the findViewById
				      // lookups.
				      convertView.setTag(holder);
				    }
				    else {
				      // a recycled row that was highlighted loses its selection
				      if (convertView == previousFocused) {
		        		 // The recycled row is about to show another entry, so the old selection
		        		 // and its enabled buttons would no longer match what is highlighted.
		        		 previousFocused = null;
		        		 selectedFile = null;
		        		 setButtonStates();
				      }
				      // Clears any highlight left on the recycled row.
				      convertView.setBackgroundResource(0);
				      holder = (ViewHolder) convertView.getTag();
				    }
				    holder.text.setText((String)getItem(position));
				    if(((String)getItem(position)).toLowerCase().endsWith(".lck")) 
				      holder.icon.setBackgroundResource(R.drawable.iconlock);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".3gp"))
				      holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".3gpp")) 
				      holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".mp4")) 
				      holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".wmv")) 
					  holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".avi")) 
					  holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".mpg")) 
					  holder.icon.setBackgroundResource(R.drawable.videos);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".mp3")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".midi")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".mid")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".amr")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				  else if(((String)getItem(position)).toLowerCase().endsWith(".aac")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				  else if(((String)getItem(position)).toLowerCase().endsWith(".m4a")) 
					  holder.icon.setBackgroundResource(R.drawable.audio);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".txt")) 
				      holder.icon.setBackgroundResource(R.drawable.text);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".jpg")) 
				      holder.icon.setBackgroundResource(R.drawable.images);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".jpeg")) 
				      holder.icon.setBackgroundResource(R.drawable.images);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".png")) 
				      holder.icon.setBackgroundResource(R.drawable.images);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".gif")) 
					  holder.icon.setBackgroundResource(R.drawable.images);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".bmp")) 
						  holder.icon.setBackgroundResource(R.drawable.images);
				    else if(((String)getItem(position)).toLowerCase().endsWith("/")) 
				      holder.icon.setBackgroundResource(R.drawable.folder);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".zip")) 
				      holder.icon.setBackgroundResource(R.drawable.archive);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".gzip")) 
					  holder.icon.setBackgroundResource(R.drawable.archive);
				    else if(((String)getItem(position)).toLowerCase().endsWith(".gz")) 
					  holder.icon.setBackgroundResource(R.drawable.archive);
				    else 
				      holder.icon.setBackgroundResource(R.drawable.unknown);
				      
				      return convertView;
				    }
				} ; 
		ListView listView = getListView();
		listView.setOnItemClickListener(this);
        setListAdapter(currentFiles);
       // Example: a stored "/sdcard/Music/" splits into "", "sdcard", "Music", giving the stack
       // "/sdcard/" then "/sdcard/Music/"; a stored "/" splits into no parts and pushes only "/".
       // Root itself is not pushed for deeper paths, so popping the last entry lets initFileList
       // push "/" again.
       if(fileStack.size() == 0){
         // restore the directory stored on the last exit
         DBFileSystemAdapter dbFileSystemAdapter = new DBFileSystemAdapter(this);
		 dbFileSystemAdapter.open();
		 String path = dbFileSystemAdapter.getPath();
		 dbFileSystemAdapter.close();
			 if(path != null && !path.equals("")) {
				 
				 String [] pathArray = path.split("/");
				 String dir = "/";
					 if(pathArray.length > 0)
						 dir = ("/"+pathArray[1]) + "/";
					 fileStack.push(dir);
				 for(int i = 2; i < pathArray.length;i++){
					 dir = dir + pathArray[i] + "/";
					 fileStack.push(dir);
				 }
		 }
        }
         // Runs whether the stack came from the saved state, the stored path or neither; an empty
         // stack becomes the root.
         initFileList();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.out.println("onRestoreInstanceState");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		System.out.println("onSaveInstanceState");
		
		// Restored in onCreate rather than in onRestoreInstanceState.
		savedInstanceState.putSerializable("fileStack", fileStack);
		
	}

	/**
	 * Rebuilds the adapter for the directory on top of the stack, pushing the root first if the
	 * stack is empty, and enables UP only below the root.
	 */
	private void initFileList() {
		
		while(currentFiles.getCount() > 0) {
			 
			 currentFiles.remove(currentFiles.getItem(0));
		 }
		if(fileStack.size() == 0) {
			fileStack.push(ROOT_DIR);
			Button button = (Button) findViewById(R.id.upButton);
			button.setEnabled(false);
		} else if(((String)fileStack.peek()).equals(ROOT_DIR)) {
			Button button = (Button) findViewById(R.id.upButton);
			button.setEnabled(false);
		} else {
			Button button = (Button) findViewById(R.id.upButton);
			button.setEnabled(true);
		}
		
    	TextView textview = (TextView) findViewById(R.id.filePathView);
        textview.setText((String)fileStack.peek());
         
        File file = new File((String)fileStack.peek());
		// list() returns null when the path cannot be listed, which leaves the list empty.
		String [] fileStrings = file.list(); 
		if(fileStrings != null) {
			// TreeSet sorts by case-sensitive String order, so names starting in uppercase come
			// before lowercase ones.
			TreeSet fileCollection = new TreeSet();
			TreeSet directoryCollection = new TreeSet();
			for(int i = 0; i < fileStrings.length;i++) {
					// Relies on the top entry ending in a slash, so a bare name can be appended.
					File f = new File(fileStack.peek() + fileStrings[i]);
					if(f.isDirectory()) {
						// The slash makes directories show the folder icon and lets onItemClick
						// rebuild the path of a tapped folder.
						fileStrings[i] = fileStrings[i] + "/";
						directoryCollection.add(fileStrings[i]);
					} else {
						fileCollection.add(fileStrings[i]);
					}
			}
			
			// directories first, then files, each sorted
			for(Iterator directoryItr = directoryCollection.iterator();directoryItr.hasNext();) {
				currentFiles.add(directoryItr.next());
			}
			for(Iterator fileItr = fileCollection.iterator();fileItr.hasNext();) {
				currentFiles.add(fileItr.next());
			}
			
			// selectedIndex is the last tapped position in whichever list it came from, so after
			// entering a folder the new list opens scrolled to that same position.
			getListView().setSelectionFromTop(selectedIndex, 0);
		}
		
	}
	
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {        
    	selectedIndex = position;
    	if(previousFocused != null)
    		previousFocused.setBackgroundResource(0);
    	
    	// Child 1 of the row layout is the name TextView filled in getView.
    	LinearLayout outerLayout= (LinearLayout) v;
    	
    	TextView tv = (TextView) outerLayout.getChildAt(1); 
    	String text = (String) tv.getText();
    	// For a directory the text ends in a slash, which File drops from getPath, so the slash is
    	// re-added when pushing to keep the stack entries uniform.
    	selectedFile = new File(fileStack.peek()+text);
    	

        // Runs before the directory check, so tapping a folder leaves all three action buttons
        // disabled.
        setButtonStates();
        
        if(selectedFile.isDirectory()) {
        	fileStack.push(selectedFile.getPath() + "/");
        	initFileList();
        } else {
        	
        	// Only files are highlighted; previousFocused remembers the row so the next tap or a
        	// recycle can clear it.
        	outerLayout.setBackgroundResource(R.layout.rectangleshape);
        	previousFocused = (LinearLayout)v;
        	
        }
	    
    }
    
    private void setButtonStates() {
    	Button decryptButton = (Button) findViewById(R.id.decryptButton);
    	
    	Button encryptButton = (Button) findViewById(R.id.encryptButton);
    	
    	Button launchButton = (Button) findViewById(R.id.launchButton);
        // A .lck name means the file is locked, so only Unlock applies; any other file can be
        // locked or launched.
        if(selectedFile!=null && !selectedFile.isDirectory()) {
        	if(selectedFile.getName().endsWith(".lck")) {
        		decryptButton.setEnabled(true);
        		encryptButton.setEnabled(false);
        		launchButton.setEnabled(false);
        	} else {
        		decryptButton.setEnabled(false);
        		encryptButton.setEnabled(true);
        		launchButton.setEnabled(true);
        	}
        } else {
        	decryptButton.setEnabled(false);
    		encryptButton.setEnabled(false);
    		launchButton.setEnabled(false);
        }
        
    }
   
    

	
	public void onClick(View v) {
		// Track a page view for this screen.
		tracker.trackPageView("/FileSystemAccess");

		// Dispatch depends on the exact button labels in the layout; renaming a label makes its
		// button do nothing here.
		String text = (String) ((TextView) v).getText();

		if(text.equals("UP")){ 
			// At the root the stack holds only "/", and initFileList pushes it back after this
			// pop, so UP never leaves the root.
			fileStack.pop();
			
			selectedFile=null;
			setButtonStates();
			
			initFileList();
		} else if(text.equals("Launch")) {
			launchFile();
		} else if(text.equals("Exit")){
			//capture the current position of the file browser
			 DBFileSystemAdapter dbFileSystemAdapter = new DBFileSystemAdapter(this);
			 dbFileSystemAdapter.open();
			 dbFileSystemAdapter.deletePath();
			 // Only the top directory is stored; onCreate rebuilds the full stack from it.
			 dbFileSystemAdapter.insertPath((String)fileStack.peek());
			 dbFileSystemAdapter.close();
			setResult(123);
			finish();
		} else if(text.equals("Lock")){
			// Case-insensitive: "/sdcard/DCIM/a.jpg" passes, while "/mnt/extSdCard/a.jpg" contains
			// both words and is refused.
			if(selectedFile.getPath()!=null && selectedFile.getPath().toLowerCase().contains(SDCARD.toLowerCase())
					&& !selectedFile.getPath().toLowerCase().contains(EXT_SDCARD.toLowerCase())){  //Checking SD card

				
				// The record is written under the unlocked path before the bytes change;
				// startEncryptFile deletes it again if locking fails.
				saveFileToStore();
				startEncryptFile();
			}
			else 
				Toast.makeText(this, "Only files from either /sdcard or /extSdCard can be locked.", Toast.LENGTH_LONG).show();

		} else if(text.equals("Unlock")){
			removeFileFromStore();
			startDecryptFile();
		}
		
	}

	/**
	 * Every ".lck" in the path is removed to get the key saveFileToStore used, e.g.
	 * "/sdcard/a.jpg.lck" becomes "/sdcard/a.jpg".
	 */
	private void removeFileFromStore() {
		
		String filePath = selectedFile.getPath();
		filePath = filePath.replace(".lck", "");
		DBFileSaveHelper dbHelper = new DBFileSaveHelper(this);
		dbHelper.open();
		System.out.println(dbHelper.removeFileMetaDataVO(filePath));
		dbHelper.close();
		
	}

	/**
	 * Images, told apart by extension, also get a thumbnail stored through Utils.storeImageCache
	 * so the record can show a preview while the file is locked.
	 */
	private void saveFileToStore() {
		
		DBFileSaveHelper dbHelper = new DBFileSaveHelper(this);
		dbHelper.open();
		FileMetaDataVO metaDataVO = new FileMetaDataVO();
		metaDataVO.setFilePath(selectedFile.getPath());
		boolean isImage=false;
		if(selectedFile.getPath().toLowerCase().endsWith(".jpg")) {
			isImage=true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".jpeg")) {
			isImage=true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".png")) {
			isImage=true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".gif")) {
			isImage=true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".bmp")) {
			isImage=true;
		}
		if(isImage){
			// Returns null when the image cannot be decoded or memory runs out; the record is then
			// saved without a thumbnail path.
			Bitmap thumbImage=readSizeImage();
			if(thumbImage!=null)
				metaDataVO.setThumbImagePath(Utils.storeImageCache(thumbImage));
		}
		
		metaDataVO.setIsImage(isImage?FileMetaDataVO.IS_IMAGE:FileMetaDataVO.IS_NOT_IMAGE);
		dbHelper.addFileMetaDataVO(metaDataVO);
		fileMetaDataVO=metaDataVO;
		dbHelper.close();
		
	}
	
	private byte[] convertBitmapToBytes(Bitmap thumbImage) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 80 into memory.
		thumbImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}
	/**
	 * Decodes the whole selected image and scales it to exactly 150 by 120 pixels, ignoring its
	 * aspect ratio.
	 */
	private Bitmap readSizeImage() {
		Bitmap resizedBitmap=null;

		InputStream is=null;
		try {
			is=new FileInputStream(selectedFile);
			// decodeStream returns null for undecodable data; getWidth then throws and the catch
			// below returns null.
			Bitmap bitmapOrg = BitmapFactory.decodeStream(is);
			is.close();

			//resize the image
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int newWidth = 150;
			int newHeight = 120;

			// calculate the scale
			float scaleWidth = ((float) newWidth) / width;
			// Example: a 3000 by 2000 image gives scales 0.05 and 0.06, which both land on the 150
			// by 120 target.
			float scaleHeight = ((float) newHeight) / height;

			// createa matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			// recreate the new Bitmap
			resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height,
					matrix, true);
			return resizedBitmap;
		} catch(OutOfMemoryError exp) {
			exp.printStackTrace();
		}
		catch(Exception exp) {
			exp.printStackTrace();
		}

		return null;
	}
	/**
	 * Shifts the header, then renames the file with a .lck suffix; if the rename fails the shift
	 * is reversed and the exception sends control to the cleanup below.
	 */
	private void startEncryptFile() {
		
		try {
			String fileName=selectedFile.getName();
			RandomAccessFile f = new RandomAccessFile(selectedFile,"rw");
			encryptFile(f);
			f.close();
            // selectedFile keeps its old path after renameTo, so the later calls still name the
            // original file.
            if(!selectedFile.renameTo(new File(selectedFile.getPath() + ".lck"))) {
            	// undo the shift, so that the file stays as it was
            	f = new RandomAccessFile(selectedFile,"rw");
            	decryptFile(f);
            	f.close();
            	// Throwing here makes the catch block drop the stored record and report the
            	// failure.
            	throw new IOException("Cannot rename " + selectedFile);
            }
	        //remove from the Media Store
            removeFileFromMediaStore(fileName,selectedFile.getParent());
			 // The locked file becomes a new list entry, so the selection is cleared before the
			 // list and buttons are rebuilt.
			 selectedFile = null;
				
			 initFileList();
			
			setButtonStates();
			
			Toast.makeText(this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
		} catch(Exception exp) {
			// the file is not locked: drop the record that Lock saved for it
			removeFileFromStore();
			Toast.makeText(this, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
			exp.printStackTrace();
		}
	}

	/**
	 * Scans a path that no longer exists after the rename.
	 */
	private void removeFileFromMediaStore(String fileName,String filePath){
		
		try {
			// the media scanner drops the file, which is gone under its name
			MediaScannerConnection.scanFile(this, new String[] { new File(filePath, fileName).getPath() }, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Subtracts one from each header byte and strips the suffix; a failed rename adds the one back
	 * so the file stays locked under its .lck name.
	 */
	private void startDecryptFile() {
		
		try {
			RandomAccessFile f = new RandomAccessFile(selectedFile,"rw");
            decryptFile(f);
            f.close();
            // Replaces every ".lck", mirroring the key used by removeFileFromStore.
            File decFile = new File(selectedFile.getPath().replace(".lck", ""));
            if(!selectedFile.renameTo(decFile)) {
            	// shift the bytes back, so that the file stays locked
            	f = new RandomAccessFile(selectedFile,"rw");
            	encryptFile(f);
            	f.close();
            	throw new IOException("Cannot rename " + selectedFile);
            }
            // Asks the media scanner to index the restored file under its original name.
            addFileToMediaStore(decFile);
            selectedFile=null;
			
			initFileList();
			
			setButtonStates();
			
			Toast.makeText(this, "File decrypted successfully.", Toast.LENGTH_SHORT).show();
		} catch(Exception exp) {
			Toast.makeText(this, "An error occured while decrypting this file.", Toast.LENGTH_SHORT).show();
			exp.printStackTrace();
		}
	}
	private void addFileToMediaStore(File file) throws FileNotFoundException {
		// Make the media scanner pick up the restored file
		MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, null);
	}
	private void insertImageToCache(File file) {
	}

	private void decryptFile(RandomAccessFile f) throws FileNotFoundException, IOException {
		
		byte[] headerBytes = getBytes(f);
		// Byte addition wraps, so -1 undoes +1 exactly: 127 becomes -128 when locking and returns
		// to 127 when unlocking.
		changeBytes(headerBytes,-1);
       writeBytes(f, headerBytes);
	}
	private void encryptFile(RandomAccessFile f) throws FileNotFoundException, IOException {
		
		byte[] headerBytes = getBytes(f);
		changeBytes(headerBytes,1);
       writeBytes(f, headerBytes);
	}
	
	

	private void writeBytes(RandomAccessFile f, byte[] headerBytes)
			throws FileNotFoundException, IOException {
		
		// getBytes left the pointer after the header, so it must return to the start; the array
		// has the length that was read, so the file size never changes.
		f.seek(0);
		f.write(headerBytes);
	}
	// shifts every byte of the header by the given amount
	private void changeBytes(byte[] headerBytes, int count) {

		   for (int i = 0; i < headerBytes.length; i++) {
			   // The compound assignment casts back to byte, wrapping within -128 to 127 instead
			   // of overflowing.
			   headerBytes[i] += count;
		   }
		   
	}
	// reads at most the first ENCODE_BYTES bytes of the file
	private byte[] getBytes(RandomAccessFile f) throws FileNotFoundException,
			IOException {
		
		f.seek(0);
		long fileSize = f.length();
		byte[] headerBytes=null;
		  // Example: a 5000-byte file yields 1024 bytes, a 300-byte file yields 300, an empty file
		  // yields none; in the else branch the length is at most 1024, so the int cast cannot
		  // overflow.
		  if (fileSize > ENCODE_BYTES)
		   { headerBytes= new byte[ENCODE_BYTES];}
		   else
		    { headerBytes= new byte[(int) fileSize];}
		   f.read(headerBytes);
		   
		return headerBytes;
	}
	   
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
    	// Back always returns true, so it only climbs the stack and never finishes the activity;
    	// at the root the pop and re-push keep "/" on screen.
    	if(keyCode ==KeyEvent.KEYCODE_BACK) {
    		//behaving as an UP button 
    		fileStack.pop();
			
			selectedFile=null;
			setButtonStates();
			
			initFileList();
    		return true;
    	}
    	else return super.onKeyDown(keyCode, evt);
    }
    
    private void launchFile() {
		try {
			Intent launchIntent = new Intent();
			launchIntent.setAction(Intent.ACTION_VIEW);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String fileName=selectedFile.getName().toLowerCase();
			// With no dot lastIndexOf gives -1 and the whole lowercase name is looked up as the
			// extension; an unknown extension yields a null type.
			int index=fileName.lastIndexOf('.');
			String ext=fileName.substring(index+1);
			String type = mime.getMimeTypeFromExtension(ext);
			launchIntent.setDataAndType(Uri.fromFile(selectedFile), type);
			// Throws when no installed app handles the intent, which the catch reports with a
			// toast.
			startActivity(launchIntent);
		} catch(Exception exp) {
			Toast.makeText(this, "An error occured while launching this file.", Toast.LENGTH_SHORT).show();
			exp.printStackTrace();
		}
	}
    
    /**
     * Deletes each file in the thumbnails directory and then the directory itself, printing each
     * result.
     */
    private void removeThumbnailsDirectory() {
    	
    	File thumbnailsDirectory=new File("/sdcard/DCIM/.thumbnails/");
    	
    	System.out.println(thumbnailsDirectory.exists());
    	
    	File[] thumbFiles=thumbnailsDirectory.listFiles();
    	for(int i=0;i<thumbFiles.length;i++) {
    		try {
	    		if(thumbFiles[i].exists()) {
	    			System.out.println(thumbFiles[i].delete());
	    		}
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    	}
    	}
		System.out.println(thumbnailsDirectory.delete());
    	
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the analytics session opened in onCreate.
		tracker.stopSession();
	}
    
}
