package net.meldetra.nextycore;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

public class util {
	
	// Please set this to false before publishing to application stores
	public static boolean promoSwitch() {
		return false;
	}
	
	// Please set this to false before publishing to application stores
	public static boolean debugSwitch() {
		return false;
	}
	
	// Forces the use of POT-Bitmaps as textures regardless of the GPU's capabilities
	final static boolean mForcePOT = false;
	
	/**
	 * Rotates (pointX, pointY) about the center by the angle, counterclockwise in a y-up system;
	 * allocates a new array on each call, unlike rotate().
	 */
	static float[] rotateWithNew(float centerX, float centerY, float pointX, float pointY, float angleInRadian) {
		float[] result = {
		     (float)Math.cos(angleInRadian) * (pointX - centerX) - (float)Math.sin(angleInRadian) * (pointY - centerY) + centerX,
		     (float)Math.sin(angleInRadian) * (pointX - centerX) + (float)Math.cos(angleInRadian) * (pointY - centerY) + centerY
		};
		return result;		
	}

	/**
	 * Same rotation as rotateWithNew, written into resultBuffer[0] and [1]; the buffer must have
	 * at least two elements.
	 */
	public static float[] rotate(float[] resultBuffer, float centerX, float centerY, float pointX, float pointY, float angleInRadian) {
		resultBuffer[0] = ((float)Math.cos(angleInRadian) * (pointX - centerX) - (float)Math.sin(angleInRadian) * (pointY - centerY) + centerX);
		resultBuffer[1] = ((float)Math.sin(angleInRadian) * (pointX - centerX) + (float)Math.cos(angleInRadian) * (pointY - centerY) + centerY);
		return resultBuffer;
	}
	
	static boolean mAlreadyReadUsePOT = false;
	static boolean mUsePOT = false;
	
	static float sign(float val) {
		float sign =0.0f;
		if (val < 0.0f) {
			sign = -1.0f;
		} else if (val > 0.0f) {
			sign = 1.0f;
		}
		return sign;
	}

	// Decides (once) whether bitmaps have to be converted to power-of-two dimensions before being used as textures,
	// based on the GL extensions reported by the GPU and on a few known devices.
	static boolean usePOTBitmap(GL10 gl) {
		if (mForcePOT) {
			return true;
		}
		if (!mAlreadyReadUsePOT) {
			String glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
			int iTest1 = glExtensions.indexOf("texture_non_power_of_two");
			// The trailing space keeps this from matching longer extension names that merely begin
			// with "texture_npot".
			int iTest2 = glExtensions.indexOf("texture_npot ");
			
			if (iTest1 == -1 && iTest2 == -1) {
				mUsePOT = true;
			} else {
				mUsePOT = false;
			}
			
			// Override for Samsung I9100G/S2
			String device = android.os.Build.MODEL;
			if (device.indexOf("I9100G") >= 0) {
				System.out.println("Using POT Bitmaps as textures: " + device);
				mUsePOT = true; // override POT-detection
			} else if  (device.indexOf("MZ601") >= 0				// Motorola Xoom 1
					 || device.indexOf("Android SDK ") >= 0 ) {	// Emulator
				System.out.println("Using NON-POT Bitmaps as textures: " + device);
				mUsePOT = false; // override POT-detection
			} else if (mUsePOT) {
				System.out.println("Using POT Bitmaps as textures: iTest1=" + iTest1 + " iTest2=" + iTest2);
			} else {
				System.out.println("Using NON-POT Bitmaps as textures");
			}
			mAlreadyReadUsePOT = true;
		}
		return mUsePOT;
	}
		
	private enum State {
		SEARCH_PU,
		STORE_VALUES,			
		END,
	}
	
