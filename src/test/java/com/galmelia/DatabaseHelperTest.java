/*
 * Tests the ORMLite store and the model code above it under Robolectric, checking behaviour
 * through the shared helper's DAOs. The tests cover a field, plot and observation read back by id,
 * values refused by a trait's format or scale, the order of a plot's observations, how the
 * multiple-choice editor ticks its options from a stored value, and whether thumbnails release
 * their file handles. Fixtures.reset() runs before each test. Three of the tests build on
 * Fixtures.sampleField() rather than creating their own rows.
 */
package com.galmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.ScaleDis;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.data.VariateDataEditorFactory;
import com.galmelia.data.VariateDataEditorMulti;
import com.galmelia.data.VariateDataViewerFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so rows written by one test do not reach the next; the assertion
		// that Field.getList() holds exactly one field depends on it.
		Fixtures.reset();
	}

	@Test
	public void storesAFieldWithItsPlotAndObservation() {
		// OpenHelperManager hands out one shared helper per process, so rows created through it
		// are the rows the model classes such as Field and Plot read.
		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		Field field = new Field("Trial", "T1", false);
		field.setFieldId("F1");
		helper.getFieldDao().create(field);
		Plot plot = new Plot(field, "101");
		helper.getPlotDao().create(plot);
		// createObservation has to store the observation itself: the test never calls the
		// observation DAO's create, yet reads the row back by its id.
		Observation observation = plot.createObservation("p1");

		Observation read = helper.getObservationDao().queryForId(observation.getId());
		// refresh loads the foreign plot's columns before its name is compared, and the field is
		// looked up again by id instead of being trusted from read.getField().
		helper.getPlotDao().refresh(read.getPlot());
		assertEquals("101", read.getPlot().getName());
		assertEquals("F1", helper.getFieldDao().queryForId(read.getField().getId()).getFieldId());
		assertEquals(1, Field.getList().size());
		assertEquals(Observation.PhysicalLocation.OBSERVATION, read.getPhysicalLocation());
	}

	@Test
	public void anUpdateKeepsTheStoredValueUnlessTheNewOneIsValid() {
		Field field = Fixtures.sampleField();
		Observation observation = field.getObservationsList(Observation.PhysicalLocation.OBSERVATION).get(0);
		Variate height = Variate.getByName("Plant height", field);

		// Plant height is 0 to 250: a unit after the number or a value over the scale is refused.
		VariateData.updateValue(observation, height, "90.5cm");
		// The fixture stores 87.5 for Plant height; the first update is refused and leaves it, and
		// so does 300, which lies above the scale's top of 250.
		assertEquals("87.5", VariateData.getValue(observation, height));
		VariateData.updateValue(observation, height, "300");
		assertEquals("87.5", VariateData.getValue(observation, height));

		// This variate is never created in the store and has UNKNOWN data type; getValue is
		// expected to give null for it rather than fail.
		Variate unknown = new Variate("Odd", field, Variate.Type.VARIATE, Variate.DataType.UNKNOWN, false);
		assertNull(VariateData.getValue(observation, unknown));
	}

	@Test
	public void sortsAnObservationOfUnknownLocation() {
		Field field = Fixtures.sampleField();
		Plot plot = field.getPlotsList().get(0);
		// The UNKNOWN observation is added after the plot's PLOT record, yet the assertions expect
		// it first in getObservations(), so the list is ordered by location, not by insertion.
		Fixtures.helper().getObservationDao().create(new Observation(plot, Observation.PhysicalLocation.UNKNOWN));

		List<Observation> observations = plot.getObservations();
		assertEquals(Observation.PhysicalLocation.UNKNOWN, observations.get(0).getPhysicalLocation());
		assertEquals(Observation.PhysicalLocation.PLOT, observations.get(1).getPhysicalLocation());
	}

	@Test
	public void aMultipleChoiceEditorShowsTheStoredValueBesideAnOptionWithoutValue() {
		Field field = Fixtures.sampleField();
		Observation observation = field.getObservationsList(Observation.PhysicalLocation.OBSERVATION).get(0);
		// With true as the last argument, the factory below must return a VariateDataEditorMulti,
		// as the cast expects.
		Variate defects = new Variate("Defects", field, Variate.Type.VARIATE, Variate.DataType.STRING, true);
		DatabaseHelper helper = Fixtures.helper();
		helper.getVariateDao().create(defects);
		// Option 0 has a null value and option 1 the value rust, so a stored rust must tick index
		// 1 only; a null option must not match it.
		helper.getScaleDisDao().create(new ScaleDis(defects, null, "Other"));
		helper.getScaleDisDao().create(new ScaleDis(defects, "rust", "Rust"));
		VariateData.createData(observation, defects, "rust");

		// getView builds its spinner on a real Activity context, so a started activity is needed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VariateDataEditorMulti editor = (VariateDataEditorMulti) VariateDataEditorFactory.getEditor(defects);
		editor.getView(activity, defects.getId(), observation);
		assertFalse(editor.spinner.getSelected()[0]);
		assertTrue(editor.spinner.getSelected()[1]);
		// The viewer describes the value by its option label, Rust, not by the stored rust.
		assertEquals("Rust", VariateDataViewerFactory.getViewer(defects).getDesc(observation));
	}

	@Test
	public void aThumbnailClosesTheImageFile() throws Exception {
		File file = File.createTempFile("image", ".jpg");
		// Three bytes that decode as no image: thumbnail must still open the file and return
		// without throwing.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		Image image = new Image();
		image.setFileUri(file.getPath());

		// Lists /proc/self/fd to count this process's open descriptors, which works only on Linux.
		// With 20 calls, growth under 10 means most calls left no descriptor open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			image.thumbnail(50);
		}
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
	}
}
