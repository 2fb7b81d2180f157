/*
 * Menu screen whose entries each open a save screen: field upload, image upload, and field to
 * file. The field-to-file entry is hidden right after its click handler is set, so only the two
 * web options show. Tapping an entry tints it with the selected color before starting the next
 * activity, and onResume resets all three backgrounds to transparent, so the tint is gone when the
 * user comes back. onResume also hides the title-bar progress bar.
 */
package com.galmelia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.uploads.UnityFieldUploader;
import com.galmelia.utils.PhnTitleBar;

public class SaveFieldMenu extends OrmLiteBaseActivity<DatabaseHelper>
{
  public final static String TAG = "SaveFieldMenu";

  public void onCreate(Bundle savedInstanceState)
  {
    Log.v(TAG, "Activity State: onCreate()");
    super.onCreate(savedInstanceState);
    PhnTitleBar.initTitleBar(this);
    setContentView(R.layout.save_field_menu);
    PhnTitleBar.setTitles(this, getText(R.string.save_field).toString(), getText(R.string.app_name).toString(), true);

    TextView saveFieldToWebText = (TextView) findViewById(R.id.saveFieldToWebText);
    saveFieldToWebText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The tint marks the tapped entry while the next screen opens; onResume clears it.
        v.setBackgroundColor(getResources().getColor(R.color.phn_selected));

        Intent saveToWeb = new Intent(v.getContext(), UnityFieldUploader.class);
        startActivity(saveToWeb);
      }
    });

    TextView saveImageToWebText = (TextView) findViewById(R.id.saveImagesToWebText);
    saveImageToWebText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        v.setBackgroundColor(getResources().getColor(R.color.phn_selected));

        Intent saveToWeb = new Intent(v.getContext(), SaveImagesToWeb.class);
        startActivity(saveToWeb);
      }
    });

    TextView saveFieldToFileText = (TextView) findViewById(R.id.saveFieldToFileText);
    saveFieldToFileText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        v.setBackgroundColor(getResources().getColor(R.color.phn_selected));

        Intent saveToFile = new Intent(v.getContext(), SaveFieldToFile.class);
        startActivity(saveToFile);
      }
    });

    // Its click handler stays attached, so making the entry visible again restores the option.
    saveFieldToFileText.setVisibility(View.GONE);
  }

  protected void onPause()
  {
    Log.v(TAG, "Activity State: onPause()");
    super.onPause();
  }

  protected void onResume()
  {
    Log.v(TAG, "Activity State: onResume()");
    super.onResume();

    // The entries are looked up again rather than kept in fields, because those views only exist
    // after onCreate has run.
    TextView saveFieldToWebText = (TextView) findViewById(R.id.saveFieldToWebText);
    saveFieldToWebText.setBackgroundColor(Color.TRANSPARENT);
    TextView saveImagesToWebText = (TextView) findViewById(R.id.saveImagesToWebText);
    saveImagesToWebText.setBackgroundColor(Color.TRANSPARENT);
    TextView saveFieldToFileText = (TextView) findViewById(R.id.saveFieldToFileText);
    saveFieldToFileText.setBackgroundColor(Color.TRANSPARENT);

    PhnTitleBar.showProgressBar(this, false);
  }
}
