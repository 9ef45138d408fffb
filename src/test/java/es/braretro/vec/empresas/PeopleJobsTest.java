/*
 * Drives the picker, group and history screens on the configured app, with two phone contacts (Ana
 * with a red photo, and Luis) loaded before each test. The picker's rows are compared by name, and
 * header rows count as items. The tests follow the options offered for typed text, and create,
 * edit and delete groups with gallery pictures. They also install a group shortcut that opens a
 * start-now screen with that group, and check that started and scheduled conferences feed the
 * frequents. Helpers chain the screens: pick and returnResult hand a picker's result back to its
 * caller, typeAndAdd and action work the add dialog, and shows polls an image view until the app's
 * loader sets a bitmap of the wanted colour.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.Arrays;

import es.braretro.vec.empresas.activity.CreateNewConferenceNowActivity;
import es.braretro.vec.empresas.activity.CreateNewGroupActivity;
import es.braretro.vec.empresas.activity.EditGroupActivity;
import es.braretro.vec.empresas.activity.ListGroupsAndContactsActivity;
import es.braretro.vec.empresas.activity.ManageGroupsActivity;
import es.braretro.vec.empresas.activity.SplashScreenActivity;
import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import stub.Host;
import stub.Phone;

/**
 * Jobs 16 (pick a contact, number or group), 17 (groups) and 18 (history), on a configured app
 * whose phone book is the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleJobsTest extends ConfiguredAppTest {

	/**
	 * The phone-book id of Ana, used to attach her photo.
	 */
	long anaId;

	@Before
	public void setUp() throws Exception {
		// Ana gets a 512 px red PNG as her contact photo, which the icon checks look for.
		anaId = Phone.addContact("Ana García", "600111222");
		Phone.addContactPhoto(anaId, png(Color.RED));
		Phone.addContact("Luis Pérez", "600333444");
		// Loads the phone book into the app, so later lookups by number find Ana and Luis.
		new PeopleFacade(app).preloadPhoneContacts();
	}

	@Test
	public void pickerListsFrequentsGroupsAndContactsAndReturnsTheTappedOne() throws Exception {
		PeopleFacade people = new PeopleFacade(app);
		Contact luis = people.convertToContact("600333444");
		Group team = new Group("Equipo", new ArrayList<Contact>(Arrays.asList(luis)), new ArrayList<RawContact>());
		// The group gets a green picture so its row can be told apart from Ana's red photo.
		team.setImagePath(imageFile(Color.GREEN));
		people.addGroup(team);
		// Luis is put into the history so that he appears under the frequents header.
		people.addHistoryEntries(new ArrayList<Nameable>(Arrays.asList(luis)));

		ListGroupsAndContactsActivity a = Host.launch(ListGroupsAndContactsActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.lgcview);
		// Header rows are adapter items too: the frequents header, Luis, the all-contacts header,
		// then the group before the two contacts.
		assertEquals(Arrays.asList("Frecuentes", "Luis Pérez", "Todos los contactos", "Equipo", "Ana García", "Luis Pérez"),
				names(list.getAdapter()));
		// Row 4 is Ana, showing her red photo, and row 3 is the group, showing its green picture.
		assertTrue(shows(list.getAdapter().getView(4, null, list), R.id.lgc_user_icon, Color.RED));
		assertTrue(shows(list.getAdapter().getView(3, null, list), R.id.lgc_user_icon, Color.GREEN));
		Host.screenshot(a, "picker");

		((EditText) a.findViewById(R.id.lgcsearchtf)).setText("600333");
		// Filtering by part of a number keeps Luis in both sections and drops the group and Ana.
		assertEquals(Arrays.asList("Frecuentes", "Luis Pérez", "Todos los contactos", "Luis Pérez"), names(list.getAdapter()));
		((EditText) a.findViewById(R.id.lgcsearchtf)).setText("ana");
		// A lowercase name still matches Ana; the frequents header goes with the section that has
		// no match.
		assertEquals(Arrays.asList("Todos los contactos", "Ana García"), names(list.getAdapter()));
		// Row 1 is Ana after the filter; tapping it finishes the picker with her as the result.
		list.getAdapter().getView(1, null, list).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Contact picked = (Contact) shadowOf(a).getResultIntent().getSerializableExtra(ListGroupsAndContactsActivity.CONTACT_SELECTED_KEY);
		assertEquals("600111222", picked.getPhoneNumber());
	}

	@Test
	public void typedTextGoesToTheConferenceToTheContactsOrToANewGroup() throws Exception {
		// A typed number with spaces is offered to the contacts or the conference. Taking the
		// conference returns it with the spaces removed.
		ListGroupsAndContactsActivity a = typeAndAdd("+34 600 999 888", "Añadir a los contactos", "Añadir a la conferencia");
		action(1);
		assertEquals(new RawContact("+34600999888"), shadowOf(a).getResultIntent()
				.getSerializableExtra(ListGroupsAndContactsActivity.RAWCONTACT_SELECTED_KEY));

		// A typed name offers a new group instead of the conference. Option 0 starts the contacts
		// insert, pre-filled with the name.
		a = typeAndAdd("Marta", "Añadir a los contactos", "Añadir a un grupo nuevo");
		action(0);
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Marta", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// The contact is created in the phone book and its URI is returned as the insert's result,
		// so the picker returns it as a Contact.
		long marta = Phone.addContact("Marta", "600555666");
		shadowOf(a).receiveResult(insert, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, marta)));
		assertTrue(a.isFinishing());
		Contact added = (Contact) shadowOf(a).getResultIntent().getSerializableExtra(ListGroupsAndContactsActivity.CONTACT_SELECTED_KEY);
		assertEquals("600555666", added.getPhoneNumber());

		// Option 1 opens group creation with the typed text as the name, and the created group
		// comes back as the picker's result.
		a = typeAndAdd("Equipo", "Añadir a los contactos", "Añadir a un grupo nuevo");
		action(1);
		CreateNewGroupActivity create = (CreateNewGroupActivity) Host.follow(a);
		assertEquals("Equipo", text(create, R.id.cngnametf));
		pick(create, R.id.group_people_btn, "Luis Pérez");
		create.findViewById(R.id.addGroupBtn).performClick();
		assertTrue(Host.idleUntil(create::isFinishing, 5000));
		returnResult(create, a);
		Group group = (Group) shadowOf(a).getResultIntent().getSerializableExtra(ListGroupsAndContactsActivity.GROUP_SELECTED_KEY);
		assertEquals("Equipo", group.getName());
		assertEquals("600333444", group.getContacts().get(0).getPhoneNumber());
	}

	@Test
	public void aFrequentCanBeRemovedAndALongPressShowsTheGroupWithUpdate() throws Exception {
		PeopleFacade people = new PeopleFacade(app);
		Contact luis = people.convertToContact("600333444");
		people.addGroup(new Group("Equipo", new ArrayList<Contact>(Arrays.asList(people.convertToContact("600111222"))),
				new ArrayList<RawContact>(Arrays.asList(new RawContact("600777888")))));
		people.addHistoryEntries(new ArrayList<Nameable>(Arrays.asList(luis)));
		ListGroupsAndContactsActivity a = Host.launch(ListGroupsAndContactsActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.lgcview);

		// Row 1 is Luis under the frequents; its side button asks whether to remove him.
		list.getAdapter().getView(1, null, list).findViewById(R.id.double_line_button).performClick();
		assertEquals("¿Quitar a Luis Pérez de los frecuentes?", text(ShadowDialog.getLatestDialog(), R.id.text));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		// With Luis removed, the frequents header goes too, and the group becomes row 0.
		assertEquals(Arrays.asList("Equipo", "Ana García", "Luis Pérez"), names(list.getAdapter()));
		assertEquals(0, people.getFrequentEntries().size());

		// A long press on the group opens a dialog listing its members.
		list.getAdapter().getView(0, null, list).performLongClick();
		Dialog members = ShadowDialog.getLatestDialog();
		assertEquals("Equipo", text(members, R.id.dialogTitle));
		ListView memberList = (ListView) members.findViewById(R.id.dialogList);
		assertEquals(2, memberList.getAdapter().getCount());
		View member = memberList.getAdapter().getView(0, null, memberList);
		assertEquals("Ana García", text(member, R.id.contact_name));
		assertTrue(shows(member, R.id.lgc_user_icon, Color.RED));
		assertEquals("Actualizar", text(members, R.id.dialogButtonOk));
		members.findViewById(R.id.dialogButtonOk).performClick();
		EditGroupActivity edit = (EditGroupActivity) Host.follow(a);
		// Delete is disabled when the edit screen is opened from the picker.
		assertFalse(edit.findViewById(R.id.deleteGroupBtn).isEnabled());
		((EditText) edit.findViewById(R.id.cngnametf)).setText("Equipo A");
		edit.findViewById(R.id.updateGroupBtn).performClick();
		assertTrue(Host.idleUntil(edit::isFinishing, 5000));
		returnResult(edit, a);
		// Returning from edit renames both the open member dialog and the list row.
		assertEquals("Equipo A", text(ShadowDialog.getLatestDialog(), R.id.dialogTitle));
		assertEquals("Equipo A", text(list.getAdapter().getView(0, null, list), R.id.contact_name));
	}

	@Test
	public void groupsAreListedCreatedWithAPictureEditedAndDeleted() throws Exception {
		ManageGroupsActivity groups = Host.launch(ManageGroupsActivity.class, null);
		groups.findViewById(R.id.newGroupBtn).performClick();
		CreateNewGroupActivity create = (CreateNewGroupActivity) Host.follow(groups);
		// A new group starts with the default name Grupo 1.
		assertEquals("Grupo 1", text(create, R.id.cngnametf));
		((EditText) create.findViewById(R.id.cngnametf)).setText("Familia");
		pick(create, R.id.group_people_btn, "Ana García");
		// The change-image button starts a gallery pick; its result is a blue image added to the
		// phone's media.
		create.findViewById(R.id.buttonChangeImageBtn).performClick();
		Intent gallery = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Phone.addImage(imageFile(Color.BLUE))));
		// The chosen picture shows on the create screen before saving.
		assertTrue(shows(create.getWindow().getDecorView(), R.id.group_icon, Color.BLUE));
		create.findViewById(R.id.addGroupBtn).performClick();
		assertTrue(Host.idleUntil(create::isFinishing, 5000));
		returnResult(create, groups);

		ListView list = (ListView) groups.findViewById(R.id.mglistview);
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the name followed by the member count.
		assertEquals("Familia (1)", text(row, R.id.group_name));
		assertTrue(shows(row, R.id.group_icon, Color.BLUE));
		Host.screenshot(groups, "groups");

		EditGroupActivity edit = edit(groups, list);
		((EditText) edit.findViewById(R.id.cngnametf)).setText("Familia P");
		// Adding Luis brings the member count to 2.
		pick(edit, R.id.group_people_btn, "Luis Pérez");
		edit.findViewById(R.id.buttonChangeImageBtn).performClick();
		String green = imageFile(Color.GREEN);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Phone.addImage(green)));
		edit.findViewById(R.id.updateGroupBtn).performClick();
		assertTrue(Host.idleUntil(edit::isFinishing, 5000));
		returnResult(edit, groups);
		View edited = list.getAdapter().getView(0, null, list);
		assertEquals("Familia P (2)", text(edited, R.id.group_name));
		assertTrue(shows(edited, R.id.group_icon, Color.GREEN));

		// A picture that is gone leaves the group to be edited
		new File(green).delete();
		edit = edit(groups, list);
		// Deleting asks for confirmation, and confirming closes the edit screen.
		edit.findViewById(R.id.deleteGroupBtn).performClick();
		assertEquals("¿Desea borrarlo?", text(ShadowDialog.getLatestDialog(), R.id.text));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		assertTrue(edit.isFinishing());
		// The last broadcast is the launcher's uninstall of the group's shortcut, named with the
		// group name.
		Intent uninstall = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", uninstall.getAction());
		assertEquals("Familia P", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		returnResult(edit, groups);
		// After the result reaches the list screen, both the list and the store are empty.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new PeopleFacade(app).getGroups().size());
	}

	@Test
	public void aGroupWithoutNameOrMembersOrWithAUsedNameShowsItsError() throws Exception {
		PeopleFacade people = new PeopleFacade(app);
		people.addGroup(new Group("Equipo", new ArrayList<Contact>(Arrays.asList(people.convertToContact("600333444"))),
				new ArrayList<RawContact>()));
		CreateNewGroupActivity create = Host.launch(CreateNewGroupActivity.class, null);
		// The default name is Grupo 1 here, although a group named Equipo already exists.
		assertEquals("Grupo 1", text(create, R.id.cngnametf));
		((EditText) create.findViewById(R.id.cngnametf)).setText(" ");
		// A name of a single space shows the name error first.
		create.findViewById(R.id.addGroupBtn).performClick();
		assertEquals("Escriba un nombre.", text(ShadowDialog.getLatestDialog(), R.id.text));
		((EditText) create.findViewById(R.id.cngnametf)).setText("Equipo");
		// With a name but no members, the participant error shows.
		create.findViewById(R.id.addGroupBtn).performClick();
		assertEquals("Añada al menos un participante.", text(ShadowDialog.getLatestDialog(), R.id.text));
		pick(create, R.id.group_people_btn, "Ana García");
		create.findViewById(R.id.addGroupBtn).performClick();
		// The used-name error arrives later than the other two, so the test polls for its text.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
				&& "Ese nombre ya está en uso.".equals(text(ShadowDialog.getLatestDialog(), R.id.text)), 5000));
		// The screen stays open, and no second group was stored.
		assertFalse(create.isFinishing());
		assertEquals(1, people.getGroups().size());
	}

	@Test
	public void aGroupShortcutOpensTheAppOnANewConferenceWithThatGroup() throws Exception {
		PeopleFacade people = new PeopleFacade(app);
		Group equipo = new Group("Equipo", new ArrayList<Contact>(Arrays.asList(people.convertToContact("600333444"))),
				new ArrayList<RawContact>());
		equipo.setImagePath(imageFile(Color.GREEN));
		people.addGroup(equipo);
		EditGroupActivity edit = Host.launch(EditGroupActivity.class,
				new Intent().putExtra("group", people.getGroup(equipo.getId())));
		// The shortcut button broadcasts the launcher's install intent, named with the group name.
		edit.findViewById(R.id.shortcutButton).performClick();
		Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Equipo", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The icon's centre pixel is green, so the group's picture is used as the icon.
		assertEquals(Color.GREEN, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

		// The shortcut's own intent is launched into the splash, as the launcher would do.
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Activity screen = Host.launch(SplashScreenActivity.class, shortcut);
		// Two hops: each waits for the current screen to start another and follows it, ending on
		// the start-now screen.
		for (int i = 0; i < 2; i++) {
			Activity current = screen;
			assertTrue(Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 10000));
			screen = Host.follow(current);
		}
		CreateNewConferenceNowActivity now = (CreateNewConferenceNowActivity) screen;
		ListView participants = (ListView) now.findViewById(R.id.cncnlistview);
		// The participants list holds only the group, not its members.
		assertEquals(Arrays.asList("Equipo"), names(participants.getAdapter()));
	}

	@Test
	public void ownConferencesCountTheirParticipantsIntoTheFrequentsMostUsedFirst() throws Exception {
		// 600100200 is the number the configured app has as its own, and the frequents below leave
		// it out.
		Phone.addContact("Yo", "600100200");
		PeopleFacade people = new PeopleFacade(app);
		people.preloadPhoneContacts();
		people.addGroup(new Group("Equipo", new ArrayList<Contact>(Arrays.asList(people.convertToContact("600111222"))),
				new ArrayList<RawContact>()));
		CreateNewConferenceNowActivity now = Host.launch(CreateNewConferenceNowActivity.class, null);
		// Picks two contacts, the owner and a group through the picker.
		for (String name : new String[] { "Ana García", "Luis Pérez", "Yo", "Equipo" })
			pick(now, R.id.sconferencenow_people_btn, name);
		// Then a raw number is typed into the picker and added to the conference with option 1.
		now.findViewById(R.id.sconferencenow_people_btn).performClick();
		ListGroupsAndContactsActivity picker = (ListGroupsAndContactsActivity) Host.follow(now);
		((EditText) picker.findViewById(R.id.lgcsearchtf)).setText("600777888");
		picker.findViewById(R.id.addEntryBtn).performClick();
		action(1);
		returnResult(picker, now);
		now.findViewById(R.id.newConfBtn).performClick();
		assertTrue(Host.idleUntil(now::isFinishing, 10000));

		// A later scheduled conference with Luis gives him a second use.
		Conference later = new Conference("Luego", new ArrayList<Contact>(Arrays.asList(people.convertToContact("600333444"))),
				new ArrayList<Group>());
		later.setStartTimestamp(System.currentTimeMillis() + 48 * 3600000L);
		later.setEndTimestamp(later.getStartTimestamp() + 3600000L);
		new ConferenceFacade(app).scheduleConference(later, false);

		ListGroupsAndContactsActivity a = Host.launch(ListGroupsAndContactsActivity.class, null);
		ArrayList<String> shown = names(((ListView) a.findViewById(R.id.lgcview)).getAdapter());
		// Luis, used twice, comes first. Ana, the group and the raw number follow in any order,
		// and Yo is absent, before the all-contacts header.
		assertEquals(Arrays.asList("Frecuentes", "Luis Pérez"), shown.subList(0, 2));
		assertEquals(new HashSet<String>(Arrays.asList("Ana García", "Equipo", "600777888")), new HashSet<String>(shown.subList(2, 5)));
		assertEquals("Todos los contactos", shown.get(5));
	}

	/** Opens the picker from the given screen's button, taps the first row named name, and hands the pick back. */
	static void pick(Activity from, int button, String name) {
		// Opens the picker from the given button, which is expected to start it.
		from.findViewById(button).performClick();
		ListGroupsAndContactsActivity picker = (ListGroupsAndContactsActivity) Host.follow(from);
		ListView list = (ListView) picker.findViewById(R.id.lgcview);
		// The index is taken over all rows, headers included, and picks the first row with that
		// name.
		list.getAdapter().getView(names(list.getAdapter()).indexOf(name), null, list).performClick();
		returnResult(picker, from);
	}

	/** Hands the result a screen finished with to the screen that started it for a result. */
	static void returnResult(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// Uses from's starting intent as the request, with the result code and data from
		// finishing.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		// Runs the looper's pending work, so the caller has handled the result before the test
		// goes on.
		Host.idleFor(0);
	}

	/** Opens the picker, types text, presses add and checks the options offered. */
	static ListGroupsAndContactsActivity typeAndAdd(String text, String... options) {
		ListGroupsAndContactsActivity a = Host.launch(ListGroupsAndContactsActivity.class, null);
		((EditText) a.findViewById(R.id.lgcsearchtf)).setText(text);
		a.findViewById(R.id.addEntryBtn).performClick();
		// The add dialog lists its options as rows, whose titles are compared in order.
		ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			titles.add(text(actions.getAdapter().getView(i, null, actions), R.id.action_title));
		assertEquals(Arrays.asList(options), titles);
		return a;
	}

	/** Taps the n-th option of the add dialog. */
	static void action(int n) {
		ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
		// Clicking the row's view triggers the option.
		actions.getAdapter().getView(n, null, actions).performClick();
	}

	static EditGroupActivity edit(ManageGroupsActivity groups, ListView list) {
		// Goes through the list's item click on row 0, which opens the edit screen for the first
		// group.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return (EditGroupActivity) Host.follow(groups);
	}

	static String text(Object holder, int id) {
		// Finds the id in an activity, a dialog or a view; any other object is cast to View.
		View v = holder instanceof Activity ? ((Activity) holder).findViewById(id)
				: holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String imageFile(int colour) throws Exception {
		// Temporary PNG removed when the JVM exits; its path serves as a group's picture or a
		// gallery image.
		File f = File.createTempFile("gallery", ".png");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(png(colour));
		}
		return f.getPath();
	}

	static ArrayList<String> names(ListAdapter adapter) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Nameable) adapter.getItem(i)).getName());
		return names;
	}

	/** Whether the row's image shows the colour in its centre, once the app's loader has set it. */
	static boolean shows(View row, int id, int colour) {
		// Polls for up to five seconds, since the image is set by a loader after the view exists.
		return Host.idleUntil(() -> {
			Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
			// Until a bitmap is set, the check fails and the poll continues.
			if (!(d instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			// The centre pixel decides, so scaling or borders do not matter.
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == colour;
		}, 5000);
	}

	/** 512 px square: decoded at a quarter, a gallery picture is exactly the 128 px group image. */
	static byte[] png(int colour) {
		return png(colour, 512);
	}

	static byte[] png(int colour, int size) {
		// A square ARGB bitmap filled with a single colour.
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded pixels keep the exact colour that shows compares.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
