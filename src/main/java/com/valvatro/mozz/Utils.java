/*
 * Locks a file by shifting its first bytes and renaming it with a ".lck" suffix. It also keeps a
 * database record and a PNG thumbnail for the file. startEncryptFile runs the steps in a fixed
 * order: save the record and thumbnail, shift the bytes, then rename. If the rename fails, it
 * shifts the bytes back and deletes the record. The thumbnail helpers write cache files under a
 * hidden directory on external storage and read them back. The static ILOCK_MOZZ_DIR is shared by
 * these helpers and is set again on every storeImageCache call.
 */
package com.valvatro.mozz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.valvatro.mozz.database.DBFileSaveHelper;
import com.valvatro.mozz.database.FileMetaDataVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This is the utility class responsible for encrypting files.
 * 
 */
public class Utils
{
	public static File ILOCK_MOZZ_DIR;
	
	
	/**
	 * Main method for initiating file encryption process.
	 * @param filePath
	 * @param showToast
	 * @param context
	 * @param thumbImageBmp
	 * @return whether the file was locked
	 */
	public static boolean startEncryptFile(String filePath, boolean showToast, Context context, Bitmap thumbImageBmp)
	{
		try
		{
			File selectedFile = new File(filePath);
			// A missing file skips everything, shows no toast and returns false.
			if(selectedFile.exists())
			{
				String name = selectedFile.getName();
				RandomAccessFile raf = new RandomAccessFile(selectedFile, "rw");
				// The record is saved before the bytes change, so the rollback below must remove
				// it by the same path.
				saveFileToStore(selectedFile, context, thumbImageBmp);
				encryptFile(raf);
				raf.close();
				File lockedFile = new File(selectedFile.getPath()+".lck");
				// After a successful rename the original path no longer exists, and the data lives
				// on under name plus ".lck".
				if(!selectedFile.renameTo(lockedFile))
				{
					// undo the shift and the record, so that the file stays as it was
					raf = new RandomAccessFile(selectedFile, "rw");
					// Reads back the same prefix length that encryptFile shifted, because the file
					// length is unchanged, then applies -1 to undo the +1.
					byte byteArray[] = getBytes(raf);
					changeBytes(byteArray, -1);
					writeBytes(raf, byteArray);
					raf.close();
					DBFileSaveHelper dbFileSaveHelper = new DBFileSaveHelper(context);
					dbFileSaveHelper.open();
					dbFileSaveHelper.removeFileMetaDataVO(selectedFile.getPath());
					dbFileSaveHelper.close();
					// Thrown into the catch below, so the caller gets the error toast and false,
					// not a success.
					throw new IOException("Cannot rename "+selectedFile);
				}
				// Passes the old name, which now points at a file that no longer exists.
				removeFileFromMediaStore(name, selectedFile.getParent(), context);
				if(showToast)
				{
					Toast.makeText(context, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		catch(Exception e)
		{
			Toast.makeText(context, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Encrypts the file passed as parameter by overwriting its first bytes.
	 * @param raf
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void encryptFile(RandomAccessFile raf) throws FileNotFoundException, IOException 
	{
		byte byteArray[] = getBytes(raf);
		// A count of 1 changes byte 0x41 into 0x42. The -1 shift used on rollback restores it.
		changeBytes(byteArray, 1);
		writeBytes(raf, byteArray);
	}

	/**
	 * Writes the encrypted bytes to the file.
	 * @param raf
	 * @param byteArray
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void writeBytes(RandomAccessFile raf, byte[] byteArray) throws FileNotFoundException, IOException 
	{
		raf.seek(0);
		raf.write(byteArray);
	}

	/**
	 * Changes the bytes by adding the count value to the actual value.
	 * @param byteArray
	 * @param count
	 */
	private static void changeBytes(byte[] byteArray, int count) 
	{
		for(int index = 0; index < byteArray.length; index++)
		{
			// The byte cast wraps around, so the shift can always be undone. For example, 127 + 1
			// becomes -128, and -128 - 1 becomes 127 again.
			byteArray[index] = (byte)(byteArray[index] + count);
		}
	}

	/**
	 * Gets up to the first 1024 bytes of the file.
	 * @param raf
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static byte[] getBytes(RandomAccessFile raf) throws FileNotFoundException, IOException 
	{
		raf.seek(0);
		long totalFileSize = raf.length();
		
		byte []byteArray;
		
		// Only the first ENCODE_BYTES bytes are touched. A shorter file is shifted in full, and an
		// empty file gives a zero-length array, which changes nothing.
		if(totalFileSize > FileSystemActivity.ENCODE_BYTES)
		{
			byteArray = new byte[FileSystemActivity.ENCODE_BYTES];
		}
		else
		{
			byteArray = new byte[(int)totalFileSize];
		}
		
		raf.read(byteArray);
		
		return byteArray;
	}

	/**
	 * Removes the file from media store. This will ensure that file is not shown by the phone gallery.
	 * @param name
	 * @param path
	 * @param context
	 */
	private static void removeFileFromMediaStore(String name, String path, Context context)
	{
		try
		{
			// the scanner drops the file, which is gone under its name
			MediaScannerConnection.scanFile(context, new String[] { new File(path, name).getPath() }, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the file details to the database.
	 * @param selectedFile
	 * @param context
	 * @param bmp
	 */
	private static void saveFileToStore(File selectedFile, Context context, Bitmap bmp) 
	{
		DBFileSaveHelper dbFileSaveHelper = new DBFileSaveHelper(context);
		dbFileSaveHelper.open();
		FileMetaDataVO fileMetaDataVO = new FileMetaDataVO();
		fileMetaDataVO.setFilePath(selectedFile.getPath());
		
		boolean isImage = false;
		
		// Checks the path in lower case, so "PHOTO.JPG" counts as an image too. Only these five
		// extensions set the flag.
		if(selectedFile.getPath().toLowerCase().endsWith(".jpg"))
		{
			isImage = true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".jpeg"))
		{
			isImage = true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".png"))
		{
			isImage = true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".gif"))
		{
			isImage = true;
		}
		else if(selectedFile.getPath().toLowerCase().endsWith(".bmp"))
		{
			isImage = true;
		}
		
		// A bitmap from the caller is used first. Without one, the file itself is decoded, and if
		// that fails the record gets no thumbnail path.
		if(bmp != null)
		{
			fileMetaDataVO.setThumbImagePath(storeImageCache(bmp));
		}
		else
		{
			Bitmap bm = readSizeImage(selectedFile);
			if(bm != null)
			{
				fileMetaDataVO.setThumbImagePath(storeImageCache(bm));
			}
		}  
		
		if(isImage)
		{
			fileMetaDataVO.setIsImage(FileMetaDataVO.IS_IMAGE);
		}
		else
		{
			fileMetaDataVO.setIsImage(FileMetaDataVO.IS_NOT_IMAGE);
		}
		
		dbFileSaveHelper.addFileMetaDataVO(fileMetaDataVO);
		dbFileSaveHelper.close();
	}
	
	/**
	 * Reads the image from the mobile and shrinks the size so that it can be shown as thumbnail in the activity.
	 * @param file
	 * @return
	 */
	private static Bitmap readSizeImage(File file) 
	{
		Bitmap bitmap =null;
		try 
		{
			FileInputStream fis = new FileInputStream(file);
			Bitmap icon = BitmapFactory.decodeStream(fis);
			fis.close();
			//resize
			int width = icon.getWidth() ;
			int height = icon.getHeight() ;
			int newWidth = 150;
			int newHeight = 120;
			// Scales each axis on its own, so the aspect ratio is not kept. For example, 300x240
			// scales by 0.5 on both axes to 150x120, but 600x240 scales by 0.25 and 0.5.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix bMatrix = new Matrix();
			bMatrix.postScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(icon, 0, 0, width, height, bMatrix, true);
		}
		catch (OutOfMemoryError error) 
		{
			error.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bitmap;
	}    
	
	private static byte[] convertBitmapToBytes(Bitmap bitmap)
	{  
		ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);  
		return bos.toByteArray();  
	}  
	
	/**
	 * Writes the bitmap as a PNG cache file and returns its path, or an empty string on failure.
	 * @param bitmap
	 * @return
	 */
	public static String storeImageCache(Bitmap bitmap)
	{
		String cacheFilePath = "";
		
		try 
		{
			System.out.println(Environment.getExternalStorageDirectory());
			// Reassigns the shared static field on every call, and creates the directory if it is
			// missing.
			ILOCK_MOZZ_DIR =  new File(Environment.getExternalStorageDirectory() + File.separator +".ilockmozz"+ File.separator);

			boolean dirExists = ILOCK_MOZZ_DIR.exists();
			
			if(!dirExists)
			{
				boolean folderCreated = ILOCK_MOZZ_DIR.mkdirs();
				System.out.println(folderCreated);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);  
			
			// The file name comes from the current time in milliseconds. Two calls within the same
			// millisecond would pick the same name.
			File cacheFile = new File(ILOCK_MOZZ_DIR.getAbsolutePath() + File.separator + System.currentTimeMillis()+".cac");
			FileOutputStream fos = new FileOutputStream(cacheFile);
			fos.write(baos.toByteArray());
			
			fos.close();
			baos.close();
			
			cacheFilePath = cacheFile.getAbsolutePath();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return cacheFilePath;
	}
	
	/**
	 * Read the thumbImagePath file and convert it to a bitmap.
	 * @param filePath
	 * @return
	 */
	public static Bitmap getImageCache(String filePath)
	{
		Bitmap cacheBitmap = null;
		try {
			File file = new File(filePath);
			if(file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				// The buffer is sized from available(), and the whole cached file is decoded from
				// it.
				byte[] b = new byte[fis.available()];
				fis.read(b, 0, fis.available());
				fis.close();
				cacheBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cacheBitmap;
	}

	/**
	 * Deletes the file.
	 * @param thumbImagePath
	 */
	public static void deleteCacheFile(String thumbImagePath) 
	{
		File file = new File(thumbImagePath);
		// The result of delete is ignored, so a missing file is a silent no-op.
		file.delete();
	}
}
