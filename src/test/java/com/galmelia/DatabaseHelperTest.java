package com.galmelia;

import static org.junit.Assert.assertEquals;

import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
	}

	@Test
	public void storesAFieldWithItsPlotAndObservation() {
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		Field field = new Field("Trial", "T1", false);
		field.setFieldId("F1");
		helper.getFieldDao().create(field);
		Plot plot = new Plot(field, "101");
		helper.getPlotDao().create(plot);
		Observation observation = plot.createObservation("p1");

		Observation read = helper.getObservationDao().queryForId(observation.getId());
		helper.getPlotDao().refresh(read.getPlot());
		assertEquals("101", read.getPlot().getName());
		assertEquals("F1", helper.getFieldDao().queryForId(read.getField().getId()).getFieldId());
		assertEquals(1, Field.getList().size());
		assertEquals(Observation.PhysicalLocation.OBSERVATION, read.getPhysicalLocation());
	}
}
