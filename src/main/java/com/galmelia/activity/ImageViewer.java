/*
 * Shows one stored image with the names of its field and plot, and lets the user delete it.
 * onCreate looks the Image up from the IMAGE_ID extra, sets RESULT_CANCELED as the default result,
 * and places a code-built ImageView in the frame. onResume calls showImage, which reloads the
 * field and plot, shows their names and draws the thumbnail. Delete returns RESULT_OK with the
 * image id; Close and leaving any other way return RESULT_CANCELED.
 */
package com.galmelia.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.DatabaseHelper;
import com.galmelia.R;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Plot;
import com.galmelia.utils.PhnTitleBar;

public class ImageViewer extends OrmLiteBaseActivity <DatabaseHelper> {
	
	public static final String TAG 		       = "ImageViewer"; 	
	private Image 				     image;
	private TextView     		fieldNameText;
	private TextView     		plotNameText;
	private ImageView    		imageView;
	private FrameLayout  		imageFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		
		PhnTitleBar.initTitleBar(this);
		
		setContentView(R.layout.image_viewer);

		PhnTitleBar.setTitles(this, "", getText(R.string.app_name).toString(), true);
		
		// A missing extra gives 0, which skips the lookup and leaves image null, so nothing is
		// drawn and Delete just finishes.
		int imageId = this.getIntent().getIntExtra("IMAGE_ID", 0);
		
		image = null;
		
		if (imageId > 0) {
			DatabaseHelper dbHelper = getHelper();
			RuntimeExceptionDao<Image, Integer> imageDao = dbHelper.getImageDao();
			image = imageDao.queryForId(imageId);
		}
		
		// Set before any button is pressed so that leaving with the back key also reports a cancel
		// to the caller.
		Intent resIntent = new Intent();
		setResult(RESULT_CANCELED,resIntent);
		
		imageFrame     = (FrameLayout)findViewById(R.id.imageFrame);
		fieldNameText  = (TextView)   findViewById(R.id.fieldNameText);
		plotNameText   = (TextView)   findViewById(R.id.plotNameText);
		
		imageView = new ImageView(this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
	
		// CENTER_INSIDE scales the bitmap down uniformly to fit the frame and never enlarges it.
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageFrame.addView(imageView);
		
		// Define all of the event handlers
				
		Button myButton;

		myButton = (Button)findViewById(R.id.buttonDelete);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no image loaded, Delete leaves the default RESULT_CANCELED and just closes.
				if (image != null) {
					image.delete();
						
					Intent resIntent = new Intent();
					resIntent.putExtra("IMAGE_ID",image.getId());
					setResult(RESULT_OK,resIntent);
				}
				finish();
			}
		});

		myButton = (Button)findViewById(R.id.buttonClose);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		// Runs on every resume, so the names and thumbnail are rebuilt each time the screen
		// returns to the foreground.
		showImage();
		PhnTitleBar.showProgressBar(this, false);
	}
	
	// Show the field and plot names and the image thumbnail
	private void showImage() {
		if (image != null) {
			DatabaseHelper dbHelper = getHelper();
			RuntimeExceptionDao<Field, Integer> fieldDao = dbHelper.getFieldDao();
			RuntimeExceptionDao<Plot, Integer>   plotDao = dbHelper.getPlotDao();
			
			Field field = image.getField();
			// refresh reloads the field and plot rows so the names shown match the database.
			fieldDao.refresh(field);
			
			Plot  plot = image.getPlot();
			plotDao.refresh(plot);

			fieldNameText.setText(field.getName());
			plotNameText.setText(plot.getName());				
			
			// The previous bitmap is recycled before being replaced so repeated resumes do not
			// hold old bitmaps; the cast holds because the drawable is only ever set through
			// setImageBitmap.
			Drawable drawable = imageView.getDrawable();
			if (drawable != null)
				((BitmapDrawable)drawable).getBitmap().recycle();
					
			imageView.setImageBitmap(image.thumbnail(800));
		}	
	}
}
