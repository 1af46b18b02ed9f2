/*
 * Builds and upgrades the app's greenDAO SQLite schema. A fresh install drops all tables and
 * recreates the current schema. An upgrade runs, in ascending version order, each migration whose
 * version is above the device's old version, from 2 through 15. Each migration is a small private
 * class that pairs a version number with the SQL that brings the database to that version, and the
 * ordered list is rebuilt on every upgrade.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SiteDatabaseHelper extends DaoMaster.DevOpenHelper {

    SiteDatabaseHelper(Context context, String name){super(context, name);}

    /**
     * A new list is built on each call, so migrations keep no state between upgrades. The sort
     * makes apply order depend only on getVersion and not on the order of the add calls.
     * Collections.sort is stable, so two migrations with the same version would run in the order
     * they were added.
     */
    private List<SchemaMigration> buildMigrations() {
        List<SchemaMigration> migrations = new ArrayList<>();
        migrations.add(new ServerColumnMigration());
        migrations.add(new MessageTableMigration());
        migrations.add(new NewMessagesMigration());
        migrations.add(new RegisteredPnsMigration());
        migrations.add(new MessageReadMigration());
        migrations.add(new FingerprintAuthMigration());
        migrations.add(new FirmwareVersionMigration());
        migrations.add(new NotificationTableMigration());
        migrations.add(new SiteNotificationTableMigration());
        migrations.add(new ShortcutTableMigration());
        migrations.add(new LogRecordCategoryMigration());
        migrations.add(new MessageAlarmMigration());
        migrations.add(new FirmwareDisplayMigration());
        migrations.add(new FailedPinAttemptsMigration());

        Collections.sort(migrations, (first, second) -> first.getVersion().compareTo(second.getVersion()));

        return migrations;
    }

    //Drops all tables! DO NOT CHANGE THIS BEHAVIOR!!!
    @Override
    public void onCreate(org.greenrobot.greendao.database.Database db) {
        // dropAllTables with ifExists true does not fail when a table is absent. Dropping first
        // lets createAllTables run with ifNotExists false without hitting a table that already
        // exists.
        DaoMaster.dropAllTables(db, true);
        // The tables of the current schema are then created.
        DaoMaster.createAllTables(db, false);
    }

    @Override
    public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        // newVersion is not consulted, so every listed migration above oldVersion runs. For
        // example, oldVersion 12 runs 13, 14 and 15, and oldVersion 15 runs none. An exception
        // thrown by a migrate call leaves this loop, and the migrations after it are not applied.
        for (SchemaMigration migration : buildMigrations()) {
            // Strictly less than, because the migration for oldVersion itself was already applied
            // when the database reached that version.
            if (oldVersion < migration.getVersion()) {
                migration.migrate(db);
            }
        }
    }

    /**
     * getVersion is the schema version a database reaches once migrate has run. It is boxed, so
     * the sort in buildMigrations compares it with compareTo.
     */
    private interface SchemaMigration {
        Integer getVersion();
        void migrate(org.greenrobot.greendao.database.Database db);
    }

    private static class ServerColumnMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 2;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            // The column is added without a default, so existing SITE rows hold NULL in SERVER.
            db.execSQL("ALTER TABLE 'SITE' ADD 'SERVER' INTEGER");
        }
    }

    private static class MessageTableMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 3;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("CREATE TABLE 'MESSAGE' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'PUSH_MESSAGE_ID' TEXT,'MYALARM_MESSAGE_ID' TEXT,'SUBJECT' TEXT,'CONTENT' TEXT,'MESSAGE_DATE_TIME' TEXT,'PUSHED_DATE_TIME' TEXT,'SITE_ID' INTEGER NOT NULL );");
        }
    }

    private static class NewMessagesMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 4;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'HAS_NEW_MESSAGES' BOOLEAN");
        }
    }

    private static class RegisteredPnsMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 5;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'REGISTERED_ON_MYALARM_PNS' BOOLEAN");
        }
    }

    private static class MessageReadMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 6;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            try {
                db.execSQL("ALTER TABLE 'MESSAGE' ADD 'READ' BOOLEAN");
            } catch (SQLiteException ex) {
                // The column may already exist
            }
            // The UPDATE runs whether or not the ALTER above succeeded. If READ already existed,
            // its earlier values are overwritten with 0 on every row.
            db.execSQL("UPDATE 'MESSAGE' SET 'READ'=0");
            // This ALTER has no try, so a HAS_ALARM_MESSAGE column that already exists throws out
            // of migrate.
            db.execSQL("ALTER TABLE 'SITE' ADD 'HAS_ALARM_MESSAGE' BOOLEAN");
            db.execSQL("UPDATE 'SITE' SET 'HAS_ALARM_MESSAGE'=0");
        }
    }

    private static class FingerprintAuthMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 7;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'FINGERPRINT_AUTHENTICATION' BOOLEAN");
            // The backfill gives existing sites 0 (false) rather than NULL.
            db.execSQL("UPDATE 'SITE' SET 'FINGERPRINT_AUTHENTICATION'=0");
        }
    }

    private static class FirmwareVersionMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 8;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'FIRMWARE_VERSION' INTEGER");
            db.execSQL("UPDATE 'SITE' SET 'FIRMWARE_VERSION'=0");
        }
    }

    private static class NotificationTableMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 9;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("CREATE TABLE 'NOTIFICATION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'MAIN_NOTIFICATION_ID' INTEGER,'MESSAGE_TEXT' TEXT,'SITE_ID' INTEGER NOT NULL );");
        }
    }

    private static class SiteNotificationTableMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 10;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            // The version 9 table is dropped together with its rows, and nothing is copied into
            // SITE_NOTIFICATION. Upgrading from 8 creates NOTIFICATION at step 9 and then drops it
            // at step 10.
            db.execSQL("DROP TABLE IF EXISTS 'NOTIFICATION';");
            db.execSQL("CREATE TABLE 'SITE_NOTIFICATION' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'MAIN_NOTIFICATION_ID' INTEGER,'MESSAGE_TEXT' TEXT,'SITE_ID' INTEGER NOT NULL );");
        }
    }


    private static class ShortcutTableMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 11;
        }
        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            // INDEX is an SQL keyword, so the column name must stay quoted in any statement that
            // uses it.
            db.execSQL("CREATE TABLE 'SHORTCUT' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'INDEX' INTEGER,'NAME' TEXT,'AREA_OPERATION' INTEGER,'SITE_ID' INTEGER NOT NULL,'AREA_ID' INTEGER,'DOOR_ID' INTEGER,'OUTPUT_ID' INTEGER );");
            db.execSQL("ALTER TABLE 'SITE' ADD 'SITE_SHORTCUTS' BOOLEAN");
            // Existing sites get 1 here, while the other boolean backfills in this class set 0.
            db.execSQL("UPDATE 'SITE' SET 'SITE_SHORTCUTS'=1");
        }
    }


    private static class LogRecordCategoryMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 12;
        }

        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            // LOG_RECORD is expected to exist already, since no migration in this list creates it.
            // Without it, this ALTER throws.
            db.execSQL("ALTER TABLE 'LOG_RECORD' ADD 'CATEGORY' INTEGER");
        }
    }

    private static class MessageAlarmMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 13;
        }

        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'MESSAGE' ADD 'IS_ALARM' BOOLEAN");
            db.execSQL("UPDATE 'MESSAGE' SET 'IS_ALARM'=0");
        }
    }

    private static class FirmwareDisplayMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 14;
        }

        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'FIRMWARE_VERSION_DISPLAY' STRING");
            // Neither new column is backfilled, so existing rows hold NULL in both.
            db.execSQL("ALTER TABLE 'SITE' ADD 'DATETIME' STRING");
        }
    }

    private static class FailedPinAttemptsMigration implements SchemaMigration {
        @Override
        public Integer getVersion() {
            return 15;
        }

        @Override
        public void migrate(org.greenrobot.greendao.database.Database db) {
            db.execSQL("ALTER TABLE 'SITE' ADD 'USER_FAILED_PIN_ATTEMPTS' INTEGER");
            db.execSQL("ALTER TABLE 'SITE' ADD 'USER_LOCKED_OUT_TIL' STRING");
            // Only the attempt counter is backfilled, to 0, and USER_LOCKED_OUT_TIL stays NULL for
            // existing sites.
            db.execSQL("UPDATE 'SITE' SET 'USER_FAILED_PIN_ATTEMPTS'=0");
        }
    }

}
