/*
 * Collects Android helpers for files, zip archives, downloads, notifications, the soft keyboard
 * and dates. Downloads and archives work on plain files: downloadZipFile saves a URL's body to a
 * file, unpackZip extracts an archive beside itself, and zipImages builds an archive of image
 * files plus a CSV index. The file and download helpers catch their failures and print the stack
 * trace, except zipImages, which lets IOException from opening sources or writing the archive
 * propagate.
 */
package com.galmelia.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galmelia.Const;
import com.galmelia.R;
import au.com.bytecode.opencsv.CSVWriter;
import com.galmelia.data.Image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {
	
	/**
	 * Leaves an empty file named sFileName in the PhenomeApp folder under the app's private files
	 * directory, truncating any existing content; failures are only printed.
	 */
	public static void writeFileOnInternalStorage(Context context,String sFileName){
		File dir = new File(context.getFilesDir(),"PhenomeApp");
		if(!dir.exists()){
			// mkdir creates only the last level, which is enough because getFilesDir returns an
			// existing directory.
			dir.mkdir();
			}
		try {
		       File file = new File(dir, sFileName);
		       FileWriter writer = new FileWriter(file);
		       writer.flush();
		       writer.close();
		   }
		   catch(Exception e){
			   e.printStackTrace();
		   }
	} 
	
	 /**
	  * When the path exists but is not a directory, it is deleted and the method retries. If
	  * mkdirs fails, null is returned.
	  */
	 public static File getOutputMediaFile(){
		  File pDir = new File(Environment.getExternalStorageDirectory(),"PhenomeApp");
		  if (pDir.isDirectory()) 
		  {
			  // Uses the default locale, and two calls within the same second yield the same IMG_
			  // name and the same File.
			  SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		      String currentDateTime = format.format(Calendar.getInstance().getTime());
		      String pDirPath = pDir.getPath()+File.separator+"IMG_"+currentDateTime+".jpg";
		      File file = new File(pDirPath);
			  return file;
		   }
		  else
		  {
		   // Make it dir
		   pDir.delete();
		   return pDir.mkdirs() ? getOutputMediaFile() : null;
		  }   
		}
	 
	 /**
	  * Streams the GET response body into f in 1 KB chunks; any exception is printed and returns
	  * early, while the finally block still closes the file and disconnects.
	  */
	 public static void downloadZipFile(String strURL,File f){
		 HttpURLConnection urlConnection = null;
		 FileOutputStream fileOutput = null;
		 try {
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			// connect
			urlConnection.connect();

			// create a new file, to save the downloaded file
			fileOutput = new FileOutputStream(f);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// total size of the file which we are downloading (not used)
			urlConnection.getContentLength();

			// create a buffer...
			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// read returns -1 at the end of the stream, so looping while the count is above 0
			// stops there.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (fileOutput != null)
				try { fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// Reached only after a successful download, since the catch returns first.
		Log.d("downloadZipFile", "f.getParentFile().getPath()="+f.getParentFile().getPath());
		Log.d("downloadZipFile", "f.getName()="+f.getName().replace(".zip", ""));
	 }
	 
	 public static float convertDpToPixel(float dp,Context c){
		 	DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		    // The baseline is 160 dpi: 10 dp on a 480 dpi screen gives 10 * 3 = 30 px, and
		    // convertPixelsToDp divides by the same factor.
		    float px = dp * (metrics.densityDpi / 160f);
		    return px;
		 }
	 public static float convertPixelsToDp(float px,Context c) {
			DisplayMetrics metrics = c.getResources().getDisplayMetrics();
			float dp = px / (metrics.densityDpi / 160f);
			return dp;
	}
	 
	 public static void showLocalNotification(Context context, String title, String text)
	 {
		Intent notificationIntent = new Intent();
		// The empty intent names no component; FLAG_IMMUTABLE is demanded by newer platform levels
		// when creating a PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Build the notification.

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,Const.NOTIFICATION_CHANNEL_ID);

		builder.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title).setContentText(text).setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setContentIntent(pi);			

		// Send.

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		manager.notify(1, builder.build());	
	 }
	 
	 /**
	  * Extracts every entry into the directory holding the zip file and returns false on the first
	  * IOException, leaving files already written in place.
	  */
	 public static boolean unpackZip(String zipFilePath) {
		    InputStream is;
		    ZipInputStream zis;
		    try {
		    	File zipFile = new File(zipFilePath);
		    	String destDirPath=zipFile.getParentFile().getPath();
		    	
		        String filename;
		        is = new FileInputStream(zipFilePath);
		        zis = new ZipInputStream(new BufferedInputStream(is));          
		        ZipEntry ze;
		        byte[] buffer = new byte[1024];
		        int count;
		        
		        while ((ze = zis.getNextEntry()) != null) {
		            filename = ze.getName();
		            // Need to create directories if not exists, or it will trigger a
	                // FileNotFound exception
	                File target = new File(destDirPath+"/"+filename);
	                // Entries such as "../x" whose canonical path leaves the target directory are
	                // skipped rather than written.
	                if (!isInsideDir(new File(destDirPath), target)) {
	                    zis.closeEntry();
	                    continue;
	                }
	                if (ze.isDirectory()) {
	                    target.mkdirs();
	                    continue;
	                }	           
		            // An existing file at the target path is overwritten.
		            FileOutputStream fout = new FileOutputStream(target);
		            while ((count = zis.read(buffer)) != -1) {
		                fout.write(buffer, 0, count);             
		            }
		            fout.close();
		            zis.closeEntry();
		        }
		        zis.close();
		    }
		    catch(IOException e) {
		        e.printStackTrace();
		        return false;
		    }
		    
		    return true;
		}
	 
	 /**
	  * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
	  * keeps base "/a/b" from accepting "/a/bc/f", and a path equal to the base counts as inside.
	  */
	 private static boolean isInsideDir(File dir, File file) throws IOException {
		 String base = dir.getCanonicalPath();
		 String path = file.getCanonicalPath();
		 return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	 }
	 
	 /**
	  * Returns false when the parent directory or the file is missing, otherwise whatever
	  * File.renameTo reports.
	  */
	 public static boolean renameFileName(File f,File newFileName){
		 boolean sucsess=false;
		 File dir = f.getParentFile();
		 if(dir.exists()){
			 if(f.exists()){
			 	sucsess=f.renameTo(newFileName);
			 }
		 }
		 return sucsess;
		}
	 
	/**
	 * Zips the files of the given images, together with a CSV file listing their
	 * file names and UUIDs, and places the resulting zip file at the toLocation
	 * @param images The images whose files are zipped.
	 * @param toLocation The absolute fileName of the resulting zip file
	 * @throws IOException
	 */
	public static void zipImages(Image[] images, String toLocation) throws IOException{
        // One extra slot at the end receives the CSV path once it is written.
        String[] sources = new String[images.length + 1];
        List<String[]> csvData = new ArrayList<String[]>();
        
        for(int i=0;i<images.length;i++){        	
        	Image image = images[i];
            sources[i] = image.getFileUri();
            String[] nextLine = new String[3];
            // Row fields are the last segment of the file URI, the image UUID and the owning
            // observation's UUID; for ".../dir/IMG_1.jpg" the first field is "IMG_1.jpg".
            String[] pathParts = image.getFileUri().split("/");
            nextLine[0] = pathParts[pathParts.length-1];
            nextLine[1] = image.getUuid();
            nextLine[2] = image.getObservation().getUuid();
            
            csvData.add(nextLine);
	   }
      // The CSV goes to the external storage root as images.csv and is zipped as the last entry; a
      // write failure is printed and the zip step continues.
      String csvPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images.csv";
      try {
          CSVWriter writer = new CSVWriter(new FileWriter(csvPath));
          
          writer.writeAll(csvData);
          writer.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
      sources[images.length] = csvPath;
      
      ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toLocation)));
      
      try{
            byte[] buffer = new byte[1024];
            
            for(int i=0;i<sources.length;i++){
                  FileInputStream fi = new FileInputStream(sources[i]);
                  BufferedInputStream origin = new BufferedInputStream(fi, 1024);
                  try{
                        // Entries are named by file name only, so two sources with the same name
                        // make putNextEntry throw ZipException for the duplicate.
                        ZipEntry entry = new ZipEntry(sources[i].substring(sources[i].lastIndexOf("/") + 1));   
                        os.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(buffer, 0, 1024)) != -1) {
                             os.write(buffer, 0, count);
                        }
                  }
                  finally{
                        origin.close();
                  }
            }
      }
      finally{
            os.close();
      }
}
   
	 public static void hideKeyboard(Context context){
	        // The cast requires context to be an Activity; with no focused view nothing happens.
	        View view = ((Activity) context).getCurrentFocus();
	        if (view != null) {
	        	view.clearFocus();
	            InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        }
	    }
	    
	    public static void showKeyboard(Context context, EditText et){
	    	// Focus is requested first so the input method attaches to et before showSoftInput
	    	// asks for it.
	    	et.requestFocus();    	
	        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	    }

	    public static String formatDate(Date date) {
	    	// Locale.US keeps digits and separators fixed whatever the device settings; the output
	    	// is day/month/two-digit year, then 24-hour time.
	    	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy, HH:mm", Locale.US);

	    	return format.format(date);
	    }
}
