/*
 * Menu screen with three tappable text entries that open the web field download, the file field
 * import and the web analyses download screens. Each tap highlights the entry with the selected
 * color before starting its activity. onResume clears all three highlights, so returning shows the
 * menu unselected. The file entry is hidden with GONE, so only the web field and analyses entries
 * can be reached.
 */
package com.galmelia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.utils.PhnTitleBar;

/**
 * Activity class to support selecting how to get a field's data<br>
 *  from the web or from a file, or to get analyses from the web<br>
 *
 * <br>Supports the following lifecycle events:
 * <br> - <b>onCreate</b> UI elements are initialized
 * <br> - <b>onResume</b> Reset UI elements
 */
public class GetFieldMenu extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "GetFieldMenu";
	
	/**
	 * Sets up initial state of UI elements
	 * @param savedInstanceState stored instance of activity
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);
        
        setContentView(R.layout.get_field_menu);
        PhnTitleBar.setTitles(this, getText(R.string.get_field).toString(), getText(R.string.app_name).toString(), true);

        TextView getFieldfromWebMenuText = (TextView) findViewById(R.id.getFieldFromWebText);
        getFieldfromWebMenuText.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The highlight stays until onResume resets it on return.
				v.setBackgroundColor(getResources().getColor(R.color.phn_selected));
				Intent i = new Intent(v.getContext(), GetFieldFromWeb.class);
				startActivity(i);
			}
		});

        TextView getFieldfromFileMenuText = (TextView) findViewById(R.id.getFieldFromFileText);
        getFieldfromFileMenuText.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.setBackgroundColor(getResources().getColor(R.color.phn_selected));
				Intent i = new Intent(v.getContext(), GetFieldFromFile.class);
				startActivity(i);
			}
		});
		// GONE removes the entry from the layout entirely; its listener stays attached but cannot
		// be reached while the entry is hidden.
		getFieldfromFileMenuText.setVisibility(View.GONE);

        TextView getAnalysesfromWebMenuText = (TextView) findViewById(R.id.getAnalysesFromWebText);
        getAnalysesfromWebMenuText.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				v.setBackgroundColor(getResources().getColor(R.color.phn_selected));
				Intent i = new Intent(v.getContext(), GetAnalysesFromWeb.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		// Views are looked up again here instead of being held in fields, and the hidden file
		// entry is reset too.
		TextView getFieldfromWebMenuText = (TextView) findViewById(R.id.getFieldFromWebText);
		getFieldfromWebMenuText.setBackgroundColor(Color.TRANSPARENT);
		TextView getFieldfromFileMenuText = (TextView) findViewById(R.id.getFieldFromFileText);
		getFieldfromFileMenuText.setBackgroundColor(Color.TRANSPARENT);
        TextView getAnalysesfromWebMenuText = (TextView) findViewById(R.id.getAnalysesFromWebText);
		getAnalysesfromWebMenuText.setBackgroundColor(Color.TRANSPARENT);
		// Hides the title-bar progress bar on each resume.
		PhnTitleBar.showProgressBar(this, false);
		
	}

}