	/**
	 * Reads the pen coordinates between the first "PU" line and the next "SP" line of an asset
	 * into a flat array x0,y0,x1,y1,..., scales them to normHeight in y and optionally reverses
	 * them so they run in increasing y (sortAfterY) or increasing x.
	 */
	public static float[] readPLTFile(Context ctx, String fileName, float normHeight, float rectangleHeight, float rectangleWidth, float xOffsetInRectangle, boolean sortAfterY) {
		float[] xyValues = {};
		float xLow = Float.POSITIVE_INFINITY;
		float yLow = Float.POSITIVE_INFINITY;
	    float xHigh = Float.NEGATIVE_INFINITY;
	    float yHigh = Float.NEGATIVE_INFINITY;
	    float factor;

	    try {	
	    	InputStream is = ctx.getAssets().open(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			boolean interpretLine = false;
	
			State state = State.SEARCH_PU;
	
	     	do {
	     		String readLine = br.readLine();

	     		if (readLine == null) {
	     			break;
	     		}

	     		switch (state) {
	     		case SEARCH_PU:
	     			// The line starting with "PU" is also parsed as a point, because interpretLine
	     			// is already set when the check below runs; the "SP" line is not parsed.
	     			if (readLine.startsWith("PU")) {
	     				interpretLine = true; 
	     				state = State.STORE_VALUES;
	     			}
	     			break;
	
	     		case STORE_VALUES:
	     			if (readLine.startsWith("SP")) {
	     				interpretLine = false; 
	     				state = State.END;
	     			}     				
	     			break;
	
	     		default:
	     			break;
	     		}
	     		
	     		if (interpretLine && readLine != null) {
	     			// Expects lines shaped like "PD<x> <y>;": x lies between the two-letter
	     			// command and the first space, y between that space and the semicolon. Any
	     			// other shape throws an unchecked exception that the IOException catch does
	     			// not handle.
	     			float x = Integer.parseInt(readLine.substring(2, readLine.indexOf(' ')));
	     			float y = Integer.parseInt(readLine.substring(readLine.indexOf(' ')+1, readLine.indexOf(';')));
	     			xLow  = Math.min(xLow, x);
	     			xHigh = Math.max(xHigh, x);
	     			yLow  = Math.min(yLow, y);
	     			yHigh = Math.max(yHigh, y);
	
	     			xyValues = Arrays.copyOf(xyValues, xyValues.length + 2);
	     			xyValues[xyValues.length - 2] = x;
	     			xyValues[xyValues.length - 1] = y;
	     		}
	     	} while (state != State.END);
	
	     	is.close();
	     	br.close();
	    	// factor is the source height per unit of normHeight, e.g. y from 100 to 500 with
	    	// normHeight 2 gives factor 200. If every y is equal, factor is 0 and the division
	    	// below yields infinities or NaN.
	    	factor = (yHigh - yLow) / normHeight;

	    } catch (IOException e1) {
	    	e1.printStackTrace();
	    	System.out.println("Error reading: " + fileName);
	    	// On a read error the points collected so far are returned unscaled.
	    	return xyValues;
	    }

	    // scale values read to normHeight in Y direction and center them within the rectangle
	    for (int i = 0; i < xyValues.length; i+=2) {
	    	// After subtracting xLow and dividing by factor, x starts at 0; subtracting half the
	    	// rectangle width moves that start to the rectangle's left edge, then
	    	// xOffsetInRectangle shifts it.
	    	xyValues[i + 0] = (xyValues[i + 0] - xLow) / factor - rectangleWidth / 2.0f + xOffsetInRectangle;;
	    	xyValues[i + 1] = (xyValues[i + 1] - yLow) / factor - rectangleHeight / 2.0f;;
	    }

	    // reverse the order of the values if necessary
	    if ((	sortAfterY && xyValues[1] > xyValues[xyValues.length-1])  // sort after y (for horizontal movement) 
	      || (!sortAfterY && xyValues[0] > xyValues[xyValues.length-2])) { // reverse values if necessary (for vertical movement)
	    	int j = xyValues.length - 2; // last value
	    	// Swaps pairs from both ends toward the middle; i counts array indices, so with 2n
	    	// floats it stops at i < n, not at the middle point pair. Example: 8 floats (4 points)
	    	// swap only pair 0 with pair 6, leaving pairs 2 and 4 unchanged.
	    	for(int i = 0; i < xyValues.length / 2; i += 2) {
	    		float swap = xyValues[i];
	    		xyValues[i] = xyValues[j];
	    		xyValues[j] = swap;
	    		swap = xyValues[i+1];
	    		xyValues[i+1] = xyValues[j+1];
	    		xyValues[j+1] = swap;
	    		j -= 2;
	    	}
	    }
	    
	    return xyValues;
	}

	/**
	 * Returns the x on the polyline at yPosition, using the first segment whose y range, starting
	 * at its first point, contains it; POSITIVE_INFINITY if none does. Segments whose y falls from
	 * ay to by match only at yPosition == ay, so the points should run in increasing y.
	 */
	public static float calcX(float[] xyValues, float yPosition) {
		float yLow = Float.POSITIVE_INFINITY;
	    float yHigh = Float.NEGATIVE_INFINITY;
	    float yLast = Float.NEGATIVE_INFINITY;

	    for (int i = 0; i < xyValues.length - 2; i+=2) {
		    float ay = xyValues[i + 0 + 1];
		    float by = xyValues[i + 2 + 1];
		    if (yLast == Float.NEGATIVE_INFINITY)
		    	yLast = ay;

		    yLow  = Math.min(yLow, ay);
		    yLow  = Math.min(yLow, by);

		    yHigh = Math.max(yHigh, ay);
		    yHigh = Math.max(yHigh, by);

		    float yTemp = ay > by ? ay : by; 
		    
		    // test if given y-value is located (swiping: the swipeY-position) within the line-segment xyValues[i] to xyValues[i+2]
		    if (ay <= yPosition && yPosition <= yTemp) {
		    	float ax = xyValues[i + 0 + 0];
		    	float bx = xyValues[i + 2 + 0];

		    	// we interpolate along the line spanning from (ax,ay) to (bx,yTemp)
		    	float dx = bx - ax;
		    	// dy is 0 for a flat segment, giving NaN or infinity when yPosition equals ay.
		    	float dy = yTemp - ay;
		    	float r = yPosition - ay;
				return (ax + dx*(r/dy));
		    }
	    }
	    
	    return Float.POSITIVE_INFINITY;
	} // calcX()

	/**
	 * Mirror of calcX: returns y at xPosition along segments running in increasing x, or
	 * POSITIVE_INFINITY when no segment contains it.
	 */
	public static float calcY(float[] xyValues, float xPosition) {
		float xLow = Float.POSITIVE_INFINITY;
	    float xHigh = Float.NEGATIVE_INFINITY;
	    float xLast = Float.NEGATIVE_INFINITY;

	    for (int i = 0; i < xyValues.length - 2; i+=2) {
		    float ax = xyValues[i + 0];
		    float bx = xyValues[i + 2];
		    if (xLast == Float.NEGATIVE_INFINITY)
		    	xLast = ax;

		    xLow  = Math.min(xLow, ax);
		    xLow  = Math.min(xLow, bx);

		    xHigh = Math.max(xHigh, ax);
		    xHigh = Math.max(xHigh, bx);

		    float xTemp = ax > bx ? ax : bx; 
		    
		    // test if given x-value is located (rubberband: the swipeX-position) within the line-segment xyValues[i] to xyValues[i+2]
		    if (ax <= xPosition && xPosition <= xTemp) {
		    	float ay = xyValues[i + 0 + 1];
		    	float by = xyValues[i + 2 + 1];

		    	// we interpolate along the line spanning from (ax,ay) to (xTemp,by)
		    	float dx = xTemp - ax;
		    	float dy = by - ay;
		    	float r = xPosition - ax;
				return (ay + dy*(r/dx));
		    }
	    }
	    
	    return Float.POSITIVE_INFINITY;
	} // calcY()
	
	public static class ImageInfo {
		public int mOrientation = 0;
		public int mHeight = 0;
		public int mWidth = 0;
	}

	public static void copy(InputStream in, String destFile) throws IOException {
	    OutputStream out = new FileOutputStream(destFile);
	    try {
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0){
	            out.write(buf, 0, len);
	        }
	    } finally {
	        in.close();
	        out.close();
	    }
	}
	
