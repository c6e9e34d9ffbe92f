/*
 * Keeps a disk cache of ad images in an ad_cache folder under the app's private files directory,
 * one file per URL named from Utils.toMd5(url) plus the .pic suffix. loadImage reads the cached
 * file, optionally checking it against an expected MD5, and on a miss or mismatch downloads the
 * URL through fetchImageToFile and reads it again. updateCacheFiles prunes the folder in two
 * passes: it removes files older than seven days, then deletes files oldest-first while the cache
 * is over 10 MiB or the data partition has under 10 MiB free. The folder path is built once from
 * Utils.CONTEXT and kept in a static field, and methods that need it return null or do nothing
 * while no context is set.
 */
package com.tencent.ads.utility;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 图片缓存工具类
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	/**
	 * Age limit in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, i.e. seven days measured
	 * against each file's last-modified time.
	 */
	private static final long MAX_CACHE_DURATION = 7L * 24L * 3600L * 1000L;
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes; used both as the ceiling for total cache size and as
	 * the minimum free space on the data partition.
	 */
	private static final long MAX_CACHE_SIZE = 10L * 1024L * 1024L;

	public static final String CHARACTER_DIVIDER = File.separator;
	public static final String PNG_IMAGE_SUFFIX = ".pic";
	/**
	 * Memoised cache folder path ending in a separator; stays null until getCacheDir first finds a
	 * context.
	 */
	private static String dirStr = null;

	/**
	 * Returns the full cache path for a URL as directory + Utils.toMd5(url) + ".pic", or null when
	 * no context is available, so callers must check before building a File.
	 */
	public static String getImageFileName(String url) {

		String dirstr = getCacheDir();
		if (dirstr == null) {
			return null;
		}

		String path = getCacheDir() + Utils.toMd5(url) + PNG_IMAGE_SUFFIX;
		return path;

	}

	/**
	 * Builds <filesDir>/ad_cache/ on the first call that finds Utils.CONTEXT set and keeps it;
	 * earlier calls return null and the next call tries again. It never creates the folder; the
	 * writers call mkdirs themselves.
	 */
	public static String getCacheDir() {
		if (dirStr == null) {
			if (Utils.CONTEXT == null) {
				return null;
			}
			dirStr = Utils.CONTEXT.getFilesDir().getAbsolutePath()
					+ CHARACTER_DIVIDER + "ad_cache" + CHARACTER_DIVIDER;
		}
		return dirStr;
	}

	/**
	 * Writes the bitmap as PNG to the given full path, creating the cache folder first; PNG is
	 * lossless, so the quality value 85 has no effect. Failures are printed and swallowed, and the
	 * caller gets no result.
	 */
	public static void saveBitmapToFile(String filename, Bitmap bitmap) {
		String dirstr = getCacheDir();
		if (dirstr == null) {
			return;
		}
		File dir = new File(dirstr);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (dir == null || bitmap == null || filename == null) {
			return;
		}

		File file = new File(filename);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 保存图片文件缓存
	 */
	public static void fetchImageToFile(String url) {
		// Downloads url into its cache file unless a file already exists at that path; an existing
		// file is neither re-downloaded nor checked here, so its age is handled by
		// updateCacheFiles and its content by validateImageFile.
		String dirstr = getCacheDir();
		if (dirstr == null) {
			return;
		}

		File dir = new File(dirstr);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String filename = getImageFileName(url);
		if (filename == null) {
			return;
		}

		File file = new File(filename);
		if (file.exists()) {
			return;
		}

		InputStream is = null;
		// A new client is created per call; every exit after this point shuts down its connection
		// manager, either in the early return below or in the finally block.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			// Only a 200 response provides a stream; any other status or an exception leaves is
			// null, so no file is created.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				is = response.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (is == null) {
			httpclient.getConnectionManager().shutdown();
			return;
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			// Copies the body in 16 KiB chunks until read returns -1.
			byte[] buffer = new byte[16384];
			int read;
			while ((read = is.read(buffer)) != -1) {
				fOut.write(buffer, 0, read);
			}
			fOut.flush();
			fOut.close();
			is.close();

			SLog.d(TAG, "saveInputStreamToFile for image: " + url);

		} catch (Exception e) {
			e.printStackTrace();
			// The streams are closed and the partial file is deleted so that the exists() check
			// above never treats it as a complete image.
			try {
				if (fOut != null) {
					fOut.close();
				}
				is.close();
			} catch (IOException e1) {
			}
			if (file != null) {
				file.delete();
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Run as a housekeeping pass. Example: after the age pass, four 3 MiB files (12 MiB) remain
	 * with ample free space; deleting the oldest leaves 9 MiB and the loop stops.
	 */
	public static void updateCacheFiles() {
		String dirstr = getCacheDir();
		if (dirstr == null) {
			return;
		}

		File dir = new File(dirstr);
		if (!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		long now = System.currentTimeMillis();
		if (files != null) {
			long lastModified;
			for (File iFile : files) {
				if (iFile == null) {
					continue;
				}
				lastModified = iFile.lastModified();
				if (now - lastModified > MAX_CACHE_DURATION) {
					iFile.delete();
				}
			}
		}
		// Sizes are measured after the age pass, so only surviving files are counted.
		long availableSize = getAvailableSize();
		long cacheSize = getCacheSize();
		SLog.d(TAG, "availableSize: " + availableSize + " cacheSize: "
				+ cacheSize);

		// If free space is low for reasons outside the cache, deleting cache files may not lift it
		// above the limit, and the loop can then empty the whole folder.
		if (cacheSize > MAX_CACHE_SIZE || availableSize < MAX_CACHE_SIZE) {
			files = getCacheFiles();
			if (files != null) {
				for (File iFile : files) {
					if (iFile == null) {
						continue;
					}

					SLog.d(TAG, "file deleted: " + iFile.getName());
					// cacheSize is tracked by subtracting each deleted length instead of
					// rescanning, while free space is re-read after every delete from the
					// filesystem.
					cacheSize -= iFile.length();
					iFile.delete();
					availableSize = getAvailableSize();

					// Eviction stops once the cache is below the ceiling and free space above it.
					if (cacheSize <= MAX_CACHE_SIZE
							&& availableSize >= MAX_CACHE_SIZE) {
						break;
					}

				}
			}
		}
	}

	/**
	 * Sums File.length() over the direct entries of the cache folder; returns 0 when there is no
	 * context or no folder.
	 */
	private static long getCacheSize() {
		String dirstr = getCacheDir();
		if (dirstr == null) {
			return 0;
		}

		long size = 0;
		File dir = new File(dirstr);
		if (!dir.exists()) {
			return size;
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File iFile : files) {
				size += iFile.length();
			}
		}

		return size;
	}

	/**
	 * Lists the cache folder sorted by last-modified time ascending, oldest first, which is the
	 * order updateCacheFiles evicts in; null when there is no context, no folder, or the listing
	 * fails.
	 */
	private static File[] getCacheFiles() {
		String dirstr = getCacheDir();
		if (dirstr == null) {
			return null;
		}

		File dir = new File(dirstr);
		if (!dir.exists()) {
			return null;
		}

		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				// 根据修改日期排序
				@Override
				public int compare(File f1, File f2) {

					// Compares explicitly instead of subtracting the longs; equal times return 0.
					if (f1.lastModified() > f2.lastModified()) {
						return 1;
					} else if (f1.lastModified() < f2.lastModified()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}

		return files;
	}

	/**
	 * Free bytes on the data partition as available blocks times block size; the int block size is
	 * widened to long before multiplying, so the product is computed in 64 bits.
	 */
	public static long getAvailableSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();

		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 加载图片
	 */
	public static Bitmap loadImage(String imgUrl) {
		// Passes a null checksum, so any cached or downloaded file is accepted unchecked.
		return loadImage(imgUrl, null);
	}

	/**
	 * 加载图片
	 */
	public static Bitmap loadImage(String imgUrl, String md5) {
		// Cache first: with an md5, a mismatching cached file is deleted by validateImageFile,
		// which forces the download below. After fetching, the file is checked again, and a second
		// mismatch deletes it and yields null.
		Bitmap bm = null;

		String filename = getImageFileName(imgUrl);
		if (filename != null) {
			if (md5 == null || validateImageFile(filename, md5)) {
				bm = Utils.fromFileToBitmap(filename);
			}
		}

		if (bm == null) {
			fetchImageToFile(imgUrl);
			// If the file was present but could not be decoded, fetchImageToFile sees it exists
			// and skips the download, so this retry decodes the same file.
			if (md5 == null || validateImageFile(filename, md5)) {
				bm = Utils.fromFileToBitmap(filename);
			}
		}

		return bm;
	}

	/**
	 * Compares the file's hex MD5 with md5 ignoring case; on a mismatch, an unreadable or missing
	 * file, or a null md5, it tries to delete the file and returns false.
	 */
	public static boolean validateImageFile(String filename, String md5) {
		if (filename == null) {
			return false;
		}

		File file = new File(filename);
		String fileMd5 = getFileMD5(file);
		if (md5 != null && fileMd5 != null && md5.equalsIgnoreCase(fileMd5)) {
			SLog.d(TAG, "validate image succeed for img: " + filename);

			return true;
		}

		file.delete();

		SLog.d(TAG, "validate image failed for img: " + filename);
		return false;
	}

	/**
	 * 获取文件签名
	 */
	public static String getFileMD5(File file) {
		// Returns null for a missing path, a directory or a read error; otherwise hashes the file
		// in 1 KiB blocks and returns lowercase hex with no separator, 32 characters for the
		// 16-byte digest.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return toHexString(digest.digest(), "");
	}

	/**
	 * Two hex digits per byte: 0xFF & b maps a signed byte to 0–255 and values below 0x10 get a
	 * leading zero, e.g. 0x0A gives "0a" and -1 gives "ff". The separator follows every byte, the
	 * last one included.
	 */
	public static String toHexString(byte[] bytes, String separator) {
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes) {
			if ((0xFF & b) < 0x10)
				hexString.append("0" + Integer.toHexString(0xFF & b))
						.append(separator);
			else
				hexString.append(Integer.toHexString(0xFF & b)).append(
						separator);
		}
		return hexString.toString();
	}

}
