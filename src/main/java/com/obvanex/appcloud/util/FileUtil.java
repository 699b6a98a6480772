/*
 * Moves bytes between input streams, files, app assets and Java serialization, and deletes or
 * measures directory trees. Paths are formed by joining a directory and a name with
 * File.separator, and only copyAssetDir creates directories. Nearly every method catches its own
 * exceptions and just logs or prints them. Callers therefore learn of failure from a null or empty
 * return, or from a file that is absent or short.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

public final class FileUtil {

	/**
	 * Returns null only when creating the file throws, for instance when the directory is missing.
	 * A failure while copying still returns the file, which may then hold partial data. An
	 * existing file is not an error: createNewFile just returns false, and the output stream then
	 * truncates it.
	 */
	public static File writeStreamToFile(String path, String name,
			InputStream in) {
		File file = null;
		try {
			file = new File(path + File.separator + name);
			file.createNewFile();
		} catch (Exception e) {
			Log.i("FileUtil",
					"write2SdFromInputException." + e.getMessage());
			return null;
		}
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			BufferedInputStream bis = new BufferedInputStream(in);
			FileOutputStream fos = new FileOutputStream(file.getAbsoluteFile());
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			// Closing the buffered wrapper also closes the caller's stream.
			bis.close();

		} catch (Exception e) {
			Log.i("FileUtil",
					"write2SdFromInputException." + e.getMessage());

		}
		return file;
	}

	/**
	 * Replaces any existing file, encoding the text with the platform default charset.
	 */
	public static void writeStringToFile(String path, String name, String contents) {
		try {
			FileOutputStream fos = new FileOutputStream(path + File.separator + name );
			fos.write(contents.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sizes the buffer from available(), which for a freshly opened file stream is its remaining
	 * length, then decodes the bytes as UTF-8. Any exception yields an empty string.
	 */
	public static String readFileToString(File file) {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(file);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static String readFileInDir(String path, String fileName) {
		return readFileToString(new File(path, fileName));
	}

	/**
	 * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and a
	 * final newline is always added: "a\r\nb" becomes "a\nb\n". The stream is closed in every
	 * case.
	 */
	public static String readStreamToString(InputStream is) {
		StringBuilder sb = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			sb = new StringBuilder();
			String temp = null;
			while ((temp = br.readLine()) != null) {
				sb.append(temp + "\n");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the file is missing or corrupt, or when it names an unknown class. A
	 * stored null looks the same as a failure.
	 */
	public static Object readObjectFromFile(String path, String name) {
		Object obj = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(path + File.separator + name));
			obj = ois.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ois != null) {
			try {
				ois.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Overwrites the target. A non-Serializable object raises an IOException here, which is only
	 * printed.
	 */
	public static void writeObjectToFile(Object obj, String path, String name) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(path + File.separator + name));
			oos.writeObject(obj);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (oos != null) {
			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * AssetManager.list returns no entries for a plain file, so an empty listing is copied as a
	 * file. A non-empty listing becomes a directory that is created and recursed into. Each
	 * recursive call catches its own IOException, so one failing entry does not stop its siblings.
	 */
	public static void copyAssetDir(Context context, String assetFilePath, String sdCardFilePath) {
		AssetManager assetManager = context.getAssets();
		String[] files;

		try {
			files = assetManager.list(assetFilePath);
			// An empty asset directory or a missing path also lands here; open then throws and
			// nothing is written.
			if (files.length <= 0) {
				// If it's a file, it won't have any assets "inside" it.
				InputStream in = context.getAssets().open(assetFilePath);
				FileOutputStream out = new FileOutputStream(new File(sdCardFilePath));
				byte[] buffer = new byte[1024];
				int read = 0;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
			} else {
				new File(sdCardFilePath).mkdirs();
				for (String file : files) {
					copyAssetDir(context, assetFilePath + File.separator + file, sdCardFilePath + File.separator + file);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFileOrDir(String path) {
		File innerFile = new File(path);
		// Removes children depth-first before their parent, since File.delete removes only empty
		// directories. A path that does not exist is ignored.
		if (innerFile.isFile()) innerFile.delete();
		else if (innerFile.isDirectory()) {
			File[] files = innerFile.listFiles();
			if (files == null || files.length == 0) innerFile.delete();
			else {
				for (int i = 0; i < files.length; i++) deleteFileOrDir(files[i].getAbsolutePath());
				innerFile.delete();
			}
		}
	}
	
	//求取目录大小（MB）
    public static long getDirSize(File file) throws Exception {  
        // Integer division floors to whole mebibytes: 1,572,864 bytes gives 1, and anything under
        // 1,048,576 bytes gives 0.
        return getDirBytes(file) / (1024 * 1024);  
    }

	//递归求取目录大小（字节）
    private static long getDirBytes(File file) {  
        long size = 0;  
        // Sums file lengths over the whole tree, so the argument must be a readable directory.
        File flist[] = file.listFiles();  
        for (int i = 0; i < flist.length; i++) {  
            if (flist[i].isDirectory()) {  
                size = size + getDirBytes(flist[i]);  
            } else {  
                size = size + flist[i].length();  
            }  
        }  
        return size;  
    }

    public static long getSdCardAvailableMb() {
    	File path = Environment.getExternalStorageDirectory(); 
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks(); 
	    // Both factors are long, so the product does not overflow int. For example, 262,144 free
	    // blocks of 4,096 bytes give 1,073,741,824 bytes, reported as 1024.
	    return availableBlocks * blockSize / (1024 * 1024);
    }
}