	public static String getUniqueImageFilename() {
	   return UUID.randomUUID().toString();
	}


	/**
	 * Returns 0 for normal, unknown or unreadable orientation; flipped EXIF orientations also map
	 * to 0.
	 */
	public static int getImageOrientation(String imagePath){
	    int rotate = 0;
	    try {
	        File imageFile = new File(imagePath);
	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_270:
	        		rotate = 270;
	        		break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	        		rotate = 180;
	        		break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	        		rotate = 90;
	        		break;
	        }

	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}

	
	public static int getImageWidth(String imagePath) {
		int width = 0;
	    try {
	        File imageFile = new File(imagePath);
	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        // Defaults to 1 when the tag is missing, and stays 0 only when reading the file fails.
	        width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return width;
	}


	public static int getImageHeight(String imagePath) {
		int height = 0;
	    try {
	        File imageFile = new File(imagePath);
	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return height;
	}

	private static String getImageRealPathFromUriInMediaStore(Context context, Uri uriMediaStore) {
		String realPath = null;
	    String[] filePathColumn = { MediaStore.Images.Media.DATA };

	    Cursor cursor = context.getContentResolver().query(uriMediaStore, filePathColumn, null, null, null);
	    // Move to first row  
	    if (cursor != null) {
			// A query without rows leaves the path null.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				realPath = cursor.getString(columnIndex);  
			}
			cursor.close();
	    }
	    return realPath;
	}

	// path of the image last examined by getImageInfo()
	private static String mFilePath = null;
	
	/**
	 * Tries the media store by document id first, then falls back to EXIF data from a file path.
	 * Also stores the resolved path in a static field read by getLastDiscoveredFilePath(), so
	 * concurrent calls overwrite each other.
	 */
	public static ImageInfo getImageInfo(Context context, Uri uri) {
		ImageInfo imageInfo = new ImageInfo();
		
		boolean foundInfo = false;
		mFilePath = null;
    	String[] partsOfDocumentId;
    	
	    if (Build.VERSION.SDK_INT >= 19) { // 4.4 (android.os.Build.VERSION_CODES.KITKAT)
            // document uris are looked up in the media store by the id contained in their document id
	        if (DocumentsContract.isDocumentUri(context, uri)) {
	        	partsOfDocumentId = DocumentsContract.getDocumentId(uri).split(":");
		        // Document ids of the form "<type>:<id>" are used; the part after the colon is the
		        // media store _ID.
		        if (partsOfDocumentId.length == 2) {
		            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.WIDTH }, MediaStore.Images.ImageColumns._ID + "=?", new String[] { partsOfDocumentId[1] }, null);
	
		            if (cursor != null) {
		                if (cursor.getCount() == 1) {
		                    cursor.moveToFirst();
		                    // Column order matches the projection above: DATA, ORIENTATION,
		                    // HEIGHT, WIDTH.
		                    mFilePath = cursor.getString(0);
		                    imageInfo.mOrientation = cursor.getInt(1);
		                    imageInfo.mHeight = cursor.getInt(2);
		                    imageInfo.mWidth = cursor.getInt(3);
		                    foundInfo = true;
		                }
		                cursor.close();
		            }
		        }
	        }
	    } // Android 4.4 
	    
