/*
 * Downloads a field's images from a server in one HTTP POST and stores each one as an Image
 * attached to the matching plot observation. Both public entry points reset the shared returnValue
 * and field, then hand a prepared request to getImages. getImages reads the reply as a series of
 * records, each a 512-byte slash-separated header followed by that many image bytes. Progress goes
 * to the ProgressHandler, so setHandler must be called before either download, or the first
 * sendMessage throws NullPointerException. The outcome is left in returnValue for the caller to
 * read through getReturnValue once the call returns.
 */
package com.galmelia.downloads;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.utils.ReturnValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Downloads the images of a field.
 *
 */
public class ImagesDownloader {

    public static final String TAG = "ImagesDownloader";

    /**
     * Field whose observations receive the images; set by each download call and used in the
     * observation query.
     */
    private Field field;


    /**
     * Both DAOs are fetched from the database helper at the start of every getImages call, so they
     * are only meaningful during a download.
     */
    private RuntimeExceptionDao<Image, Integer> imageDao = null;
    private RuntimeExceptionDao<Observation, Integer> observationDao = null;
    /**
     * Result of the latest download; it starts as STATUS_UNKNOWN and getImages moves it to
     * STATUS_OK or STAUTS_FAIL, except when an unchecked exception escapes.
     */
    private ReturnValue returnValue;
    private ProgressHandler handler;

    public ReturnValue getReturnValue() {
        return returnValue;
    }

    public void setHandler(ProgressHandler handler) {
        this.handler = handler;
    }


    /**
     * Posts to a fixed endpoint with no form body, so no field code or credentials are sent; the
     * field is still needed to attach the images.
     */
    public void downloadSampleImages(Field field) {
        this.field = field;
        returnValue = new ReturnValue(ReturnValue.StatusCode.STATUS_UNKNOWN, "");

        HttpPost httppost = new HttpPost("http://updates.example/mobile/tu8ad32Zazas.b");
        getImages(httppost);
    }

