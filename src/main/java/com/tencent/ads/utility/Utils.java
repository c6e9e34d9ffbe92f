/*
 * Static helpers for an ad SDK, sharing state that initParams fills once: the application Context,
 * screen metrics, a drawable cache and a JSON text cache. Bitmap loading samples files against the
 * stored screen width and caches asset drawables per scale. Network helpers chain fetchUrl,
 * readInputStreamAsString and fetchText; fetchMiddelPageJson runs them on a worker thread and
 * delivers the text through an Android Message. The preference, toast and asset-drawable helpers
 * all read CONTEXT, so initParams must run before them. Other helpers do MD5 hashing, query-string
 * lookup, URL interception checks against AdStore's list, and encrypted device-data strings.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.ads.service.AdStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Utility class
 */
public final class Utils {
	
	static final private String TAG = "Utils";
	
    /**
     * Set only by initParams, and only on its first call with a non-null Context; getPreference,
     * putPreference, shortToast and drawableFromAssets all read it.
     */
    public static Context CONTEXT;
    public static String cType;
    
    /**
     * Maps the MD5 of a URL to its fetched text; it is written from worker threads started by
     * fetchMiddelPageJson.
     */
    private static final Map<String, String> JSONMAP = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by asset file name joined with the scale, so one asset at two scales gives two
     * entries.
     */
    private static final HashMap<String, Drawable> CACHE = new HashMap<String, Drawable>();
    private static final String PREFERNCE_NAME = "ads.utility.Utils";

    /**
     * Screen metrics from initParams; sWidth is always the shorter side and sHeight the longer,
     * whatever the orientation at that moment.
     */
    public static int sWidth;
    public static int sHeight;
    public static float sDensity;
    public static float sXDpi;
    public static float syDpi;
    public static float sDpi;

