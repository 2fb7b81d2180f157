/*
 * Screen for adding a new plot to the application's current field and storing the factor values
 * the user types for it. onCreate fills a VariatesAdapter with the field's FACTOR variates. The
 * save handler creates the plot row, names it from the last plot in the field's list, creates a
 * PLOT observation and links it to the plot. It then writes one VariateData per adapter row
 * against that observation. Cancel finishes without setting a result; save finishes with
 * RESULT_OK.
 */
package com.galmelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.BackupHelper;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.R;
import com.galmelia.adapters.VariatesAdapter;
import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.utils.PhnTitleBar;

import java.util.List;

public class AddPlot extends OrmLiteBaseActivity<DatabaseHelper> {
	public static final String TAG = "AddPlot";
	/**
	 * Holds the listed factors and, in values, the text entered for each row, read by row index
	 * when saving.
	 */
	private VariatesAdapter variatesAdapter;
	private ListView variatesListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
	
		// Initialize Application Specific Title Bar 
		PhnTitleBar.initTitleBar(this);
		
		// Set the layout for this activity.  You can find it in res/layout/activity_add_plot.xml
		setContentView(R.layout.activity_add_plot);
		
		PhnTitleBar.setTitles(this, getText(R.string.add_plot).toString(),
				getText(R.string.app_name).toString(),false);

		Field				  field	= ((PhenomApp)getApplication()).getField();
		// Only FACTOR variates are offered, so only they get values stored for the new plot.
		List<Variate>		 vList = field.getVariatesList(Variate.Type.FACTOR);
		
		variatesAdapter = new VariatesAdapter(this, vList);
		this.variatesListView = (ListView)findViewById(R.id.lv_variates);
		this.variatesListView.setAdapter(this.variatesAdapter);
				
		// Define all of the event handlers
				
		Button myButton;
		
		myButton = (Button)findViewById(R.id.selectCancelButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		myButton = (Button)findViewById(R.id.selectSaveButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Assign a generated name to the new plot
				DatabaseHelper dbHelper = getHelper();
				RuntimeExceptionDao<Plot, Integer> plotDao = dbHelper.getPlotDao();
				RuntimeExceptionDao<Observation, Integer> observationDao = dbHelper.getObservationDao();
				
				Field field	= ((PhenomApp)getApplication()).getField();	
				// The plot starts with an empty name; a name is assigned further down once its id
				// exists.
				Plot newPlot = new Plot(field,"");

				List<Plot> plotList = field.getPlotsList();
				// The plot must be created first so its id can name it and the observation below can
				// refer to it.
				plotDao.create(newPlot);
				// With no plots in the list the new plot keeps its empty name. Otherwise the last
				// plot's name decides: empty gives the new plot's own id (id 17 gives "17"); an
				// optionally negative integer gives that value plus one ("41" gives "42");
				// anything else gives the first free PLOT_NAME_n.
				if (plotList != null && plotList.size() > 0) {
					int size = plotList.size();
					Plot lastPlot = plotList.get(size-1);
					
					if (lastPlot.getName().equals("")) {
						newPlot.setName(String.valueOf(newPlot.getId()));
					}
					else {
						if (!lastPlot.getName().matches("^-?\\d+$")) {
							int index = 1;
							String nameToLook = "PLOT_NAME_";
							// Counts up from 1 until getPlotByName finds nothing, e.g. with
							// PLOT_NAME_1 and PLOT_NAME_2 taken the new plot becomes PLOT_NAME_3.
							while (field.getPlotByName(nameToLook+index) != null)
								index++;
							newPlot.setName(nameToLook+index);
						}
						else
							newPlot.setName(String.valueOf(Integer.parseInt(lastPlot.getName())+1));
					}
				}
				
				/* Get Plot observation and update plot with it */
				Observation plotObs = new Observation(newPlot,Observation.PhysicalLocation.PLOT);
				
				plotObs.setUuid("NEW");
				observationDao.create(plotObs);

				// The plot is updated a second time because its observation only exists after
				// observationDao.create.
				newPlot.setPlotObservation(plotObs);
				// This update also stores the name set above, since create ran before the name was
				// chosen.
				plotDao.update(newPlot);
				
				/* Save plot variates */
				for (int i=0; i < variatesAdapter.getCount(); i++) {
					Variate variate = variatesAdapter.getItem(i);
					String value = variatesAdapter.values[i];
					// createData gets a new Variate built from placeholder constructor values and
					// then given the listed variate's name, id, type and data type.
					Variate v = new Variate("",field,Variate.Type.UNKNOWN,Variate.DataType.UNKNOWN,false);
					v.setName(variate.getName());
					v.setId(variate.getId());
					v.setType(variate.getType());
					v.setDataType(variate.getDataType());

					VariateData.createData(plotObs, v, value);
				}
				
				// Runs only after the plot, its observation and every value have been written.
				BackupHelper.getInstance().saveChange(field);

				Intent resIntent = new Intent();
				setResult(RESULT_OK,resIntent);
				finish();
			}
		});

	}		
}