        if (!foundInfo) {
            // since picture-id did not work, or was not present, we try to get image-information as good as
        	// possible anyway
        	
        	if ("content".equalsIgnoreCase(uri.getScheme())) {
                mFilePath = util.getImageRealPathFromUriInMediaStore(context, uri);
        	} else {
	        	mFilePath = uri.getPath();
        	}
        	
        	if (mFilePath != null) {
	            imageInfo.mOrientation = util.getImageOrientation(mFilePath);
		        imageInfo.mHeight = util.getImageHeight(mFilePath);
		        imageInfo.mWidth = util.getImageWidth(mFilePath);
        	}
        }
        
        return imageInfo;
	}
	
	public static String getLastDiscoveredFilePath() {
		return mFilePath;
	}



	public static int dp2px(Context context,int dp) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the truncating cast rounds to the nearest pixel for non-negative
	    // values, e.g. 10 dp at density 1.5 gives 15.
	    return (int) (dp*scale + 0.5);
	}
	
	/**
	 * Decodes and scales down an image for card lists.
	 * <p>
	 * Note, that the bitmaps should be cached for best performance.
	 * 
	 * Scaling is not fully proportional to reach the <code>desiredWidth</code>
	 * in order to speed up the process by using factor'ed sizes. A rescaling can
	 * be done in combination with the matrix when drawing the bitmap.
	 * 
	 * @param context The application context to access the file.
	 * @param uri The uri to the file on the device.
	 * @param imageInfo The information about the image, of which the width is used.
	 * @param desiredWidth The desired pixel size of the image
	 * @return The decoded Bitmap, or null if the image could not be loaded
	 */
	public static Bitmap loadOptimizedBitmap(Context context, Uri uri, ImageInfo imageInfo, int desiredWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		 
		Bitmap bitmap = null;
        try {
			AssetFileDescriptor fileDescriptor =
			    context.getContentResolver().openAssetFileDescriptor(uri, "r");
			
			// subsample by the integer ratio of the image's width to the desired width
		    options.inSampleSize = (int) ((float)imageInfo.mWidth / (float)desiredWidth);
		    if (options.inSampleSize == 0) {
		    	options.inSampleSize = 1;
		    }
		    // outWidth is an output field that the decoder overwrites; it does not request a
		    // width.
		    options.outWidth = desiredWidth;
		    bitmap = BitmapFactory.decodeFileDescriptor( fileDescriptor.getFileDescriptor(), null, options );
		    fileDescriptor.close();
        } catch (Exception e) {
	    	System.out.println("ERROR: could not fetch image for resampling: uri="+uri);
        }
		return bitmap;
	}

	
	public static byte[] createThumbnail(byte[] picture, int desiredWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		/**
		 * If set to a value > 1, requests the decoder to subsample the original
		 * image, returning a smaller image to save memory. The sample size is
		 * the number of pixels in either dimension that correspond to a single
		 * pixel in the decoded bitmap. For example, inSampleSize == 4 returns
		 * an image that is 1/4 the width/height of the original, and 1/16 the
		 * number of pixels. Any value <= 1 is treated the same as 1. Note: the
		 * decoder will try to fulfill this request, but the resulting bitmap
		 * may have different dimensions that precisely what has been requested.
		 * Also, powers of 2 are often faster/easier for the decoder to honor.
		 */
		options.inSampleSize = 2;
		 
		// decodeByteArray returns null for undecodable data, which gives no thumbnail.
		Bitmap imageInThumbnail = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
		if (imageInThumbnail == null) {
			return null;
		}
		if (imageInThumbnail.getWidth() > desiredWidth) {
			float factor = (float) imageInThumbnail.getWidth()/desiredWidth;
			// The first decode already halved the image, so the factor is multiplied by 2 to refer
			// to the original size, e.g. a 1600-wide original decodes to 800, and with
			// desiredWidth 200 that gives factor 4 and inSampleSize 8.
			int newInSampleSize = (int) (options.inSampleSize*factor);
			if (newInSampleSize != options.inSampleSize) {
				imageInThumbnail.recycle();
				options.inSampleSize = newInSampleSize;
				imageInThumbnail = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			}
		}
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 0 is the smallest JPEG size the encoder allows.
		imageInThumbnail.compress(Bitmap.CompressFormat.JPEG, 0, stream);
		byte[] thumbnail = stream.toByteArray();
		imageInThumbnail.recycle();
		
		return thumbnail;
	}

	
	/**
	 * The source bitmap is recycled here, so callers must not use it afterwards.
	 */
	public static Bitmap covertToMonochrome(Bitmap bitmap) {
		//Create the output Bitmap
		Bitmap bmpMonochrome = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		//Create Canvas
		Canvas canvas = new Canvas(bmpMonochrome);
		
		//Matrix is used to convert bitmap to monochrome, set the saturation to 0
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0);
		
		//Create Paint and setColorfilter using ColorMatrixColorFilter
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(ma));
		
		//Draw the Bitmap using the specified ColorMatrix
		canvas.drawBitmap(bitmap, 0, 0, paint);
		
		// free the memory of the source bitmap
		bitmap.recycle();
		
		return bmpMonochrome;
	}


	
	public static float toDp(Context context, float px) {
		return (px / context.getResources().getDisplayMetrics().density);
	}
	
	public static float toPx(Context context, float dp) {
		return (dp * context.getResources().getDisplayMetrics().density);
	}

}
