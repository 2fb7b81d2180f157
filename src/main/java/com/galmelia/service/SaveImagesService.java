/*
 * Uploads a field's images to a web server from a background intent service, skipping images the
 * server already has. onHandleIntent finds the field by the label in the intent and asks the
 * server for the image UUIDs it holds through getImagesGUID. It keeps only the local images whose
 * UUID is not in that list, zips them ten at a time into one reused file, and posts each zip with
 * uploadImagesZip. The run counts as successful only if every post gets a 200 reply. Status and
 * the final message go back through the ResultReceiver passed in the intent, and a local
 * notification reports the outcome.
 */
package com.galmelia.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.DatabaseHelper;
import com.galmelia.R;
import com.galmelia.SSOManager;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveImagesService extends OrmLiteIntentService<DatabaseHelper> {

	public static final String TAG = "SaveImagesService";
	/**
	 * Result codes for the caller's ResultReceiver: STATUS_RUNNING is sent once the field is
	 * found, and STATUS_FINISHED is sent at the end with a "result" string in the bundle.
	 */
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_PROGRESS = 1;
	public static final int STATUS_FINISHED = 2;

	public SaveImagesService() {
		super("SaveImagesService");
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Activity State: onDestroy()");
		super.onDestroy();
	}

	private List<Image> demoImages(Field field) {
		RuntimeExceptionDao<Image, Integer> imageRuntimeExceptionDao = getHelper().getImageDao();
		Observation iteratedObservation = field.getObservationsList().get(0);
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/23981";
		File file = new File(filePath);
		File[] listFile = file.listFiles();

		Log.d("Files", "Size: " + listFile.length);
		List <Image> newImagesList = new ArrayList<Image>();
		Image iteratedImage;
		for (int i = 0; i < listFile.length; i++ )
		{
			Log.d("Files", "FileName:" + listFile[i].getName());
			iteratedImage = new Image(iteratedObservation);
			iteratedImage.setFileUri(listFile[i].getAbsolutePath());
			int rows = imageRuntimeExceptionDao.createOrUpdate(iteratedImage).getNumLinesChanged();
			Log.d(TAG, "saveImageTransaction: " + rows);
			newImagesList.add(iteratedImage);
		}
		return newImagesList;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG, "Activity State: onHandleIntent()");

		boolean saveIsSuccessful = false;

		// The caller must supply a ResultReceiver under this key, because both status messages are
		// sent through it.
		ResultReceiver receiver = intent.getParcelableExtra("PARAM_RESULT_RECEIVER");
		Log.v(TAG, "onHandleIntent() - receiver: " + receiver.toString());
		Bundle bundle = new Bundle();

		// An unknown label gives a null field; the service then skips all network work and reports
		// failure.
		Field field = Field.getByLabel(intent.getStringExtra("PARAM_IN_FIELD"));
		if ( field != null ) {
			Log.v(TAG, "onHandleIntent() - Sending to receiver: STATUS_RUNNING");
			receiver.send(STATUS_RUNNING, Bundle.EMPTY);

			final String link = intent.getStringExtra("PARAM_IN_LINK");
			String username = intent.getStringExtra("PARAM_IN_USERNAME");
			String password = intent.getStringExtra("PARAM_IN_PASSWORD");

			List <Image> imagesToUpload;
			imagesToUpload = field.getImages();

			// An empty list comes back when the server can't be reached or answers badly, so then
			// every local image is treated as new.
			ArrayList<String> imagesGuidList = getImagesGUID(link, field.getFieldId(), username, password);
			RuntimeExceptionDao<Observation, Integer> observationRuntimeExceptionDao = getHelper().getObservationDao();
			RuntimeExceptionDao<Image, Integer> imageRuntimeExceptionDao = getHelper().getImageDao();

			List <Image> uploadImages = new ArrayList<Image>();
			// An image is uploaded only when its UUID matches none of the server's UUIDs, compared
			// by exact string equality.
			for (Image image: imagesToUpload) {
				String imageGuid = image.getUuid();
				boolean isImageAlreadyPresent = false;
				for (String uuidFromServer: imagesGuidList)	{
					if (imageGuid.equals(uuidFromServer))	{
						isImageAlreadyPresent = true;
					}
				}
				if (!isImageAlreadyPresent)	{
					uploadImages.add(image);
					// Reloads the image and its observation from the database before they are
					// zipped, so the zip gets the stored row values.
					imageRuntimeExceptionDao.refresh(image);
					Observation iteratedObservation = image.getObservation();
					observationRuntimeExceptionDao.refresh(iteratedObservation);
				}
			}

			// With no new image there is nothing to fail.
			saveIsSuccessful = true;
			if (uploadImages.size() > 0) {
				// Upload the images as zip files of up to chunkSize images each
				int chunkSize = 10;
				// Chunks are taken by index, for example with 23 new images: i=0 covers 0..9, i=1
				// covers 10..19, i=2 covers 20..22 (Math.min caps the end at 23), and i=3 stops
				// the loop because 30 is not below 23.
				for (int i = 0; i * chunkSize < uploadImages.size(); i++) {
					File path = new File(getFilesDir(), "PhenomeApp");
					if (!path.exists()) {
						path.mkdirs();
					}
					// Every chunk is written to the same images.zip path, so each chunk is
					// uploaded before the next one overwrites the file.
					String zipFile = path.getPath() + File.separator + "images.zip";

					// Copies the subList view into its own list before turning it into the array
					// that zipImages takes.
					List <Image> chunkUploadList = new ArrayList<Image>(uploadImages.subList(i * chunkSize, Math.min((i + 1) * chunkSize, uploadImages.size())));
					try {
						Utils.zipImages(chunkUploadList.toArray(new Image[chunkUploadList.size()]), zipFile);
						// The upload call comes first in the && so it still runs for later chunks
						// after an earlier chunk has failed; the flag stays false once any chunk
						// fails.
						saveIsSuccessful = uploadImagesZip(zipFile, link, field.getFieldId(), username, password) && saveIsSuccessful;
					} catch (Exception e) {
						// A failure to zip or upload counts against the whole run, but the loop
						// goes on with the next chunk.
						saveIsSuccessful = false;
						e.printStackTrace();
					}
				}
			}

		} else {
			Log.v(TAG, "onHandleIntent() - Error: field is null");
		}

		// Construct our result to send back to the activity
		String resultTitle;

		// saveIsSuccessful can only be true when the field was found, so field is not null in this
		// branch.
		if ( saveIsSuccessful )	{
			resultTitle = field.getLabel() + " : " + getText(R.string.save_images_success).toString();
			Utils.showLocalNotification(SaveImagesService.this, getResources().getString(R.string.image_upload), getResources().getString(R.string.images_upload_sucess));
		} else {
			Utils.showLocalNotification(SaveImagesService.this, getResources().getString(R.string.image_upload), getResources().getString(R.string.images_upload_failure));
			if ( field != null ) {
				resultTitle = field.getLabel() + " : " + getText(R.string.save_images_fail).toString();
			} else {
				resultTitle = getText(R.string.save_images_fail).toString();
			}
			resultTitle += ". 0 images failed to load.";
		}

		Log.v(TAG, "onHandleIntent() - Sending to receiver: STATUS_FINISHED");

		bundle.putString("result", resultTitle);
		receiver.send(STATUS_FINISHED, bundle);
		// Sends the final result to the receiver before the service stops itself.
		stopSelf();
	}

	/**
	 * Fetches the UUIDs of the images the server already holds for the field and returns them as
	 * strings. The list is filled only when the HTTP status is 200 and the JSON "status" is 1;
	 * every other case, including a thrown exception, returns an empty list. Array entries that
	 * fail to read are logged and skipped.
	 */
	private ArrayList<String> getImagesGUID(String link, String fieldId, String username, String password) {
		String requestUrlString = null;
		JSONArray images_guid_list = null;
		HttpClient client;
		client = new DefaultHttpClient();

		// Removes one trailing slash so the API path is not joined with a double slash.
		if (link.endsWith("/")) {
			link = link.substring(0, link.length() - 1);
		}
		requestUrlString = link + "/api/v2/observationsapp/android/field/get_images_guid_list" + "?" + "PHN-FieldId" + "=" + fieldId;
		HttpGet request = new HttpGet(requestUrlString);

		try {
			StringBuilder sb = new StringBuilder();
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				JSONObject json = new JSONObject(sb.toString());
				// The JSON "status" reuses the HTTP status variable; only the value 1 means the
				// images_guid_list array is present to read.
				status = json.getInt("status");
				Log.e(TAG, "Status: " + status);
				if (status == 1) {
					images_guid_list = json.getJSONArray("images_guid_list");
					Log.e(TAG, "images_guid_list: " + images_guid_list);
				}
			} else {
				Log.e( "Getter", "Failed to download file" );
			}
		} catch (ClientProtocolException e) {
			Log.v(TAG, "getImagesGUID() - ClientProtocolException: " + e);
		} catch (IOException e) {
			Log.v(TAG, "getImagesGUID() - IOException: " + e);
		} catch (JSONException e) {
			Log.v(TAG, "getImagesGUID() - JSONException: " + e);
		}

		ArrayList<String> guidList = new ArrayList<String>();
		if (images_guid_list != null) {
			int nCount = images_guid_list.length();
			for (int i = 0; i < nCount; i++) {
				try {
					guidList.add(images_guid_list.get(i).toString());
				} catch (JSONException e) {
					Log.v(TAG, "getImagesGUID() - JSONException: " + e);
				}
			}
		}

		return guidList;
	}

	/**
	 * Posts one zip file as the request body, with the field id and credentials in PHN-* headers.
	 * It returns true only when the server replies with status 200; any exception is logged and
	 * gives false.
	 */
	private boolean uploadImagesZip(String zipFileName, String link, String fieldId, String username, String password) {

		RuntimeExceptionDao<Observation, Integer> observationRuntimeExceptionDao = getHelper().getObservationDao();
		RuntimeExceptionDao<Image, Integer> imageRuntimeExceptionDao = getHelper().getImageDao();

		String url;
		if (link.endsWith("/")) {
			url = link.substring(0, link.length() - 1);
		} else {
			url = link;
		}
		url += "/api/v2/observationsapp/android/field/upload_compressed_images";

		// try and get a session token before posting
		String token = SSOManager.getInstance().getSsoToken();
		// The SSO token is appended as a query parameter only when there is one and it is not
		// empty; without it the request depends on the username and password headers.
		if ((token != null) && !TextUtils.isEmpty(token)) {
			url += "?token=" + token;
		}

		// Now post the results
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("PHN-FieldId", fieldId);
		httpPost.addHeader("PHN-Username", username);
		httpPost.addHeader("PHN-Password", password);
		File file = new File(zipFileName);
		FileEntity entity = new FileEntity(file, "application/zip");
		httpPost.setEntity(entity);

		HttpClient httpClient = new DefaultHttpClient();
		boolean saveStatus = false;
		try {
			// Saved only on a 200 reply.
			saveStatus = httpClient.execute(httpPost).getStatusLine().getStatusCode() == 200;
		} catch ( Exception e ) {
			Log.v(TAG, "onHandleIntent() - Exception (" + e.getMessage() + ")");
		}
		return saveStatus;
	}

	private boolean uploadImage(Image image, String link, String fieldId, String username, String password) {

		RuntimeExceptionDao<Observation, Integer> observationRuntimeExceptionDao = getHelper().getObservationDao();
		RuntimeExceptionDao<Image, Integer> imageRuntimeExceptionDao = getHelper().getImageDao();
		imageRuntimeExceptionDao.refresh(image);
		Observation observation = image.getObservation();
		observationRuntimeExceptionDao.refresh(observation);

		File imageFile = image.getFile();
		if (imageFile.exists()) {
			String entityUuid = null;
			Observation imageObservation = image.getObservation();
			entityUuid = imageObservation.getUuid();

			String imageUuid = null;
			imageUuid = image.getUuid();

			String url;
			if (link.endsWith("/")) {
				url = link.substring(0, link.length() - 1);
			} else {
				url = link;
			}
			url += "/api/v2/observationsapp/android/field/upload_images";

			// try and get a session token before posting
			String token = SSOManager.getInstance().getSsoToken();
			if ((token != null) && !TextUtils.isEmpty(token)) {
				url += "?token=" + token;
			}

			// Now post the results
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("PHN-FieldId", fieldId);
			httpPost.addHeader("PHN-EntityUuid", entityUuid);
			httpPost.addHeader("PHN-ImageUuid", imageUuid);
			httpPost.addHeader("PHN-Username", username);
			httpPost.addHeader("PHN-Password", password);
			FileEntity entity = new FileEntity(imageFile, "image/jpeg");
			httpPost.setEntity(entity);

			HttpClient httpClient = new DefaultHttpClient();
			try {
				httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				Log.v(TAG, "onHandleIntent() - ClientProtocolException: " + e);
			} catch (IOException e) {
				Log.v(TAG, "onHandleIntent() - IOException: " + e);
			} catch ( Exception e ) {
				Log.v(TAG, "onHandleIntent() - Exception (" + e.getMessage() + ")");
			}
		}
		return false;
	}
}
