/*
 * The launcher: lists the fields stored in the database and opens the chosen one in PlotsTable,
 * and opens the menus to get a field, to save a field and the settings.
 */
package com.galmelia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.data.Field;
import com.galmelia.utils.PhnTitleBar;

import java.util.List;

public class MainMenu extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "MainMenu";

	private ListView fieldsList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);

		setContentView(R.layout.main_menu);
		PhnTitleBar.setTitles(this, getText(R.string.app_name).toString(), PhenomApp.getCodeVersion(), false);

		fieldsList = (ListView) findViewById(R.id.fieldsList);
		fieldsList.setEmptyView(findViewById(R.id.noFieldsText));
		fieldsList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((PhenomApp) getApplication()).setField((Field) parent.getItemAtPosition(position));
				startActivity(new Intent(MainMenu.this, PlotsTable.class));
			}
		});

		setMenuEntry(R.id.getFieldText, GetFieldMenu.class);
		setMenuEntry(R.id.saveFieldText, SaveFieldMenu.class);
		setMenuEntry(R.id.settingsText, Settings.class);
	}

	private void setMenuEntry(int id, final Class<?> activity)
	{
		findViewById(id).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				v.setBackgroundColor(getResources().getColor(R.color.phn_selected));
				startActivity(new Intent(v.getContext(), activity));
			}
		});
	}

	/**
	 * Lists the fields again, since a download adds one and a delete in PlotsTable removes one.
	 */
	@Override
	protected void onResume()
	{
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		findViewById(R.id.getFieldText).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.saveFieldText).setBackgroundColor(Color.TRANSPARENT);
		findViewById(R.id.settingsText).setBackgroundColor(Color.TRANSPARENT);

		List<Field> fields = Field.getList();
		fieldsList.setAdapter(new ArrayAdapter<Field>(this, android.R.layout.simple_list_item_1, fields));
		// Auto-backup counts saves per registered field; a field already registered keeps its count.
		BackupHelper.getInstance().addFields(fields);

		PhenomApp app = (PhenomApp) getApplication();
		if (app.getField() != null && !getHelper().getFieldDao().idExists(app.getField().getId())) {
			app.setField(null);
		}
	}
}
