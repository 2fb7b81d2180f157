/*
 * Downloads a zipped field with an HTTP POST, unpacks it into a temporary directory, and builds a
 * Field from the CSV file in the archive. Both download methods build a request and pass it to
 * getField, which runs the download, the unzip and the CSV parse in that order and then deletes
 * the temporary files. Progress goes to the ProgressHandler as NEW_TASK messages, whose arg1 is
 * the task size, and DONE_TASKS messages, whose arg1 is the amount done so far. Failures are
 * written to the shared returnValue, which callers read through getReturnValue() after a call.
 */
package com.galmelia.downloads;

import android.util.Log;

import com.galmelia.PhenomApp;
import com.galmelia.csv.FieldCSVReader;
import com.galmelia.data.Field;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.ReturnValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ZipFieldDownloader {
	
	public static final String TAG = "ZipFieldDownloader";
	
	/**
	 * Assigned only in createField, so the download methods return the last Field this instance
	 * parsed, or null if it has parsed none.
	 */
	private Field field = null;
	/**
	 * Keeps the error text that createField copies into returnValue when parsing fails;
	 * deleteField also goes through it.
	 */
	private FieldCSVReader fieldCSVReader = new FieldCSVReader();
	
	private ProgressHandler handler = null;
	
	/**
	 * Starts as STATUS_UNKNOWN. Only a successful createField sets STATUS_OK, and each failure
	 * path overwrites both the code and the message.
	 */
	private ReturnValue returnValue = new ReturnValue(ReturnValue.StatusCode.STATUS_UNKNOWN, "");
	
	public ZipFieldDownloader(ProgressHandler handler)
	{
		this.handler = handler;
	}
	
	public ReturnValue getReturnValue()
	{
		return returnValue;
	}
	
	/**
	 * Downloads the sample field.
	 * 
	 * @return a Field.
	 */
	public Field downloadSampleField() {
		Log.v(TAG, "Starting: downloadSampleField()");
		HttpPost post = new HttpPost("http://updates.example/mobile/zupru3adre59.z");
		// The sample request carries no form fields; getField records the outcome in returnValue.
		getField(post);		
		return(field);
	}

	public Field downloadField(String url, String code, String username,
			String password) {
		Log.v(TAG, "Starting: downloadField()");
		// The path is appended as is, so url is expected to be a base address with no trailing
		// slash.
		url += "/get_study_zip";
		HttpPost post = new HttpPost(url);
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("code", code));
		values.add(new BasicNameValuePair("username", username));
		values.add(new BasicNameValuePair("password", password));
		// images and history are always sent as 1 and 0; only the code and the credentials change
		// from call to call.
		values.add(new BasicNameValuePair("images", "1"));
		values.add(new BasicNameValuePair("history", "0"));
		try {
			// If the encoding is rejected, the post goes out with no body and the server's reply
			// decides the outcome.
			post.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "downloadField() - UnsupportedEncodingException: " + e);
		}
		getField(post);		
		return(field);		
	}
	
	/**
	 * Order matters here. The zip must be fully written before it is unzipped, and the unzip
	 * directory is deleted only after createField, because the CSV being parsed lives inside it. A
	 * failed download returns early, so returnValue keeps the error set by getFieldFromWeb.
	 */
	private void getField(HttpPost post)
	{
		Log.v(TAG, "Starting: getField()");
		try {
			File tempDir = PhenomApp.getContext().getFilesDir();
			File zipFile = File.createTempFile("field", ".zip", tempDir);
			File unzipDir = FileIO.createTempDir(tempDir);
			
			if(!getFieldFromWeb(post, zipFile))
			{
				return;
			}
			
			File csvFile = null;
			csvFile = unzipField(zipFile, unzipDir);
			zipFile.delete();

			// csvFile is null when the archive has no .csv or .CSV entry, or when unzipping
			// failed; in that case no Field is built.
			if(csvFile != null)
			{
				createField(csvFile);
			}
			
			FileIO.deleteDir(unzipDir);
		} catch (IOException e) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage("getField()" + " - IOException: " + e);					
			Log.v(TAG, "getField()" + " - IOException: " + e);
		}
	}
	
	/**
	 * Returns true only for an HTTP 200 response whose body was fully written to zipFile. Every
	 * other outcome stores a message in returnValue and returns false.
	 */
	private boolean getFieldFromWeb(HttpPost post, File zipFile)
	{
		Log.v(TAG, "Starting: downloadField()");
		HttpClient httpClient = new  DefaultHttpClient();
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		boolean returnCode = true;

		try {
			handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Sending request"));
			HttpResponse response = httpClient.execute(post);

			if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				outputStream = FileIO.openOutputStream(zipFile);

				// The content length is -1 when the server sends none, and the int cast keeps it
				// as -1.
				int length = (int)response.getEntity().getContentLength();
				int dloaded = 0;

				handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
				// If reads return full blocks, a 10000-byte body arrives as 4096, 4096 and 1808
				// bytes, so DONE_TASKS reports 4096, 8192 and 10000 against a total of 10000.
				handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, length, 0, "Downloading file"));
				byte dataIn[] = new byte[4096];

				inputStream = response.getEntity().getContent();
				try {						
					int size = 1;

					// With no content length (-1), up to the end of the stream
					while(length < 0 || dloaded < length)
					{
						// read may return fewer than 4096 bytes; a result of 0 just loops again.
						size = inputStream.read(dataIn, 0, 4096);

						if(size > 0)
						{
							outputStream.write(dataIn, 0, size);
							dloaded += size;
							handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, dloaded, 0));
						}
						else if(size < 0 && length < 0)
						{
							break;
						}
						else if(size < 0)
						{
							throw new IOException("Unexpected end of stream");
						}
					}
				} catch (Throwable e) {
					// Both streams are closed before rethrowing. The IOException then reaches the
					// outer catch, which marks the download as failed.
					inputStream.close();
					outputStream.flush();
					outputStream.close();
					throw e;
				}

				// A failure while closing after a complete download is reported but keeps the result
				try {
					inputStream.close();
					outputStream.flush();
					outputStream.close();
				} catch (ClientProtocolException e) {
					returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
					returnValue.setMessage("downloadField()" + " - ClientProtocolException: " + e);
					Log.v(TAG, "downloadField()" + " - ClientProtocolException: " + e);
				} catch (IOException e) {
					returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
					returnValue.setMessage("downloadField()" + " - IOException: " + e);
					Log.v(TAG, "downloadField()" + " - IOException: " + e);
				}
			}
			else
			{
				// A 500 response carries the server's error text, and that text becomes the
				// returnValue message.
				if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
				{
					StringBuilder sb = new StringBuilder();
					int length = (int)response.getEntity().getContentLength();
					final int BLOCK_SIZE = 4096;
					char dataIn[] = new char[BLOCK_SIZE];
					// The reader uses the platform default charset. With no content length (-1),
					// the loop below is skipped and the message stays empty.
					InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());          
					int dloaded = 0;
					int size = 0;

					while(dloaded < length)
					{
						size = isr.read(dataIn, 0, BLOCK_SIZE);

						if(size > 0)
						{
							sb.append(dataIn, 0, size);
							dloaded += size;
						}
						else if(size < 0)
						{
							break;
						}
					}
					isr.close();

					returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
					returnValue.setMessage(sb.toString());
					Log.v(TAG, "downloadField()" + " - Error: Failed to download field.");
					Log.v(TAG, sb.toString());
				}
				else
				{
					if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
					{
						returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
						returnValue.setMessage("downloadField()" + " - Error: Failed to download field url not found");
						Log.v(TAG, "downloadField()" + " - Error: Failed to download field url not found");
					}
					else {
						returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
						returnValue.setMessage("downloadField()" + " - Error: Failed to download field.");
						Log.v(TAG, "downloadField()" + " - Error: Failed to download field.");
					}
				}
				// Every non-200 branch ends here, so getField stops before unzipping.
				returnCode = false;
			}
		} catch (ClientProtocolException e) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage("downloadField()" + " - ClientProtocolException: " + e);					
			Log.v(TAG, "downloadField()" + " - ClientProtocolException: " + e);
			returnCode = false;
		} catch (IOException e) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage("downloadField()" + " - IOException: " + e);					
			Log.v(TAG, "downloadField()" + " - IOException: " + e);
			returnCode = false;
		}
		
		return(returnCode);
	}
	
	/**
	 * Writes each entry of zipFile under tempArea, keeping its relative path. Returns the last
	 * entry whose name ends in .csv or .CSV, or null if there is none or an IOException occurs.
	 */
	public File unzipField(File zipFile, File tempArea) {
		Log.v(TAG, "Starting: unzipField()");
		
		File csvFile = null;
		FileInputStream fileInputStream = null;
		
		try {
			fileInputStream = FileIO.openInputStream(zipFile);
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
			ZipEntry zipEntry = null;
			byte dataIn[] = new byte[4096];
			handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Unziping file"));
			// The trailing separator stops a sibling directory whose name only begins with
			// tempArea's name from passing the prefix test below. For example, an entry named
			// ../x.csv resolves outside the area and is skipped.
			String areaPath = tempArea.getCanonicalPath() + File.separator;
			
			while((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				File outputFile = null;
				String entryName = zipEntry.getName();
				Log.v(TAG, "  file: " + entryName);
				outputFile = new File(tempArea, entryName);

				// Skip entries that would be written outside the unzip area
				if(!outputFile.getCanonicalPath().startsWith(areaPath))
				{
					zipInputStream.closeEntry();
					continue;
				}
				
				// Mixed cases such as .Csv are not matched, and when there are several CSV entries
				// the last one wins.
				if((entryName.endsWith(".csv")) || (entryName.endsWith(".CSV")))
				{
					csvFile = outputFile;
				}
				
				FileOutputStream fileOutput = FileIO.openOutputStream(outputFile);
				int count = -1;

				// -1 marks the end of the current entry, not of the whole archive, so each entry
				// is copied on its own.
				while ((count = zipInputStream.read(dataIn)) != -1) {
					fileOutput.write(dataIn, 0, count);
				}

				fileOutput.close();
				zipInputStream.closeEntry();
			}
			

			zipInputStream.close();
			handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, 1, 0));
		} catch (ClientProtocolException e) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage("unzipField()" + " - ClientProtocolException: " + e);					
			Log.v(TAG, "unzipField()" + " - ClientProtocolException: " + e);
		} catch (IOException e) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage("unzipField()" + " - IOException: " + e);					
			Log.v(TAG, "unzipField()" + " - IOException: " + e);
		}
		
		return(csvFile);
	}
	
	/**
	 * On a null result from the reader, copies the reader's error text into returnValue; otherwise
	 * stores the Field and sets STATUS_OK.
	 */
	private boolean createField(File csvFile) {
		Log.v(TAG, "Starting: createField()");
		boolean returnCode = false;
		field = fieldCSVReader.read(csvFile, handler, false);
		if(field != null) {
			returnValue.setStatusCode(ReturnValue.StatusCode.STATUS_OK);
			returnCode = true;
		} else {
			returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
			returnValue.setMessage(fieldCSVReader.getError());
		}
		return(returnCode);
	}

	public void deleteField() {
		Log.v(TAG, "Starting: deleteField()");
		fieldCSVReader.deleteField();
	}
}