    public static void initParams(Context c) {
        if (c == null) {
            return;
        }

        // The first non-null Context wins, and later calls leave CONTEXT and the metrics
        // unchanged.
        if (CONTEXT != null) {
            return;
        }

        // 取Application的Context
        CONTEXT = c.getApplicationContext();
        WindowManager wm = (WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        sWidth = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
        sHeight = Math.max(outMetrics.heightPixels, outMetrics.widthPixels);
        // Rounds to two decimals, e.g. 2.625 gives round(262.5) = 263, then 2.63.
        sDensity = Math.round(outMetrics.density * 100) / 100f; // 截两位小数
        sDpi = outMetrics.densityDpi;
        sXDpi = outMetrics.xdpi;
        syDpi = outMetrics.ydpi;
    }
    
    /**
     * Returns null for a missing file, or when decoding runs out of memory or rejects its
     * arguments.
     */
    public static Bitmap fromFileToBitmap(String mPath) {
        SLog.d(TAG, "fromFileToBitmap: " + mPath);
        Bitmap bitmap = null;
        File fileTmp = new File(mPath);
        if (fileTmp.exists()) {
            try {
                BitmapFactory.Options opts = getOptions(mPath);
                bitmap = BitmapFactory.decodeFile(mPath, opts);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }
        return bitmap;
    }
    
    /**
     * Reads only the image bounds first, then returns options ready for a full decode with a
     * sample size picked from sWidth.
     */
    private static BitmapFactory.Options getOptions(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        int targetW = sWidth;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outHeight > 0 && opts.outWidth > 0) {
            opts.inSampleSize = 1;
            // Each pass raises the sample size by one and doubles the limit; e.g. a
            // 2000-pixel-wide file with sWidth 720 gives size 2 (limit 1440), then size 3 (limit
            // 2880), and stops.
            while (opts.outWidth > targetW) {
                opts.inSampleSize++;
                targetW <<= 1; // targetW *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        return opts;
    }
    
    /**
     * Decodes at full size with no sampling; returns null after an IOException or
     * OutOfMemoryError.
     */
    public static Bitmap bitmapFromAssets(Context context, String filename) {
        Bitmap bitmap = null;
        try {
            InputStream in = context.getAssets().open(filename);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    public static Drawable drawableFromAssets(String fileName, float scale) {
    	if (CONTEXT == null || TextUtils.isEmpty(fileName)) {
			return null;
		}
    	// check cache
    	String key = fileName + scale;
    	// A cached drawable is returned as is, so callers share the same Drawable instance for a
    	// given key.
    	if (CACHE.containsKey(key)) {
    		return CACHE.get(key);
    	}
    	
        Bitmap bitmap = null;
        try {
            InputStream in = CONTEXT.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Scaled sizes are truncated, e.g. 101x50 at 1.5 gives 151x75.
            if (scale != 1f && bitmap != null) {
            	int h = (int)(bitmap.getHeight() * scale);
                int w = (int)(bitmap.getWidth() * scale);
            	Bitmap temp = Bitmap.createScaledBitmap(bitmap, w, h, true);
            	// createScaledBitmap can hand back the source itself, so it is recycled only when
            	// a new bitmap was made.
            	if (temp != bitmap) {
                    bitmap.recycle();
                    bitmap = temp;
                } 
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        
        // Failed loads are not cached, so a later call tries the asset again.
        if (bitmap != null) {
        	Drawable d = new BitmapDrawable(CONTEXT.getResources(), bitmap);
        	CACHE.put(key, d);
        	return d;
        }
        
        return null;
    }
    
    
    /**
     * Returns the live response body stream, which the caller must close; any non-200 status or
     * exception gives null.
     */
    public static InputStream fetchUrl(String url) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Prepare a request object
            HttpGet request = new HttpGet(url); 

            // Execute the request 
            HttpResponse response = httpclient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != 200) {
                httpclient.getConnectionManager().shutdown();
                return null;
            }
            return response.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // read the input stream in string format
    public static String readInputStreamAsString(InputStream in)
            throws IOException {
        // Uses the platform default charset and drops line terminators, so "a\nb" becomes "ab".
        InputStreamReader is = new InputStreamReader(in);
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(is);
        String read = br.readLine();

        while (read != null) {
            sb.append(read);
            read = br.readLine();
        }

        return sb.toString();
    }
    
    // 依照url返回文本
    public static String fetchText(String url) {
        // Null when the fetch fails; after a failed read it may also be null while the stream
        // stays open.
        String text = null;
        InputStream is = fetchUrl(url);
        if (is != null) {
            try {
                text = Utils.readInputStreamAsString(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return text;
    }
    
    /**
     * Delivers the fetched text in msg.obj; msg is sent once, either at once on a cache hit or
     * later from a new thread.
     */
    public static final void fetchMiddelPageJson(final Message msg, final String original) {
    	if (msg == null || TextUtils.isEmpty(original)) {
            return;
        }
    	
    	// The MD5 of the URL is the cache key; the worker thread below computes the same key
    	// again.
    	String key = Utils.toMd5(original);
    	// check cache
    	if (JSONMAP.containsKey(key)) {
			// A cache hit sends on the calling thread before this method returns.
			msg.obj = JSONMAP.get(key);
			msg.sendToTarget();
		} else {
            // fetch 
			new Thread(new Runnable() {				
				@Override
				public void run() {
					String key = Utils.toMd5(original);
					String jsonStr = Utils.fetchText(original);
					// A failed fetch is not cached, and the message still goes out with a null
					// obj.
					if (jsonStr != null) {
						JSONMAP.put(key, jsonStr);	
					}
					msg.obj = jsonStr;
					msg.sendToTarget();
				}
			}).start();
		}
    }

    /**
     * Returns the suffix from the last dot, dot included, e.g. "ad.png" gives ".png"; a name with
     * no dot makes substring get -1 and throw.
     */
    public static String parseImageExtension(String filename) {
        int idx = filename.lastIndexOf(".");
        return filename.substring(idx);
    }

    /**
     * 判断字符串中是否都是数字
     */
    public static boolean isNumeric(String str) {
        // Empty input is rejected here, so a match needs at least one ASCII digit; signs and
        // decimal points fail, e.g. "-1" is false.
        if (str == null || "".equals(str))
            return false;
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean isEmpty(final Collection<?> collection) {
    	return collection == null || collection.size() == 0;
    }
    
    public static boolean isEmpty(final Object[] arr) {
    	return arr == null || arr.length == 0;
    }

	public static String toMd5(String src) {
		// Callers get the literal "error" when MD5 is unavailable; the bytes come from the
		// platform default charset.
		String result = "error";
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(src.getBytes());
			result = toHexString(algorithm.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			SLog.e("Md5 encode failed! " + e.getMessage());
		}
		return result;
	}
    
    /**
     * Two lowercase hex digits per byte, with the separator after every byte including the last,
     * e.g. {0x0A, 0xFF} with ":" gives "0a:ff:".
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

    public static String getValueFromLink(String url, final String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return null;
        }
       // Everything up to and including the first '?' is dropped; a string without '?' is treated
       // as a bare query.
       int pos1 = url.indexOf("?");
       if (pos1 >= 0) {
    	   if (url.length() > pos1) {
    		   url = url.substring(pos1+1);
    	   }
       }
       
       String[] params = url.split("&");
       for (String s : params) {
    	   String[] tmp = s.split("=");
    	   // Keys match by suffix, so for "p?uid=5&id=7" and param "id" the first pair wins and
    	   // "5" is returned; pairs with no '=' or several are skipped.
    	   if (tmp.length == 2 && tmp[0] != null &&
    		   tmp[0].endsWith(param)) {
                return tmp[1];
    	   }
       }
       return null;
    }

    /**
     * Does not close the stream. ISO-8859-1 maps each byte to one char, so string2InputStream
     * gives back the same bytes.
     */
    public static String inputStream2String(InputStream in) throws Exception {
        int BUFFER_SIZE = 4096;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
            outStream.write(data, 0, count);
        }
        return new String(outStream.toByteArray(), "ISO-8859-1");
    }

    public static InputStream string2InputStream(String in) throws Exception {
        return new ByteArrayInputStream(in.getBytes("ISO-8859-1"));
    }

    /**
     * 判断是否需要拦截
     */
    public static final boolean isIntercepted(String url) {
        // Empty URLs are always intercepted.
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        List<String> list = AdStore.getInstance().getInterceptList();
        boolean isWhiteList = AdStore.getInstance().isWhiteList();
        // With no patterns nothing is intercepted, whatever the white-list mode.
        if (list == null || list.size() == 0) {
            return false;
        }

        Iterator<String> iterator = list.iterator();
        if (iterator == null) {
            return false;
        }
        String item = null;
        while (iterator.hasNext()) {
            item = iterator.next();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            try {
                // Each entry is a regex that must match the whole URL; a match yields false in
                // white-list mode and true otherwise.
                if (url.matches(item)) {
                    return !isWhiteList;
                }
            } catch (PatternSyntaxException e) {
                // An invalid pattern is removed from the list returned by getInterceptList, so it
                // is not tried again.
                iterator.remove();
            }
        }

        // No match means intercepted in white-list mode and allowed otherwise.
        return isWhiteList;
    }
   
    /**
     * get sys info data
     */
    public static final String getUserData() {
    	// Builds key=value pairs joined by '&' from SystemUtil's map and returns them encrypted by
    	// EncryptUtil.
    	Map<String, String> data = SystemUtil.getUserMap();
    	StringBuilder builder = new StringBuilder();
    	String encodedValueStr = "";
    	
		for(Map.Entry<String, String> entry : data.entrySet()) {
			try {
				// URLEncoder turns spaces into '+', so they are rewritten as %20; an encoding
				// failure keeps the key with an empty value.
				encodedValueStr = URLEncoder
						.encode(entry.getValue(), "UTF-8").replace("+", "%20"); // url encode
			} catch (Exception e) {
				encodedValueStr = "";
				e.printStackTrace();
			}
			builder.append(entry.getKey()).append("=").append(encodedValueStr)
		     .append("&");
        }
	    // Drops the trailing '&' left by the loop; an empty map gives an empty string.
	    if (builder.length() > 0) {
	    	builder.deleteCharAt(builder.length() - 1);	
		}
        return EncryptUtil.encryptUserData(builder.toString());	  
    }
    
    public static final boolean isHttpUrl(String url) {
    	 boolean ret = false;
    	 if (url != null) {
			ret = (url.startsWith("http://") || url.startsWith("https://"));
		}
         return ret;	
    }

    /**
     * All four preference helpers use one private file named by PREFERNCE_NAME and need CONTEXT
     * set by initParams.
     */
    public static final String getPreference(String key, String defaultVal) {
    	SharedPreferences p = CONTEXT.getSharedPreferences(PREFERNCE_NAME,
                Context.MODE_PRIVATE);
        return p.getString(key, defaultVal);
    }
    
    /**
     * commit writes synchronously, and its success flag is ignored.
     */
    public static final void putPreference(String key, String val) {
    	CONTEXT.getSharedPreferences(PREFERNCE_NAME,
                Context.MODE_PRIVATE).edit().putString(key, val).commit();
    }
    
    public static final long getPreference(String key, long defaultVal) {
    	SharedPreferences p = CONTEXT.getSharedPreferences(PREFERNCE_NAME,
                Context.MODE_PRIVATE);
        return p.getLong(key, defaultVal);
    }
    
    public static final void putPreference(String key, long val) {
    	CONTEXT.getSharedPreferences(PREFERNCE_NAME,
                Context.MODE_PRIVATE).edit().putLong(key, val).commit();
    }
    
    /**
     * Shows on the application Context; null or empty text shows nothing.
     */
    public static final void shortToast(String info) {
		if (TextUtils.isEmpty(info)) {
			return;
		}
		Toast.makeText(CONTEXT, info, Toast.LENGTH_SHORT).show();
    }

}
