/*
 * Checks that the site database keeps what the app stores, using the repository companions against
 * the Robolectric application. newSite saves each site at once, so its id is set before fillSite
 * hangs one row of every kind off it. Several steps call detachAll on the site DAO of the
 * IfobControl session, so the next read builds a new entity from the database and not the one
 * already held in memory. The tests cover ordering and lookup, a reflective round trip of every
 * column, deleting one site's rows while another survives and is renumbered, upgrading a version
 * 14 file, and deleting the same row twice.
 */
package au.com.caltezo.ifob_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sitedata.Area;
import app.sitedata.Door;
import app.sitedata.LogRecord;
import app.sitedata.Message;
import app.sitedata.Output;
import app.sitedata.Shortcut;
import app.sitedata.SyncEntry;
import app.sitedata.Trouble;
import app.sitedata.Zone;

/**
 * The site database as the app uses it: IfobControl opens it, the repositories read and write it.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteDataTest {

    /**
     * The application must be an IfobControl, because the tests cast it to reach the DAO session.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves the site before returning, so the caller gets an entity whose id is set. The panel
     * index is what getSitesOrderedByPanel sorts on.
     */
    private SyncEntry newSite(String name, String serial, int deviceIndex, int panelIndex) {
        SyncEntry site = new SyncEntry();
        site.setSiteName(name);
        site.setSerialNumber(serial);
        site.setDeviceIndex(deviceIndex);
        site.setPanelIndex(panelIndex);
        SiteRepository.Companion.saveSite(context, site);
        return site;
    }

    @Test
    public void sitesAreListedInPanelOrderAndFoundBySerialAndDevice() {
        // The panel indices are stored as 2, 0, 1, out of insertion order, so a list that only
        // kept insertion order would fail the assertion below.
        newSite("Shop", "11112222", 3, 2);
        newSite("Home", "11112222", 4, 0);
        newSite("Farm", "33334444", 3, 1);

        List<String> names = new ArrayList<>();
        for (SyncEntry site : SiteRepository.Companion.getSitesOrderedByPanel(context)) {
            names.add(site.getSiteName());
        }
        assertEquals(Arrays.asList("Home", "Farm", "Shop"), names);
        assertEquals(3, SiteRepository.Companion.countSites(context));
        // Shop and Home share a serial, so the device index has to pick between them. It is passed
        // as the string "3" but was set as the int 3.
        assertEquals("Shop", SiteRepository.Companion.findSiteBySerialAndDevice(context, "11112222", "3").getSiteName());
        // Farm has this serial but device 3, and no site has device 4 with it. A match therefore
        // needs both values to agree, and no match gives null.
        assertNull(SiteRepository.Companion.findSiteBySerialAndDevice(context, "33334444", "4"));
    }

    @Test
    public void aSiteReadsBackWithEveryValueItWasGiven() throws Exception {
        SyncEntry site = new SyncEntry();
        List<Method> setters = new ArrayList<>();
        // getMethods also returns inherited public methods. Only one-argument setters backed by a
        // declared field are kept, and setId is left out so the database assigns the key.
        for (Method m : SyncEntry.class.getMethods()) {
            if (m.getName().startsWith("set") && !m.getName().equals("setId") && m.getParameterCount() == 1
                    && isColumn(m.getName().substring(3))) {
                setters.add(m);
            }
        }
        for (int i = 0; i < setters.size(); i++) {
            // The position i makes every column's value distinct. For example, the setter at i = 2
            // gets "value 2" if it takes a String, and an Integer setter at i = 5 gets 1005.
            setters.get(i).invoke(site, valueFor(setters.get(i).getParameterTypes()[0], i));
        }
        SiteRepository.Companion.saveSite(context, site);
        // Detached, so the row is read from the database, not taken from the identity scope.
        ((IfobControl) context).getDaoSession().getSiteDao().detachAll();

        // The stored != site check only holds because of the detach above. Without it the session
        // would hand back the same instance.
        SyncEntry stored = SiteRepository.Companion.getSite(context, site.getId());
        assertTrue(stored != site);
        for (int i = 0; i < setters.size(); i++) {
            // The getter name comes from replacing the leading "s" of the setter, so setSiteName
            // becomes getSiteName. A Boolean column must therefore have a get-style getter, not an
            // is-style one.
            Method getter = SyncEntry.class.getMethod("g" + setters.get(i).getName().substring(1));
            // valueFor is deterministic, so calling it again yields the value that was written.
            Object expected = valueFor(setters.get(i).getParameterTypes()[0], i);
            if (expected instanceof byte[]) {
                // byte arrays are compared by content, because equals on arrays compares identity.
                assertArrayEquals(getter.getName(), (byte[]) expected, (byte[]) getter.invoke(stored));
            } else {
                assertEquals(getter.getName(), expected, getter.invoke(stored));
            }
        }
    }

    /** The setter of a column: SyncEntry declares a field of that name. */
    private static boolean isColumn(String name) {
        try {
            // Lowercases the first letter of the property, so "SiteName" is looked up as the field
            // siteName.
            SyncEntry.class.getDeclaredField(Character.toLowerCase(name.charAt(0)) + name.substring(1));
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    private static Object valueFor(Class<?> type, int i) {
        if (type == String.class) return "value " + i;
        if (type == Integer.class) return 1000 + i;
        // The remainder mixes both answers: i = 0 and i = 3 give false, and i = 1 and i = 2 give
        // true.
        if (type == Boolean.class) return (i % 3) != 0;
        // Every other parameter type gets a three-byte array, so each column setter must take a
        // String, Integer, Boolean or byte[] or the invoke above fails. For example, i = 2 gives
        // {2, 9, 14}.
        return new byte[]{(byte) i, 9, (byte) (i * 7)};
    }

    /** Stores one row of each kind for the site, through the calls the app uses. */
    private void fillSite(SyncEntry site) {
        // Unboxes the id, so the site must already be saved. The log record and message ids are
        // derived from it so two filled sites never collide: site 1 gets 100 and 1000, and site 2
        // gets 200 and 2000.
        long siteId = site.getId();
        Area area = new Area();
        // Area, zone, door and output all use ID 0, while the lookups in the deletion test find
        // the door and the output by number 1.
        area.setAreaID(0);
        area.setAreaName("Area 1");
        area.setInUse(true);
        area.setSiteID(siteId);
        AreaRepository.Companion.saveArea(context, area);
        Zone zone = new Zone();
        zone.setZoneID(0);
        zone.setStatus(DeviceState.NORMAL.getCode());
        zone.setSiteID(siteId);
        ZoneAccess.Companion.updateZone(context, zone);
        Door door = new Door();
        door.setDoorID(0);
        door.setDoorName("Front door");
        door.setSiteID(siteId);
        DoorAccess.Companion.updateDoor(context, door);
        Output output = new Output();
        output.setOutputID(0);
        output.setOutputName("Siren");
        output.setSiteID(siteId);
        OutputRepository.Companion.updateOutput(context, output);
        Trouble trouble = new Trouble();
        trouble.setTroubleID(1);
        trouble.setSiteID(siteId);
        TroubleService.Companion.saveTrouble(context, trouble);
        LogRecord record = new LogRecord();
        record.setId(siteId * 100);
        record.setSiteID(siteId);
        LogRecordService.Companion.saveLogRecords(context, Arrays.asList(record));
        Message message = new Message();
        message.setId(siteId * 1000);
        message.setSiteID(siteId);
        MessageRepository.Companion.updateMessage(context, message);
        // The door shortcut is added before the output shortcut, and the deletion test expects
        // them back in that order.
        ShortcutHelper.Companion.addDoorShortcut(context, siteId, door);
        ShortcutHelper.Companion.addOutputShortcut(context, siteId, output);
    }

    @Test
    public void deletingASiteRemovesItsRowsAndKeepsTheOtherSites() {
        // The site that goes holds panel index 0 and the one kept holds 1, so renumbering has a
        // gap to close.
        SyncEntry gone = newSite("Home", "11112222", 3, 0);
        SyncEntry kept = newSite("Shop", "33334444", 4, 1);
        fillSite(gone);
        fillSite(kept);

        // As SitesHome.removeSiteData deletes a site.
        for (Area area : gone.getAreas()) AreaRepository.Companion.deleteArea(context, area.getId());
        // Each child is deleted through its own repository by row id, reading the site's to-many
        // lists. The shortcuts and then the site row itself come afterwards.
        for (Zone zone : gone.getZones()) ZoneAccess.Companion.deleteZoneById(context, zone.getId());
        for (Output output : gone.getOutputs()) OutputRepository.Companion.deleteOutput(context, output.getId());
        for (Door door : gone.getDoors()) DoorAccess.Companion.deleteDoorById(context, door.getId());
        for (LogRecord record : gone.getLogRecords()) LogRecordService.Companion.deleteLogRecord(context, record.getId());
        for (Trouble trouble : gone.getTroubles()) TroubleService.Companion.deleteTrouble(context, trouble.getId());
        for (Message message : gone.getMessages()) MessageRepository.Companion.deleteMessage(context, message.getId());
        ShortcutHelper.Companion.removeSiteShortcuts(context, gone.getId());
        SiteRepository.Companion.deleteSite(context, gone.getId());
        // Runs after deleteSite so the remaining sites are numbered without the deleted one.
        SiteRepository.Companion.renumberSites(context);
        ((IfobControl) context).getDaoSession().getSiteDao().detachAll();

        // Every lookup is keyed by the deleted site's id. Each must come back null or empty, which
        // shows no orphan rows were left.
        assertNull(SiteRepository.Companion.getSite(context, gone.getId()));
        assertNull(AreaRepository.Companion.findArea(context, 0L, gone.getId()));
        assertNull(ZoneAccess.Companion.findZoneBySiteAndZoneId(context, 0L, gone.getId()));
        assertNull(DoorAccess.Companion.findDoorByNumber(context, 1, gone.getId()));
        assertNull(OutputRepository.Companion.findOutputByOutputId(context, 1, gone.getId()));
        assertTrue(TroubleService.Companion.getTroublesForSite(context, gone.getId()).isEmpty());
        assertTrue(LogRecordService.Companion.getSiteLogs(context, gone.getId()).isEmpty());
        assertTrue(MessageRepository.Companion.listMessagesForSite(context, gone.getId()).isEmpty());
        assertEquals(0, ShortcutHelper.Companion.getShortcutCount(context, gone.getId()));

        SyncEntry shop = SiteRepository.Companion.getSite(context, kept.getId());
        // Shop was saved with panel index 1. Renumbering after the delete moves it down to 0.
        assertEquals(Integer.valueOf(0), shop.getPanelIndex());
        assertEquals("Area 1", AreaRepository.Companion.findArea(context, 0L, shop.getId()).getAreaName());
        assertEquals(1, shop.getZones().size());
        assertEquals("Front door", DoorAccess.Companion.findDoorByNumber(context, 1, shop.getId()).getDoorName());
        assertEquals("Siren", shop.getOutputs().get(0).getOutputName());
        assertEquals(1, shop.getTroubles().size());
        assertEquals(1, shop.getLogRecords().size());
        assertEquals(1, shop.getMessages().size());
        // Shortcuts built through the Kotlin properties read back through the Java getters.
        List<Shortcut> shortcuts = ShortcutHelper.Companion.getSiteShortcuts(context, shop.getId());
        // Exactly the two shortcuts fillSite added, door first and then output. The door shortcut
        // has a door and no output.
        assertEquals(2, shortcuts.size());
        assertEquals("Front door", shortcuts.get(0).getName());
        assertEquals("Front door", shortcuts.get(0).getDoor().getDoorName());
        assertNull(shortcuts.get(0).getOutput());
        assertEquals("Siren", shortcuts.get(1).getOutput().getOutputName());
    }

    @Test
    public void openingAnOlderDatabaseRunsTheMigrations() {
        // Builds a schema version 14 file by hand, with a SITE table holding only an id and a
        // name, so that opening it through SiteDatabaseHelper must run every upgrade step.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old-db"), null);
        old.execSQL("CREATE TABLE 'SITE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'SITE_NAME' TEXT)");
        old.execSQL("INSERT INTO 'SITE' ('SITE_NAME') VALUES ('Home')");
        old.setVersion(14);
        old.close();

        SiteDatabaseHelper helper = new SiteDatabaseHelper(context, "old-db");
        // Selecting the two columns the upgrades add would fail with no such column if they had
        // not run.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT SITE_NAME, USER_FAILED_PIN_ATTEMPTS, USER_LOCKED_OUT_TIL FROM SITE", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Home", cursor.getString(0));
        // The existing row keeps its name, and the new columns read as 0 and null respectively.
        assertEquals(0, cursor.getInt(1));
        assertTrue(cursor.isNull(2));
        cursor.close();
        // After the upgrade the file reports the current schema version.
        assertEquals(DaoMaster.SCHEMA_VERSION, helper.getReadableDatabase().getVersion());
        helper.close();
    }

    @Test
    public void deletingARecordOrMessageNoLongerStoredDoesNothing() {
        SyncEntry site = newSite("Home", "11112222", 3, 0);
        fillSite(site);
        // These are the same ids fillSite derives, site id times 100 and times 1000.
        long record = site.getId() * 100, message = site.getId() * 1000;
        LogRecordService.Companion.deleteLogRecord(context, record);
        MessageRepository.Companion.deleteMessage(context, message);
        // deleted once more, as when trimming has already removed the message
        LogRecordService.Companion.deleteLogRecord(context, record);
        MessageRepository.Companion.deleteMessage(context, message);

        // The second delete of each row must not throw, and the site is left with no records or
        // messages.
        assertTrue(LogRecordService.Companion.getSiteLogs(context, site.getId()).isEmpty());
        assertTrue(MessageRepository.Companion.listMessagesForSite(context, site.getId()).isEmpty());
    }
}
