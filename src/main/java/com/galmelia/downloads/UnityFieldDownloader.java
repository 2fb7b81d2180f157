/*
 * Downloads a field from a server in stages and turns it into a Field. downloadField posts a job
 * request and polls the job's state every ten seconds until it is done. On the way it fetches and
 * renames the scale images. It then streams the field CSV into a temp file and parses it with
 * FieldCSVReader. No step throws to the caller: a failure writes status and message into
 * returnValue and returns 0, null or false. Later steps read the shared fields level, plantsOnly
 * and replacedField, and setReplacedField must be called before downloadField for that deletion to
 * happen. Progress goes to the handler as NEW_TASK and DONE_TASKS messages.
 */
package com.galmelia.downloads;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galmelia.PhenomApp;
import au.com.bytecode.opencsv.CSVReader;
import com.galmelia.csv.FieldCSVReader;
import com.galmelia.data.Field;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.ReturnValue;
import com.galmelia.utils.ReturnValue.StatusCode;
import com.galmelia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityFieldDownloader {
	public final static String TAG = "UnityFieldDownloader";
	/**
	 * Kept for the object's life, so that getError and deleteField refer to the reader that parsed
	 * the last file.
	 */
	private FieldCSVReader fieldCSVReader;
	/**
	 * Starts as STATUS_UNKNOWN with an empty message, and each step that fails overwrites it. Only
	 * createField sets STATUS_OK, so the caller sees whatever the last step to touch it wrote.
	 */
	private ReturnValue returnValue;
	private ProgressHandler handler;
	/**
	 * Assigned only in createField, from the CSV reader's result, and returned by downloadField.
	 */
	private Field field = null;
	private String level;
	private boolean plantsOnly;
	private Field replacedField;
	
	/**
	 * Progress and toasts are routed through this handler.
	 */
	public UnityFieldDownloader(ProgressHandler handler) {
		this.fieldCSVReader = new FieldCSVReader();
		this.returnValue = new ReturnValue(StatusCode.STATUS_UNKNOWN, "");
		this.handler = handler;
	}
	
	public ReturnValue getReturnValue() {
		return returnValue;
	}
	
	/**
	 * A stored field with the same code that the downloaded copy replaces; it is deleted once the
	 * field file has been downloaded, just before the copy is read.
	 */
	public void setReplacedField(Field replacedField) {
		this.replacedField = replacedField;
	}
	
	/**
	 * Starts field download and returns Field upon sucessful download and create.
	 * 
	 * @param url
	 * @param objectId
	 * @param username
	 * @param password
	 * @param level
	 * @param token
	 * @param plantsOnly
	 * @return
	 */
	public Field downloadField(String url, String objectId, String username, String password, String level, String token, boolean plantsOnly) {
		// Stored because createField, reached several calls later through getField, needs both
		// values.
		this.level = level;
		this.plantsOnly = plantsOnly;
		
		// The password and token are masked as **** so they never reach the log.
		Log.v(TAG, "Starting: downloadField(" + 
				url + "," +
				objectId + "," +
				username + "," +
				"****" + "," +
				level + "," +
				"****" + ")");
		
		int jobId = createDownloadJob(url, objectId, username, password, level, token, plantsOnly);
		
		// A jobId of 0 means the job was not created: the initial value is kept on a non-200
		// reply, on a status other than 1, or on any exception. No polling or download happens
		// then.
		if (jobId != 0) {
			
			String downloadUrl = pollJob(url, jobId, objectId);
			
			// This is null when the job never reached state 3 within the poll limit or an
			// exception came before storage_location was read.
			if (downloadUrl != null) {
				Log.v(TAG, "downloadField() - downloadUrl = [" + downloadUrl + "]");
				// download file
				HttpGet request = new HttpGet(downloadUrl);
				getField(request);
			}
			
		} 
		
		if (field != null) {
			// Stored as "1" or "0", the same encoding sent as the plantsOnly form value.
			field.setPlantsOnly(plantsOnly ? "1" : "0");
		}
		
		return field;
	}
	
	private void showToastWithText(final String text){
		// Posted to the handler so that the Toast is built on the handler's thread, not on the
		// calling one, which blocks on network calls and sleeps.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(PhenomApp.getContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Sends request to FGS to have it start generating field file for download
	 * on the server. 
	 * 
	 * @param url
	 * @param objectId
	 * @param username
	 * @param password
	 * @param level
	 * @param token
	 * @param plantsOnly
	 * @return Unique id for the newly created job to download the field
	 */
	private int createDownloadJob(String url, String objectId, String username, String password, String level, String token, boolean plantsOnly) {
		Log.v(TAG, "Starting: createDownloadJob(" + 
				url + "," +
				objectId + "," +
				username + "," +
				"****" + "," +
				"****" + ")");
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        int jobId = 0;
        // One trailing slash is dropped so that appending "/api/..." does not yield a double
        // slash; for example, a base ending in "/" loses only that last character.
        if (url.endsWith("/")) {
        	  url = url.substring(0,url.length()-1);
        	}
        // Start file generation for the given field
        HttpPost post = new HttpPost(url + "/api/v2/observationsapp/android/field/download");
     
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add( new BasicNameValuePair("objectId", objectId) );
        nameValuePairs.add( new BasicNameValuePair("username", username) );
        nameValuePairs.add( new BasicNameValuePair("password", password) );
        nameValuePairs.add( new BasicNameValuePair("level", level) );
        nameValuePairs.add( new BasicNameValuePair("plantsOnly", (plantsOnly ? "1" : "0") ) );
        // TextUtils.isEmpty also treats null as empty. The token is sent only when it has at least
        // one character.
        if (token != null && !TextUtils.isEmpty(token)) {
        	nameValuePairs.add( new BasicNameValuePair("token", token) );
        }
        
        try {
			post.setEntity( new UrlEncodedFormEntity(nameValuePairs,"UTF-8") );
		} catch (UnsupportedEncodingException e1) {
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("createDownloadJob() - UnsupportedEncodingException: " + e1);
			Log.v(TAG, "createDownloadJob() - UnsupportedEncodingException: " + e1);
		}
        
        try {
        	// This task has a total of 1, and the DONE_TASKS message with 1 below marks it
        	// finished.
        	handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Create download job"));
            HttpResponse response = client.execute(post);
            // Only a 200 body is parsed. It must be JSON with status 1 and an integer job_id; any
            // other status shows the server's message and leaves jobId at 0.
            if (response.getStatusLine().getStatusCode() == 200) {
            	//Reading the response
            	InputStream content = response.getEntity().getContent();
            	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                //Reading response to String builder
            	String s = "";
            	while ((s = buffer.readLine()) != null) {
            		builder.append(s);
            	}
                JSONObject json = new JSONObject (builder.toString());
                if (json.getInt("status") == 1) {
                	jobId = json.getInt("job_id");
                } else {
                	showToastWithText(json.getString("message"));
                }
            } else {
            	showToastWithText("Failed to download file");
                    Log.e("Getter", "Failed to download file");
            }
            handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
        } catch (Exception e) {
        	returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("createDownloadJob() - ClientProtocolException: " + e);
			Log.v(TAG, "createDownloadJob() - ClientProtocolException: " + e);
			showToastWithText("Failed to download file");
        }
        
		return jobId;
	}
		
	/**
	 * Polls fgs for a newly created job to download the field.
	 * @param url
	 * @param jobId
	 * @param objectId 
	 * @return Download url of the field file, or null
	 */
	private String pollJob(String url, int jobId, String objectId) {
        HttpClient client = new DefaultHttpClient();
        String downloadUrl = null;
        if (url.endsWith("/")) {
        	  url = url.substring(0,url.length()-1);
        	}
        // Check if job had completed the download
        HttpGet jobStateRequest = new HttpGet(url + "/api/v2/observationsapp/android/field/get_job_state?jobId=" + jobId);
        // count limits the loop to 100 polls. With the 10000 ms sleep, the wait before giving up
        // is about 1000 seconds.
        int count = 0;
        int iJobState = 0;
        
        try {
        	handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Waiting for job.\nThis will take a few moments..."));
	        // The loop ends as soon as job_state is 3 or more. The sleep still runs once after the
	        // final poll, so even a finished job returns about ten seconds later.
	        while (iJobState < 3 && count < 100) {
	            StringBuilder builder = new StringBuilder();
	            HttpResponse response = client.execute(jobStateRequest);
	            if (response.getStatusLine().getStatusCode() == 200) {
	            	//Reading the response
	            	InputStream content = response.getEntity().getContent();
	            	BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	                //Reading response to String builder
	            	String s = "";
	            	while ((s = buffer.readLine()) != null) {
	            		builder.append(s);
	            	}
	                JSONObject json = new JSONObject (builder.toString());
	                
	                // A status other than 1 leaves iJobState unchanged, so polling simply goes on.
	                int iStatus = json.getInt("status");
	                
	                Log.e(TAG, "Status: " + iStatus);
	                
	                if (iStatus == 1) {
		                iJobState = json.getInt("job_state");
		                
		                Log.e(TAG, "jobState: " + iJobState);
		                
		                if (iJobState == 3) {
			                // downloadUrl is set before the images are handled. An exception in
			                // the image steps below still returns this url, and the field CSV is
			                // still downloaded.
			                downloadUrl = json.getString("storage_location");

			                String downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

			                String images_zip_file_url = json.getString("images_zip_file");
			                // The images go to the public Downloads folder under
			                // objectId/scale_images. mkdirs creates any missing parents, and its
			                // result is not checked.
			                File scale_folder = new File(downloadsDirectory + "/" + objectId + "/" + "scale_images");
			                scale_folder.mkdirs();
			                File f = new File(scale_folder, "scale_images.zip");

			                String file_path = f.getAbsolutePath();
			                Utils.downloadZipFile(images_zip_file_url, f);

			                // The unpack result is only logged. The code below reads the images
			                // and scale_images.csv from the zip's own folder.
			                Log.d(TAG, "pollJob: unzip scale images = " + Utils.unpackZip(file_path));


			                File zipFile = new File(file_path);
			                File imagesDir = zipFile.getParentFile();
			                File list[] = imagesDir.listFiles();
			                Log.d("Files", "Size: "+ list.length);


			                // We can even print filename
			                for (int i = 0; i < list.length; i++) {
			                	Log.d("Files", "FileName:" + list[i].getName());  	
			                }
			                File csv = new File(imagesDir, "scale_images.csv");
			                // The CSVReader uses ',' as separator and '"' as quote and skips 0
			                // lines, so the header row is skipped by the counter i instead.
			                CSVReader reader = new CSVReader(new FileReader(csv.getAbsolutePath()), ',', '"', 0);

			                //Read CSV line by line; the first line is the header
			                String[] nextLine;
			                int i = 0 ;
			                while ((nextLine = reader.readNext()) != null) {
			                    System.out.println(nextLine[0] + nextLine[1] + "etc...");
			                    // Each data row renames column 0 to column 1, an underscore,
			                    // column 2 and ".jpg". For example, the row a.jpg,P1,3 renames
			                    // a.jpg to P1_3.jpg.
			                    if(i != 0){
			                    	File from = new File(imagesDir,nextLine[0]);
			                    	File to = new File(imagesDir,nextLine[1] +"_"+nextLine[2]+ ".jpg");
			                    	// Both names are resolved against imagesDir, and a row whose
			                    	// source or target would land outside that folder, such as one
			                    	// with "../", is only logged and skipped.
			                    	if (isInsideDir(imagesDir, from) && isInsideDir(imagesDir, to)) {
			                    		Utils.renameFileName(from, to);
			                    		Log.e("Rename","success");
			                    	} else {
			                    		Log.e("Rename","skipped: " + nextLine[0]);
			                    	}
			                    }
			                    i++;
			                }
		            	}
	                }
	            } else {
		                Log.e("Getter", "Failed to download file");
		        }
	            // Wait before polling again
	            count += 1;
	            // An interrupt here is caught below. It sets a failure status but returns whatever
	            // downloadUrl already holds.
	            Thread.sleep(10000);
	        }
            handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
        } catch (ClientProtocolException e) {
        	returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("pollJob() - ClientProtocolException: " + e);
			Log.v(TAG, "pollJob() - ClientProtocolException: " + e);
        } catch (IOException e) {
        	returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("pollJob() - IOException: " + e);
			Log.v(TAG, "pollJob() - IOException: " + e);
        } catch (JSONException e) {
        	returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("pollJob() - JSONException: " + e);
			Log.v(TAG, "pollJob() - JSONException: " + e);
        } catch( InterruptedException e ) {
        	returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("pollJob() - InterruptedException: " + e);
			Log.v(TAG, "pollJob() - InterruptedException: " + e);
        }
        
		return downloadUrl;
	}
	
	private void getField(HttpGet request) {
		Log.v(TAG, "Starting: getField()");
		
		try {
			// Create temp file and download
			File file = File.createTempFile("field", ".csv", PhenomApp.getContext().getExternalFilesDir(null));
			// createField runs only when the whole body was written. Its boolean result is not
			// used, because field and returnValue carry the outcome.
			if (getFieldFromWeb(request,file)) {
				// Create field if file downloaded ok
				if (file != null) {
					createField(file);
				}
			}
		} catch (IOException e) {
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("getField() - IOException: " + e);
			Log.v(TAG, "getField() - IOException: " + e);
		}
	}
	
	private boolean getFieldFromWeb(HttpGet request, File file) {
		Log.v(TAG, "Starting: getFieldFromWeb()");
		
		boolean importOk = true;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Sending request"));
			HttpResponse response = httpclient.execute(request);
			
			// Every non-200 reply sets importOk to false. A 404 gets a fixed message, a 500 keeps
			// the server's body, and any other code gets a generic message.
			if(response.getStatusLine().getStatusCode() != 200) {
				if (response.getStatusLine().getStatusCode() == 404) {
					returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
					returnValue.setMessage("getFieldFromWeb() - Error: Failed to download field url not found");
					Log.v(TAG, "getFieldFromWeb() - Error: Failed to download field. Status: 404 - Not found.");
				} else if (response.getStatusLine().getStatusCode() == 500 ) {
		            StringBuilder builder=new StringBuilder();
		            
		            // For a 500 reply, the body is read up to its declared content length, or to its
		            // end if that comes first, and kept as the failure message, so the server's error
		            // text reaches the caller.
		            int len = (int)response.getEntity().getContentLength();
		            int l;
		            int readLen = 0;
		            char[] tmp = new char[0x1000];
		            InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());
		            // When the content length is unknown (-1), this loop never runs and the 500
		            // message is empty. A read of 0 characters simply tries again.
		            while (readLen < len) { 
		              l = isr.read(tmp, 0, 0x1000);
		              if (l > 0) {
		                builder.append(tmp, 0, l);
		                readLen += l;
		              } else if (l < 0) {
		                break;
		              }
		            }
		            returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
		            returnValue.setMessage(builder.toString());
		            
					Log.v(TAG, "getFieldFromWeb() - Error: Failed to download field. Status: 500 - Internal server error.");
					Log.v(TAG, builder.toString());
				} else {
					returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
					returnValue.setMessage("getFieldFromWeb() - Error: Failed to download field.");
					Log.v(TAG, "getFieldFromWeb() - Error: Failed to download field. Status: " + response.getStatusLine().getStatusCode() + ".");
				}
				
				importOk = false;
			} else {
				// Open output stream
				FileOutputStream out = FileIO.openOutputStream(file);

				// The value is -1 when the server sends no length, and it becomes the progress
				// total in the NEW_TASK message below.
				int contentLength = (int)response.getEntity().getContentLength();
				handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
			
				handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, contentLength, 0, "Downloading file"));
			
				byte[] buf = new byte[4096];
				InputStream is = response.getEntity().getContent();
				int totalLen = 0;
				try {
					//write the output file; with no content length (-1), up to the end of the stream
					while (contentLength < 0 || totalLen < contentLength) {
						int n = is.read(buf, 0, 4096);
						if (n > 0) {
							out.write(buf, 0, n);
							totalLen = totalLen + n;
							// Each progress message carries the running byte total. For example,
							// 10000 bytes read in full 4096-byte chunks report 4096, 8192 and then
							// 10000.
							handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, totalLen, 0));
						} else if (n < 0 && contentLength < 0) {
							break;
						} else if (n < 0) {
							throw new IOException("Unexpected end of stream");
						}
					}
				} finally {
					// The finally block closes both streams on success and on error. A partial
					// file stays on disk after a failure.
					is.close();
					out.flush();
					out.close();
				}
			}
		}  catch (ClientProtocolException e) {
			importOk = false;
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("getFieldFromWeb() - ClientProtocolException: " + e);
			Log.v(TAG, "getFieldFromWeb() - ClientProtocolException: " + e);
		} catch (IOException e) {
			importOk = false;
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("getFieldFromWeb() - IOException: " + e);
			Log.v(TAG, "getFieldFromWeb() - IOException: " + e);
		}
		
		return importOk;
	}
	
	/**
	 * Extracts every zip entry into destDir and returns the last entry whose name ends in ".csv"
	 * or ".CSV", or null. Any error sets a failure status and returns the csv entry found before
	 * it, if any.
	 */
	public File unzipField(File file, File destDir) {
		Log.v(TAG, "Starting: unzipField()");
		
		File csvFile = null;
		
		try {
			// Open zip file
			FileInputStream fis = FileIO.openInputStream(file);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			
			int count;
			byte data[] = new byte[4096];
			
			// Read zip input streams
			handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Unziping file"));
			while((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				Log.v(TAG, "  file: " + entryName);
				File entryFile = new File(destDir, entryName);
				// Entries whose path resolves outside destDir, for example "../x.csv", abort the
				// whole extraction with an IOException.
				if (!isInsideDir(destDir, entryFile)) {
					throw new IOException("Zip entry outside destination directory: " + entryName);
				}
				
				// Remember the csv file to return it
				if (entryName.endsWith(".csv") || entryName.endsWith(".CSV")) {
					csvFile = entryFile;
				}
				
				// Open output stream
				FileOutputStream fos = FileIO.openOutputStream(entryFile);
				
				// Unzip the file
				while((count = zis.read(data)) != -1) {
					fos.write(data, 0, count);
				}
				
				fos.close();
				zis.closeEntry();
			}
			
			zis.close();
			handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
		} catch (ClientProtocolException e) {
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("unzipField() - ClientProtocolException: " + e);
			Log.v(TAG, "unzipField() - ClientProtocolException: " + e);
		} catch (IOException e) {
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			returnValue.setMessage("unzipField() - IOException: " + e);
			Log.v(TAG, "unzipField() - IOException: " + e);
		}
		
		return csvFile;
	}
	
	private static boolean isInsideDir(File dir, File f) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison.
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is appended so that a sibling such as "imagesX" does not pass as inside
		// "images". The directory itself also fails, since its path lacks the trailing separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	private boolean createField(File file) {
		Log.v(TAG, "Starting: createField()");
		
		boolean createOk = true;
		// The stored copy is deleted before the read, so it is gone whether or not the new file
		// parses.
		if (replacedField != null) {
			replacedField.delete();
		}
		field = fieldCSVReader.read(file, handler, plantsOnly);
		
		if (field != null) {
			// The level passed to downloadField is stored on the parsed field. The OK status here
			// replaces any failure recorded earlier by the image steps.
			field.setLevel(level);
			returnValue.setStatusCode(StatusCode.STATUS_OK);
		} else {
			createOk = false;
			returnValue.setStatusCode(StatusCode.STAUTS_FAIL);
			// On a parse failure, the message comes from the reader's own error text.
			returnValue.setMessage(fieldCSVReader.getError());
		}
		
		return createOk;
	}
	
	public void deleteField() {
		Log.v(TAG, "Starting: deleteField()");
		
		// Removal is left to the same reader instance that parsed the field.
		fieldCSVReader.deleteField();
	}
}