    public void downloadImages(String serverUrl, Field field, String username, String password) {
        this.field = field;
        returnValue = new ReturnValue(ReturnValue.StatusCode.STATUS_UNKNOWN, "");
        // A null field is sent as an empty code.
        String code = field == null ? "" : field.getLabel();

        HttpPost httppost = new HttpPost(serverUrl + "/get_field_images");

        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Form fields are posted URL-encoded as UTF-8, and getImages parses the reply as the image
        // stream.
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        } catch (UnsupportedEncodingException ex) {

        }
        getImages(httppost);
    }

    private void getImages(HttpPost httppost) {
        Log.v(TAG, "getImages()");

        // The helper obtained here is released in the finally block below, so every getHelper is
        // paired with one releaseHelper even on failure.
        final DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        imageDao = helper.getImageDao();
        observationDao = helper.getObservationDao();

        // Create a new HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // Execute HTTP Post Request
            handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, 1, 0, "Sending request"));
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {

                // The content length drives both the loop and the progress bar; if the server
                // sends none, getContentLength is negative, the loop body never runs and the call
                // still ends with STATUS_OK. The int cast wraps for bodies over 2 GB.
                int size = (int) response.getEntity().getContentLength();

                final InputStream is = response.getEntity().getContent();


                // Progress is measured in bytes: the handler divides each DONE_TASKS total by this
                // size, so 500 of 2000 bytes shows 25.
                handler.sendMessage(handler.obtainMessage(ProgressHandler.NEW_TASK, size, 0, "Downloading images"));

                int total = 0;

                // total counts header and image bytes alike, so the loop ends once the declared
                // length has been consumed.
                while (total < size) {
                    try {

                        // each image is preceded by a 512-byte header "/size/plotId/phnId/uuid/name"
                        int sizeInfo = 512;
                        final byte[] dataInfo = new byte[sizeInfo];
                        int sizeInfoReceived = 0;
                        // read may return fewer bytes than asked for, so this loops until the full
                        // 512-byte header is in; a return of 0 simply retries.
                        while (sizeInfoReceived < sizeInfo) {
                            int counterDataInfo = is.read(dataInfo, sizeInfoReceived, sizeInfo - sizeInfoReceived);
                            if (counterDataInfo > 0) {
                                total += counterDataInfo;
                                sizeInfoReceived += counterDataInfo;
                            } else if (counterDataInfo < 0) {
                                throw new IOException("Unexpected end of stream");
                            }
                        }
                        // The header begins with a slash, so element 0 is empty and the fields
                        // start at index 1; "/2048/7/3/abc/leaf.jpg" gives size 2048, plotId 7 and
                        // phnId 3. A malformed header throws an unchecked exception that leaves
                        // this method past its IOException handler.
                        String[] sizesInfo = new String(dataInfo).split("/");

                        int sizeFile = Integer.parseInt(sizesInfo[1]);
                        final int plotId = Integer.parseInt(sizesInfo[2]);
                        final int phnId = Integer.parseInt(sizesInfo[3]);
                        final String uuid = sizesInfo[4];
                        String imageName = sizesInfo[5];

                        // The whole image is buffered in memory, at the size the header gives.
                        final byte[] dataFile = new byte[sizeFile]; //content of one image file
                        int sizeFileReceived = 0;
                        while (sizeFileReceived < sizeFile) {
                            int counterDataFile = is.read(dataFile, sizeFileReceived, sizeFile - sizeFileReceived);
                            if (counterDataFile > 0) {
                                total += counterDataFile;
                                sizeFileReceived += counterDataFile;
                            } else if (counterDataFile < 0) {
                                throw new IOException("Unexpected end of stream");
                            }
                        }


                        try {
                            // Looks up the first observation of this field located on a plot whose
                            // phnId column equals the header's plot id.
                            QueryBuilder<Observation, Integer> queryBuilder = observationDao.queryBuilder();
                            queryBuilder.where().eq("field_id", new SelectArg(field)).and().eq("phnId", new SelectArg(plotId)).
                                    and().eq("physicalLocation", new SelectArg(Observation.PhysicalLocation.PLOT));

                            Observation observation = observationDao.queryForFirst(queryBuilder.prepare());

                            // Images with no matching observation are still read in full and then
                            // dropped, which keeps the stream aligned on the next header.
                            if (observation != null) {
                                Image image = new Image(observation);

                                // The database row is created only after the file is saved; on
                                // failure the Image's delete is called instead.
                                if (image.saveFile(dataFile, imageName)) {
                                    image.setPhnId(phnId);
                                    image.setUuid(uuid);
                                    imageDao.create(image);
                                } else { //problem with saving image
                                    image.delete();
                                }

                                // Runs whether or not the save succeeded, so the plot's image
                                // count is refreshed for every matched record.
                                image.getPlot().setImagesCount();
                            }

                        } catch (SQLException ex) { //query failed, skip this image
                        }

                        // Reports cumulative bytes once per record, not once per read.
                        handler.sendMessage(handler.obtainMessage(ProgressHandler.DONE_TASKS, total, 0));
                    } catch (Throwable e) {
                        // Closes the stream before rethrowing, so a failure mid-record does not
                        // leave the response open; IOExceptions then reach the handler below.
                        is.close();
                        throw e;
                    }
                }

                is.close();
                // Only reached after all declared bytes were read, so STATUS_OK means every record
                // was at least parsed.
                returnValue.setStatusCode(ReturnValue.StatusCode.STATUS_OK);


            } else if (response.getStatusLine().getStatusCode() == 404) {
                returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
                returnValue.setMessage("getImages() - Error: Failed to download file url not found");
                Log.v(TAG, "getImages() - Error: Failed to download file url not found");
            } else if (response.getStatusLine().getStatusCode() == 500) {
                StringBuilder message = new StringBuilder();
                // A 500 reply carries error text; it is read in 4096-char chunks until the
                // declared length is reached or the stream ends, and it becomes the returned
                // message.
                int size = (int) response.getEntity().getContentLength();

                final char[] data = new char[4096];

                InputStreamReader inputStreamReader = new InputStreamReader(response.getEntity().getContent());


                int counter = 0;
                while (counter < size) {
                    int number = inputStreamReader.read(data, 0, data.length);
                    if (number > 0) {
                        message.append(data, 0, number);
                        counter += number;
                    } else if (number < 0) {
                        break;
                    }

                }

                returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
                returnValue.setMessage(message.toString());
                Log.v(TAG, "getImages() - Error: Failed to download file.");
                Log.v(TAG, message.toString());
            } else {
                returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
                returnValue.setMessage("getImages() - Error: Failed to download file.");
                Log.v(TAG, "getImages() - Error: Failed to download file");
            }
        } catch (ClientProtocolException e) {
            // Transport and protocol failures are reported through returnValue rather than thrown
            // to the caller.
            returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
            returnValue.setMessage("getImages() - ClientProtocolException: " + e);
            Log.v(TAG, "getImages() - ClientProtocolException: " + e);
        } catch (IOException e) {
            returnValue.setStatusCode(ReturnValue.StatusCode.STAUTS_FAIL);
            returnValue.setMessage("getImages() - IOException: " + e);
            Log.v(TAG, "getImages() - IOException: " + e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

}
