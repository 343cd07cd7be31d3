/*
 * Shows the files recorded by DBFileSaveHelper in a Gallery strip with a large preview, and lets
 * the user unlock or launch the selected one. Unlock reverses a one-step byte shift on the leading
 * block of the locked file in place, renames it off the ".lck" suffix, then drops its database
 * record and cached thumbnail. Launch runs LaunchAsyncTask, which either decodes a copy into a
 * temp file for an image viewer or waits for the local server and plays the file through it.
 * Background work reports progress only through HTTPHandler messages, which update the dialog on
 * the UI thread. encryptedFiles and selectedPosition are shared by the selection listener, both
 * buttons and the task, and tempFile lives until the launched activity returns.
 */
package com.valvatro.mozz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;
import com.valvatro.mozz.jetty.JettyHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GalleryView extends Activity implements OnClickListener {

	private Button launchButton;

	ImageView imageView;

	/**
	 * Rows from getAllFiles(); the adapter, both buttons and the task all index into this list, so
	 * it is replaced rather than edited after an unlock.
	 */
	private ArrayList<FileMetaDataVO> encryptedFiles;

	private GoogleAnalyticsTracker tracker;

	boolean up = false;
	int x = 0;

	int setterId = -1;
	/**
	 * Set by the Gallery selection listener and read by Unlock, Launch and the handler; it stays 0
	 * until a selection event arrives.
	 */
	int selectedPosition = 0;
	boolean runThread = false;

	/**
	 * Horizontal, non-cancelable 0..100 dialog shown by onClick; its progress is set from 201
	 * messages.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Created during construction, so its messages are handled on the thread that builds the
	 * activity; LaunchAsyncTask posts to it instead of touching views from the worker thread.
	 */
	private HTTPHandler handler = new HTTPHandler();

	/**
	 * Row picked by the last launch, written on the background thread.
	 */
	private FileMetaDataVO fileMetaDataVO;

	private ImageAdapter imageAdapter;

	/**
	 * Decoded copy from the last image launch, deleted in onActivityResult.
	 */
	private File tempFile;

	/**
	 * Loads the file list before setContentView, so the empty-list toast can appear before the
	 * layout is set, then wires the Gallery, both buttons and the selection listener.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this precedes
		// setContentView; it enables the indeterminate spinner that the 200 message toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		DBFileSaveHelper dbFileSaveHelper = new DBFileSaveHelper(getApplicationContext());
		encryptedFiles = dbFileSaveHelper.getAllFiles();

		Toast.makeText(getBaseContext(), "Displaying file please wait...", Toast.LENGTH_SHORT).show();
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 30, this);
		tracker.trackPageView("/GalleryView");
		if (encryptedFiles.size() == 0) {
		   Toast.makeText(getBaseContext(), "No files found. Please lock some pictures/videos from other icons.", Toast.LENGTH_LONG).show();
		}

		setContentView(R.layout.galleryviewmain);

		// Built once here and reused for every launch; onClick resets it to 0 before each one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Decrypting file before launch...");
		progressDialog.setMax(100);

		final Gallery ga = (Gallery) findViewById(R.id.Gallery01);
		imageAdapter = new ImageAdapter(this);
		ga.setAdapter(imageAdapter);

		launchButton = (Button) findViewById(R.id.Launch);
		launchButton.setOnClickListener(this);

		final Button unLockButton = (Button) findViewById(R.id.Unlock);
		// Works in place on the selected ".lck" file; on any exception it shows a toast and leaves
		// the database and list as they were.
		unLockButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (encryptedFiles.size() == 0) {
					Toast.makeText(getBaseContext(), "No files found. Please lock some pictures/videos from from other icons.", Toast.LENGTH_LONG).show();
				} else {
					// With a non-empty list, selectedPosition is within range here.
					FileMetaDataVO fileMetaDataVO = encryptedFiles.get(selectedPosition);
					// The database stores the original path; the locked bytes live beside it with
					// ".lck" appended, and the original name is recovered by stripping that
					// suffix.
					File selectedFile = new File(fileMetaDataVO.getFilePath() + ".lck");
					String originalName = selectedFile.getPath().replace(".lck", "");

					DBFileSaveHelper dbFileSaveHelper = new DBFileSaveHelper(getApplicationContext());
					try {
						// Opened read-write because decryptFile overwrites the leading block of
						// the same file; the finally closes it even if decryption throws.
						RandomAccessFile raf = new RandomAccessFile(selectedFile, "rw");
						try {
							decryptFile(raf);
						} finally {
							raf.close();
						}
						File newFile = new File(selectedFile.getPath().replace(".lck", ""));

						// The rename runs only after the shift is undone; if it fails, re-adding 1
						// leaves a consistent locked file under the old name and the exception
						// aborts before the record is removed.
						if (!selectedFile.renameTo(newFile)) {
							// shift the bytes back, so that the file stays locked
							raf = new RandomAccessFile(selectedFile, "rw");
							byte[] readBytes = getBytes(raf);
							changeBytes(readBytes, 1);
							writeBytes(raf, readBytes);
							raf.close();
							throw new IOException("Cannot rename " + selectedFile);
						}
						// the file is restored: only now its record and thumbnail go
						dbFileSaveHelper.open();
						System.out.println(dbFileSaveHelper.removeFileMetaDataVO(originalName));
						Utils.deleteCacheFile(fileMetaDataVO.getThumbImagePath());
						
						dbFileSaveHelper.close();
						// Asks the media scanner to index the restored file so it shows up in
						// other gallery apps again.
						addFileToMediaStore(newFile);
						Toast.makeText(getApplicationContext(),
										"File decrypted successfully and restored to Phone Gallery. This may take some time...",
										Toast.LENGTH_SHORT).show();

					    // Re-reads the list and installs a fresh adapter, because getCount and
					    // getView read encryptedFiles directly.
					    encryptedFiles = dbFileSaveHelper.getAllFiles();
					    imageAdapter = new ImageAdapter(getApplicationContext());
						ga.setAdapter(imageAdapter);
						// With no files left, no item is selected to refill the preview, so it is
						// cleared by hand.
						if(encryptedFiles.size() == 0) {
						   imageView.setImageBitmap(null);	
						}

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "An error occured while decrypting this file.", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}

			}
		});

		imageView = (ImageView) findViewById(R.id.ImageView01);

		ga.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Recorded first so Unlock and Launch act on this item even if the preview update
				// below is skipped.
				selectedPosition = position;
				if ((imageView != null) && (view != null)) {
					// Copies the thumbnail into the large preview; the cast relies on the item's
					// drawable being a BitmapDrawable, which holds for images set with
					// setImageBitmap.
					imageView.setImageBitmap(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(getBaseContext(), "Nothing Selected.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Only the leading block of the file is shifted, so only that block is restored.
	private void decryptFile(RandomAccessFile raf) throws FileNotFoundException, IOException {
		// Reads at most ENCODE_BYTES from offset 0, subtracts 1 from each byte and writes them
		// back over the same range; bytes after that block are never read.
		byte[] readBytes = getBytes(raf);
		changeBytes(readBytes, -1);
		writeBytes(raf, readBytes);
	}

	/**
	 * Byte arithmetic wraps, so -1 then +1 always restores the value: 0 becomes -1 and back to 0,
	 * and -128 becomes 127 and back to -128.
	 */
	private void changeBytes(byte[] readBytes, int count) {
		for (int i = 0; i < readBytes.length; i++) {
			readBytes[i] += count;
		}
	}

	/**
	 * Seeks to 0 first because the same RandomAccessFile may already have been read or written.
	 */
	private byte[] getBytes(RandomAccessFile raf) throws FileNotFoundException, IOException {
		raf.seek(0);
		long totalFileSize = raf.length();
		byte[] readBytes = null;
		// Buffer size is min(length, ENCODE_BYTES): a 10-byte file gets a 10-byte buffer if
		// ENCODE_BYTES is larger, and an empty file gets a zero-length buffer, so nothing is
		// shifted or written.
		if (totalFileSize > FileSystemActivity.ENCODE_BYTES) {
			readBytes = new byte[FileSystemActivity.ENCODE_BYTES];
		} else {
			readBytes = new byte[(int) totalFileSize];
		}
		// A single read call fills the buffer from offset 0.
		raf.read(readBytes);
		return readBytes;
	}

	/**
	 * Rewinds to 0 so the shifted block overwrites exactly the range getBytes read.
	 */
	private void writeBytes(RandomAccessFile raf, byte[] readBytes) throws FileNotFoundException, IOException {
		raf.seek(0);
		raf.write(readBytes);
	}

	/**
	 * Scanning runs asynchronously with no MIME type and no callback, so this returns before
	 * indexing ends.
	 */
	private void addFileToMediaStore(File selectedFile) throws FileNotFoundException {
		MediaScannerConnection.scanFile(this, new String[] { selectedFile.getPath() }, null, null);
	}

	/**
	 * Builds the Gallery items from encryptedFiles, preferring a cached thumbnail and otherwise
	 * falling back to an icon chosen by file extension.
	 */
	public class ImageAdapter extends BaseAdapter {
		int imageBackground;

		private Context ctx;

		public ImageAdapter(Context c) {
			ctx = c;
			// Reads the theme's galleryItemBackground; 1 is returned when the attribute is absent.
			TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
			imageBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
			ta.recycle();

		}

		/**
		 * Counts the outer activity's list live, so a new list takes effect only once an adapter
		 * is rebuilt, as Unlock does.
		 */
		public int getCount() {
			return encryptedFiles.size();
		}

		/**
		 * Returns the position itself boxed as an Integer, not the row object.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			System.out.println(position);

			ImageView iv;
			// Reuses a recycled ImageView when the Gallery supplies one.
			if (convertView != null && convertView instanceof ImageView) {
				iv = (ImageView) convertView;
			} else {
				iv = new ImageView(ctx);
			}

			// only the selected item goes to the large preview; for the others the preview calls set their own view
			ImageView imageView = position == ((AdapterView<?>) parent).getSelectedItemPosition() ? GalleryView.this.imageView : iv;
			FileMetaDataVO fileMetaDataVO = encryptedFiles.get(position);
			// Cached thumbnail for this row; when present it wins over any extension icon.
			Bitmap bmp = Utils.getImageCache(fileMetaDataVO.getThumbImagePath());
			if(bmp != null) {
			   iv.setImageBitmap(bmp);
			   imageView.setImageBitmap(bmp);
			} else {
				// The ".lck" check is case-sensitive while the others compare a lowercased path,
				// so ".MP4" matches but ".LCK" does not.
				if (fileMetaDataVO.getFilePath().endsWith(".lck")) {
					iv.setImageResource(R.drawable.iconlock);
					imageView.setImageResource(R.drawable.iconlock);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".3gp")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".3gpp")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mp4")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".wmv")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".avi")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mpg")) {
					iv.setImageResource(R.drawable.videos);
					imageView.setImageResource(R.drawable.videos);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mp3")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".midi")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mid")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".amr")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".aac")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".m4a")) {
					iv.setImageResource(R.drawable.audio);
					imageView.setImageResource(R.drawable.audio);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".txt")) {
					iv.setImageResource(R.drawable.text);
					imageView.setImageResource(R.drawable.text);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".jpg")) {
					iv.setImageResource(R.drawable.images);
					imageView.setImageResource(R.drawable.images);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".jpeg")) {
					iv.setImageResource(R.drawable.images);
					imageView.setImageResource(R.drawable.images);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".png")) {
					iv.setImageResource(R.drawable.images);
					imageView.setImageResource(R.drawable.images);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gif")) {
					iv.setImageResource(R.drawable.images);
					imageView.setImageResource(R.drawable.images);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".bmp")) {
					iv.setImageResource(R.drawable.images);
					imageView.setImageResource(R.drawable.images);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith("/")) {
					iv.setImageResource(R.drawable.folder);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".zip")) {
					iv.setImageResource(R.drawable.archive);
					imageView.setImageResource(R.drawable.archive);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gzip")) {
					iv.setImageResource(R.drawable.archive);
					imageView.setImageResource(R.drawable.archive);
				} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gz")) {
					iv.setImageResource(R.drawable.archive);
					imageView.setImageResource(R.drawable.archive);
				} else {
					iv.setImageResource(R.drawable.unknown);
					imageView.setImageResource(R.drawable.unknown);
				}
			}

			// Every item is stretched to a fixed 150x120 with the themed background, whichever
			// branch chose its image.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new Gallery.LayoutParams(150, 120));
			iv.setBackgroundResource(imageBackground);
			

			return iv;
		}

	}

	class HTTPHandler extends Handler {

		/**
		 * what 200 carries IMAGE_TYPE and, for IS_IMAGE, DATA with encoded image bytes; what 201
		 * carries PROGRESS_PERCENT and an optional PROGRESS_ERROR; every other code is ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				Bundle bundle = new Bundle();
				byte[] bytes = (byte[]) msg.getData().get("DATA");
				String imageType = msg.getData().getString("IMAGE_TYPE");
				// IMAGE_LOADING only turns the title spinner on; the other two types turn it off
				// and fill the preview.
				if (imageType.equals("IMAGE_LOADING")) {
					setProgressBarIndeterminateVisibility(true);
					Toast.makeText(getBaseContext(), "Displaying file please wait...", Toast.LENGTH_SHORT).show();
				} else if (imageType.equals("IS_IMAGE")) {
					setProgressBarIndeterminateVisibility(false);
					// Both Exception and Error are caught, so a failed or oversized decode falls
					// back to the generic image icon instead of ending the activity.
					try {
						imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					} catch (Exception e) {
						Toast.makeText(getBaseContext(), "Unable to preview file.", Toast.LENGTH_SHORT).show();
						imageView.setImageResource(R.drawable.images);
						e.printStackTrace();
					} catch(Error e) { 	
						Toast.makeText(getBaseContext(), "Unable to preview file.", Toast.LENGTH_SHORT).show();
						imageView.setImageResource(R.drawable.images);
						e.printStackTrace();
					}
					 
					FileMetaDataVO fileMetaDataVO = encryptedFiles.get(selectedPosition);
				} else if (imageType.equals("IS_NOT_IMAGE")) {
					setProgressBarIndeterminateVisibility(false);
					FileMetaDataVO fileMetaDataVO = encryptedFiles.get(selectedPosition);
					if (fileMetaDataVO.getFilePath().endsWith(".lck")) {
						imageView.setImageResource(R.drawable.iconlock);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".3gp")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".3gpp")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mp4")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".wmv")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".avi")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mpg")) {
						imageView.setImageResource(R.drawable.videos);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mp3")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".midi")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".mid")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".amr")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".aac")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".m4a")) {
						imageView.setImageResource(R.drawable.audio);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".txt")) {
						imageView.setImageResource(R.drawable.text);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".jpg")) {
						imageView.setImageResource(R.drawable.images);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".jpeg")) {
						imageView.setImageResource(R.drawable.images);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".png")) {
						imageView.setImageResource(R.drawable.images);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gif")) {
						imageView.setImageResource(R.drawable.images);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".bmp")) {
						imageView.setImageResource(R.drawable.images);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith("/")) {
						imageView.setImageResource(R.drawable.folder);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".zip")) {
						imageView.setImageResource(R.drawable.archive);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gzip")) {
						imageView.setImageResource(R.drawable.archive);
					} else if ((fileMetaDataVO.getFilePath().toLowerCase()).endsWith(".gz")) {
						imageView.setImageResource(R.drawable.archive);
					} else {
						imageView.setImageResource(R.drawable.unknown);
					}

				}

				break;

			case 201:
				Bundle bundle1 = msg.getData();
				int percent = bundle1.getInt("PROGRESS_PERCENT");
				progressDialog.setProgress(percent);
				// An error message closes the dialog at once, whatever percent came with it.
				if (bundle1.getString("PROGRESS_ERROR") != null) {
					Toast.makeText(getBaseContext(), bundle1.getString("PROGRESS_ERROR"), Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shared by the activity for the Launch button only; any other view is ignored.
	 */
	public void onClick(View v) {
		if (v == launchButton) {
			if (encryptedFiles.size() == 0) {
				Toast.makeText(getBaseContext(), "No files found. Please lock some pictures/videos from other icons.", Toast.LENGTH_LONG).show();
			} else {
				// Reset before the task starts, so a new launch never shows the previous run's
				// percent.
				progressDialog.setProgress(0);
				LaunchAsyncTask launchAsyncTask = new LaunchAsyncTask();
				// The argument is a placeholder; doInBackground reads its input from
				// encryptedFiles and selectedPosition.
				launchAsyncTask.execute(new Object());
				progressDialog.show();
			}
		}
	}

	/**
	 * Picks image or video handling for the selected row and turns any failure into a 201 message
	 * with PROGRESS_ERROR, which the handler shows and uses to close the dialog.
	 */
	class LaunchAsyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				fileMetaDataVO = encryptedFiles.get(selectedPosition);
				// Rows flagged IS_IMAGE are decoded to a temp file; every other row goes through
				// the local server.
				if (fileMetaDataVO.getIsImage().equals(FileMetaDataVO.IS_IMAGE)) {
					handleImageLaunch(fileMetaDataVO);
				} else {
					handleVideoLaunch(fileMetaDataVO);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Percent 100 together with PROGRESS_ERROR makes the handler show the message and
				// dismiss the dialog.
				Bundle bundle = new Bundle();
				bundle.putInt("PROGRESS_PERCENT", 100);
				bundle.putString("PROGRESS_ERROR", "Failed to launch file");
				Message message = Message.obtain();
				message.what = 201;
				message.setData(bundle);
				message.setTarget(handler);
				message.sendToTarget();
			}
			progressDialog.dismiss();
			return null;
		}

		// Waits for the local streaming server, then plays the file through it.
		private void handleVideoLaunch(FileMetaDataVO fileMetaDataVO) throws Exception {
			// Polls isRunning after start(); each failed check waits 5 seconds and sends 20, 40,
			// 60, 80, then 100 percent, so after five checks (about 25 seconds) the sixth throws
			// and the catch in doInBackground reports the failure.
			JettyHelper.start();
			int i = 1;
			while (JettyHelper.isRunning == false) {
				if (i > 5) {
					throw new Exception("Unable to launch video");
				}
				Thread.sleep(5000);
				Bundle bundle = new Bundle();
				bundle.putInt("PROGRESS_PERCENT", i * 20);
				Message message = Message.obtain();
				message.what = 201;
				message.setData(bundle);
				message.setTarget(handler);
				message.sendToTarget();
				i++;
			}

			String filePath = fileMetaDataVO.getFilePath();
			// The path is URL-encoded so slashes and spaces survive as a single query parameter
			// value.
			filePath = URLEncoder.encode(filePath);
			String url = "http://localhost:" + JettyHelper.PORT + "/?video=" + filePath;

			Intent intent = new Intent("com.valvatro.mozz.VideoPlayback");
			intent.putExtra("PLAYBACK_URL", url);
			// Both launch paths use request code 123; onActivityResult ignores the code.
			startActivityForResult(intent, 123);
		}

		// Copies the locked file to a temp file, undoing the shift on the first block only.
		private void handleImageLaunch(FileMetaDataVO fileMetaDataVO) throws Exception {
			// The suffix is the lowercased extension, e.g. "/sdcard/A.JPG" gives ".jpg"; a path
			// with no dot makes substring(-1) throw, which doInBackground reports as a launch
			// failure.
			tempFile = File.createTempFile("." + System.currentTimeMillis(),
					(fileMetaDataVO.getFilePath().toLowerCase()).substring(fileMetaDataVO.getFilePath().lastIndexOf('.')));
			// Reads the locked copy beside the original path; the original itself is never
			// touched.
			File encryptedFile = new File(fileMetaDataVO.getFilePath() + ".lck");
			FileInputStream fis = new FileInputStream(encryptedFile);
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				// Taken once as the total for percent, e.g. 1000 bytes read as 400, 400 and 200
				// reports 40, 80 and 100.
				long availableBytes = fis.available();
				long decryptedBytes = 0;
				byte[] dataArray = new byte[FileSystemActivity.ENCODE_BYTES];
				int bytesReadCount = fis.read(dataArray);
				boolean bytesDecrypted = false;
				while (bytesReadCount != -1) {
					// Only the first read has 1 subtracted, matching the in-place shift that
					// covers at most ENCODE_BYTES; if that read returns fewer bytes, only those
					// are shifted.
					if (!bytesDecrypted) {
						for (int i = 0; i < bytesReadCount; i++) {
							dataArray[i] = (byte) (dataArray[i] - 1);
						}
						bytesDecrypted = true;
					}
					fos.write(dataArray, 0, bytesReadCount);
					decryptedBytes += bytesReadCount;
					int percent = (int) (decryptedBytes * 100 / availableBytes);
					Bundle bundle = new Bundle();
					bundle.putInt("PROGRESS_PERCENT", percent);
					Message message = Message.obtain();
					message.what = 201;
					message.setData(bundle);
					message.setTarget(handler);
					message.sendToTarget();
					bytesReadCount = fis.read(dataArray);
				}
			} finally {
				fis.close();
				fos.close();
			}
			Intent intent = new Intent("com.valvatro.mozz.ImageWebView");
			// The temp File goes in as a Serializable extra; the viewer reads the already decoded
			// copy.
			intent.putExtra("TEMP_IMAGE_FILE", tempFile);
			startActivityForResult(intent, 123);
		}
	}

	/**
	 * Runs when either viewer returns, and deletes the last decoded temp file whatever the request
	 * or result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tempFile != null) {
			tempFile.delete();
		}
	}
}
