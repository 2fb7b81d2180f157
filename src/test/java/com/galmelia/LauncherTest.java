/*
 * Drives the launcher, MainMenu, and its Settings screen under Robolectric. Tapping a stored field
 * should make it the app's current field and start PlotsTable. A deleted field should vanish from
 * the list, and from the app, on the next resume. Edited settings should be saved and shown again
 * when Settings reopens. Every test starts from the state Fixtures.reset() leaves, and reads or
 * clears the current field through the PhenomApp application object.
 */
package com.galmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;

import com.galmelia.data.Field;
import com.galmelia.utils.PhnPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
	}

	/**
	 * The Robolectric application cast to PhenomApp, whose current field the tests set, clear and
	 * compare.
	 */
	private static PhenomApp app() {
		return (PhenomApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void opensTheTappedStoredField() {
		Field sample = Fixtures.sampleField();
		Field other = new Field("Another trial", "T2", false);
		other.setFieldId("T2");
		Fixtures.helper().getFieldDao().create(other);
		// Clearing the current field first means the later assertion can only pass if the tap
		// itself chose the field.
		app().setField(null);

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.fieldsList);
		// Two fields are stored: the sample and "Another trial".
		assertEquals(2, list.getCount());
		// Sorted by name: "Another trial", then the sample "Demo wheat trial".
		list.performItemClick(list.getChildAt(1), 1, 1);

		// The tap must start PlotsTable and set the app's current field to the tapped one.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(PlotsTable.class.getName(), started.getComponent().getClassName());
		assertEquals(sample.getId(), app().getField().getId());
		// Building PlotsTable from that same intent checks that it opens with the chosen field
		// instead of finishing at once.
		PlotsTable table = Robolectric.buildActivity(PlotsTable.class, started).setup().get();
		assertEquals(false, table.isFinishing());
	}

	@Test
	public void forgetsTheCurrentFieldOnceItIsDeleted() {
		// The sample field is stored only after setup, so the count of 1 shows that pause and
		// resume reload the list.
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		Field field = Fixtures.sampleField();
		controller.pause().resume();
		assertEquals(1, ((ListView) controller.get().findViewById(R.id.fieldsList)).getCount());

		// After the delete, the next resume must both empty the list and clear the app's current
		// field.
		field.delete();
		controller.pause().resume();
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.fieldsList)).getCount());
		assertNull(app().getField());
	}

	/**
	 * Returns the last child of a settings row, which these tests read and write as that row's
	 * input widget.
	 */
	private static View editor(Settings settings, int rowId) {
		TableRow row = (TableRow) settings.findViewById(rowId);
		return row.getChildAt(row.getChildCount() - 1);
	}

	@Test
	public void settingsKeepWhatTheUserSet() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.settingsText).performClick();
		// Settings is started without a result; the same intent is reused below to build a second
		// instance.
		Intent open = shadowOf(menu).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
		// An empty link is replaced by the default one.
		assertEquals("https://app.example/", ((EditText) editor(settings, R.id.prefLinkTableRow)).getText().toString());
		// The password is typed as masked text, so the soft keyboard shows.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) editor(settings, R.id.prefPasswordTableRow)).getInputType() & InputType.TYPE_MASK_CLASS);

		((EditText) editor(settings, R.id.prefLinkTableRow)).setText("http://127.0.0.1:8080/");
		((EditText) editor(settings, R.id.prefUsernameTableRow)).setText("demo");
		((Spinner) editor(settings, R.id.prefCsvSeparatorRow)).setSelection(1);
		((CheckBox) editor(settings, R.id.prefAutoBackup)).setChecked(true);
		// Save finishes the screen and stores spinner position 1 as the text "Semicolon", not as
		// an index.
		settings.findViewById(R.id.prefSaveButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("Semicolon", PhnPreferences.getPreferences().getPreference("CsvSeparator"));

		// A new Settings built from the same intent must read back every value saved above.
		Settings again = Robolectric.buildActivity(Settings.class, open).setup().get();
		assertEquals("http://127.0.0.1:8080/", ((EditText) editor(again, R.id.prefLinkTableRow)).getText().toString());
		assertEquals("demo", ((EditText) editor(again, R.id.prefUsernameTableRow)).getText().toString());
		assertEquals(1, ((Spinner) editor(again, R.id.prefCsvSeparatorRow)).getSelectedItemPosition());
		assertTrue(((CheckBox) editor(again, R.id.prefAutoBackup)).isChecked());
	}
}
