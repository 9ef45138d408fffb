/*
 * Checks PeopleFacade against contacts seeded through the Phone stub. Before each test, setUp adds
 * two phone contacts, builds a facade over the inherited app and resolves Ana and Luis by number,
 * so every assertion compares against those same Contact objects. The first three tests cover the
 * owner check, number-to-contact conversion and the ranking of the usage history. The last test
 * inserts provider groups directly through the ContentResolver and checks how same-titled groups
 * merge.
 */
package es.braretro.vec.empresas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.braretro.vec.empresas.facade.ConferenceFacade;
import es.braretro.vec.empresas.facade.PeopleFacade;
import es.braretro.vec.empresas.model.Conference;
import es.braretro.vec.empresas.model.Contact;
import es.braretro.vec.empresas.model.Group;
import es.braretro.vec.empresas.model.Nameable;
import es.braretro.vec.empresas.model.RawContact;
import stub.Phone;

/**
 * The rules under jobs 16-18: PeopleFacade's owner check and contact conversion, the history
 * counting, and SQLiteGroupDAO's merge of groups that share a name.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest extends ConfiguredAppTest {

	/**
	 * Filled again by setUp before each test.
	 */
	PeopleFacade people;
	Contact ana, luis;

	@Before
	public void setUp() throws Exception {
		Phone.addContact("Ana García", "600111222");
		Phone.addContact("Luis Pérez", "600333444");
		people = new PeopleFacade(app);
		// Loads the two contacts added above into the facade before any number is converted
		// against them.
		people.preloadPhoneContacts();
		ana = people.convertToContact("600111222");
		luis = people.convertToContact("600333444");
	}

	@Test
	public void theOwnerIsKnownByNumberWithCountryCodeAndKeptOutOfTheHistory() throws Exception {
		// The bare owner number 600100200 counts as the owner, while a contact's number does not.
		assertTrue(people.isPhoneOwner("600100200"));
		assertFalse(people.isPhoneOwner("600111222"));
		// A mutable list is needed because addHistoryEntries removes the owner's entry from the
		// list it is given, as the next assertion shows.
		List<Nameable> used = new ArrayList<Nameable>(Arrays.asList(new RawContact("600100200"), ana));
		people.addHistoryEntries(used);
		assertEquals(Arrays.asList(ana), used);
		assertEquals(Arrays.asList(ana), people.getFrequentEntries());
	}

	@Test
	public void rawNumbersConvertToThePhoneContactWithExactlyThatNumber() throws Exception {
		List<RawContact> raws = new ArrayList<RawContact>(Arrays.asList(new RawContact("600111222"), new RawContact("600999000")));
		// Only the number that matches a phone contact converts, and convertToContacts also
		// removes the converted raw from the list passed in, leaving 600999000 behind.
		assertEquals(Arrays.asList(ana), people.convertToContacts(raws));
		assertEquals(Arrays.asList(new RawContact("600999000")), raws);
		assertEquals("Ana García", people.convertToContact(new RawContact("600111222")).getName());
		// The same digits with spaces find nothing, so matching is exact on the stored number.
		assertNull(people.convertToContact("600 111 222"));
	}

	@Test
	public void theHistoryCountsEachUseMostUsedFirstAndLeavesInvitationsOut() throws Exception {
		Group team = new Group("Equipo", new ArrayList<Contact>(Arrays.asList(ana, luis)), new ArrayList<RawContact>());
		people.addGroup(team);
		people.addHistoryEntries(new ArrayList<Nameable>(Arrays.asList(luis, new RawContact("600777888"))));
		people.addHistoryEntries(new ArrayList<Nameable>(Arrays.asList(luis, team)));
		// The use counts come to Luis 3, the group 2, and the raw 600777888 and Ana 1 each.
		people.addHistoryEntries(new ArrayList<Nameable>(Arrays.asList(luis, team, ana)));
		Conference invitation = new Conference("Invitación", new ArrayList<Contact>(Arrays.asList(ana)), new ArrayList<Group>());
		invitation.setInvitation(true);
		// This stored invitation also names Ana, but the ranking below does not count it.
		new ConferenceFacade(app).addConference(invitation);

		List<Nameable> frequents = people.getFrequentEntries();
		assertEquals(Arrays.asList(luis, team), frequents.subList(0, 2));
		// The group entry reports its two members, Ana and Luis.
		assertEquals(2, ((Group) frequents.get(1)).getAssignedContactsNumber());
		// The four entries are Luis, the group, the raw number and Ana.
		assertEquals(4, frequents.size());
		people.removeFrequentEntry(luis);
		// A new RawContact with the same number removes the earlier history entry.
		people.removeFrequentEntry(new RawContact("600777888"));
		assertEquals(Arrays.asList(team, ana), people.getFrequentEntries());
	}

	@Test
	public void groupsThatShareANameAreOneGroup() throws Exception {
		long first = providerGroup("Equipo", "cuenta1", ana);
		long second = providerGroup("Equipo", "cuenta2", luis);

		// Both provider rows titled Equipo come back as a single group holding both accounts'
		// members.
		List<Group> groups = people.getGroups();
		assertEquals(1, groups.size());
		assertEquals(2, groups.get(0).getAssignedContactsNumber());
		Group team = people.getGroup(first);
		// Asked for by the first row's id, the merged group keeps the other row's id as its
		// secondary one.
		assertEquals(second, team.getSecundaryId());
		assertEquals(2, team.getContacts().size());

		team.setName("Equipo B");
		team.setContacts(new ArrayList<Contact>(Arrays.asList(luis)));
		people.updateGroup(team);
		// Fetched by the second row's id, the group shows the rename and the new member list, so
		// updateGroup changed both rows.
		Group renamed = people.getGroup(second);
		assertEquals("Equipo B", renamed.getName());
		assertEquals(Arrays.asList("600333444"), Arrays.asList(renamed.getContacts().get(0).getPhoneNumber()));
		assertEquals(1, renamed.getAssignedContactsNumber());

		people.deleteGroup(renamed);
		// Deleting the merged group leaves no group from either row.
		assertEquals(0, people.getGroups().size());
	}

	/** A group as another account of the phone would have it, with one member. */
	long providerGroup(String title, String account, Contact member) {
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Groups.TITLE, title);
		v.put(ContactsContract.Groups.ACCOUNT_NAME, account);
		long id = ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, v));
		v = new ContentValues();
		v.put(GroupMembership.RAW_CONTACT_ID, member.getRawId());
		v.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		v.put(GroupMembership.GROUP_ROW_ID, id);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		return id;
	}
}
