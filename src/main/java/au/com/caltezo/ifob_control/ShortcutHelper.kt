/*
 * Keeps each site's shortcuts in the local database. Each shortcut is a row tied to a site and to
 * one area, door or output, with a display name and a position index. Add methods take the index
 * after the highest stored one, build a name from string resources and the target's own name, and
 * save through saveShortcut. Refresh methods rewrite names that no longer match their targets,
 * remove methods delete rows, and renumberShortcuts closes gaps in the index sequence. All
 * database access goes through getShortcutDao; with no DAO session, lists come back empty,
 * per-item has checks answer true and writes do nothing.
 */
package au.com.caltezo.ifob_control

import android.content.Context

import au.com.caltezo.ifobcontrol.R

import app.sitedata.Area
import app.sitedata.Door
import app.sitedata.Output
import app.sitedata.Shortcut

/**
 * Holds no state; every member lives in the companion object and takes the Context and site id on
 * each call.
 */
class ShortcutHelper {
    companion object {
        /**
         * Area shortcuts are the site's rows with a non-null AreaID; the two conditions passed to
         * where are combined with AND.
         */
        private fun getAreaShortcuts(
            context: Context,
            siteId: Long
        ): List<Shortcut> {
            val shortcutDao = getShortcutDao(context) ?: return emptyList()
            // forCurrentThread gives a query instance bound to the calling thread, and list loads
            // all matching rows at once.
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.AreaID.isNotNull(),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list()
        }

        /**
         * Same filter shape as getAreaShortcuts but on DoorID; rows are returned whatever the
         * state of their door.
         */
        private fun getDoorShortcuts(
            context: Context,
            siteId: Long
        ): List<Shortcut> {
            val shortcutDao = getShortcutDao(context) ?: return emptyList()
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.DoorID.isNotNull(),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list()
        }

        private fun getNextShortcutIndex(context: Context, siteId: Long): Int {
            // Sorted by index, so the last row holds the highest index whatever the storage order.
            val shortcuts = getSortedShortcuts(context, siteId)
            return if (shortcuts.isNotEmpty())
                // Takes the highest index plus one, so stored indices 1, 2, 5 give 6 and gaps are
                // not refilled; throws if that last index is null.
                shortcuts[shortcuts.size - 1].index!! + 1
            else
                1
        }

        /**
         * Same filter shape as getAreaShortcuts but on OutputID; rows are returned whether or not
         * the output is in use.
         */
        private fun getOutputShortcuts(
            context: Context,
            siteId: Long
        ): List<Shortcut> {
            val shortcutDao = getShortcutDao(context) ?: return emptyList()
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.OutputID.isNotNull(),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list()
        }

        /**
         * Returns null when the application's DAO session is null; the cast expects the
         * application context to be IfobControl and throws otherwise.
         */
        private fun getShortcutDao(context: Context): ShortcutDao? {
            val session =
                (context.applicationContext as IfobControl).daoSession ?: return null
            return session.shortcutDao
        }

        /**
         * Ascending Index order is what getNextShortcutIndex and renumberShortcuts rely on.
         */
        private fun getSortedShortcuts(context: Context, siteId: Long): List<Shortcut> {
            val shortcutDao = getShortcutDao(context) ?: return emptyList()
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).orderAsc(ShortcutDao.Properties.Index).build().forCurrentThread().list()
        }

        fun refreshDoorShortcuts(context: Context, siteId: Long) {
            for (shortcut in getDoorShortcuts(context, siteId)) {
                // Doors whose state equals the NOT_USED code are skipped and keep their old
                // shortcut name; a null state is treated as in use.
                if (shortcut.door.doorState != null && shortcut.door.doorState == DoorState.NOT_USED.code)
                    continue
                // Saves only when the name differs, so an unchanged shortcut causes no write.
                if (shortcut.name != shortcut.door.doorName) {
                    shortcut.name = shortcut.door.doorName
                    saveShortcut(context, shortcut)
                }
            }
        }

        fun refreshOutputShortcuts(context: Context, siteId: Long) {
            for (shortcut in getOutputShortcuts(context, siteId)) {
                // Outputs not in use keep their old name here; removeUnusedOutputShortcuts is the
                // method that deletes them.
                if (!shortcut.output.inUse)
                    continue
                if (shortcut.name != shortcut.output.outputName) {
                    shortcut.name = shortcut.output.outputName
                    saveShortcut(context, shortcut)
                }
            }
        }

        fun addAreaShortcut(context: Context, siteId: Long, area: Area, areaOperation: ShortcutAction) {
            val index = getNextShortcutIndex(context, siteId)
            // getNextShortcutIndex yields 1 for an empty site and 0 only when the highest stored
            // index is -1; in that case nothing is added.
            if (index == 0)
                return
            val shortcut = Shortcut()
            shortcut.index = index
            when (areaOperation) {
                ShortcutAction.ARM -> {
                    // Name is the arm text followed by the area name in double quotes, so an arm
                    // text of Arm with area Office reads Arm "Office".
                    shortcut.name = "%s \"%s\"".format(
                        context.getString(R.string.add_area_shortcut_arm),
                        area.areaName
                    )
                }
                // Part arming uses the same arm text, so parts are told apart only by the part
                // name taken from the area.
                ShortcutAction.ARM_PART_1 -> {
                    shortcut.name = "%s \"%s\"".format(
                        context.getString(R.string.add_area_shortcut_arm),
                        area.areaPart1Name
                    )
                }
                ShortcutAction.ARM_PART_2 -> {
                    shortcut.name = "%s \"%s\"".format(
                        context.getString(R.string.add_area_shortcut_arm),
                        area.areaPart2Name
                    )
                }
                ShortcutAction.DISARM -> {
                    shortcut.name = "%s \"%s\"".format(
                        context.getString(R.string.add_area_shortcut_disarm),
                        area.areaName
                    )
                }
                // Site-wide operations get a fixed name with no area name, yet areaID below is
                // still set from the given area.
                ShortcutAction.ARM_ALL -> {
                    shortcut.name = context.getString(R.string.add_area_shortcut_arm_all)
                }
                ShortcutAction.DISARM_ALL -> {
                    shortcut.name = context.getString(R.string.add_area_shortcut_disarm_all)
                }
                else -> {
                    // Any other action, such as NOT_USED, returns before saving, so no row is
                    // created.
                    return
                }
            }
            // The enum's value is stored, and refreshAreaShortcuts and hasAreaShortcut later
            // compare against it.
            shortcut.areaOperation = areaOperation.value
            shortcut.siteID = siteId
            shortcut.areaID = area.id
            // Goes through saveShortcut, so with no DAO session the new shortcut is silently
            // dropped.
            saveShortcut(context, shortcut)
        }

        fun addDoorShortcut(context: Context, siteId: Long, door: Door) {
            val index = getNextShortcutIndex(context, siteId)
            if (index == 0)
                return
            val shortcut = Shortcut()
            shortcut.index = index
            // Copies the door name as is, with no prefix, which is the same text
            // refreshDoorShortcuts writes later.
            shortcut.name = door.doorName
            // Door and output shortcuts carry ShortcutAction.NOT_USED as their area operation.
            shortcut.areaOperation = ShortcutAction.NOT_USED.value
            shortcut.siteID = siteId
            shortcut.doorID = door.id
            saveShortcut(context, shortcut)
        }

        fun addOutputShortcut(context: Context, siteId: Long, output: Output) {
            val index = getNextShortcutIndex(context, siteId)
            if (index == 0)
                return
            val shortcut = Shortcut()
            shortcut.index = index
            // Copies the output name as is, matching what refreshOutputShortcuts writes later.
            shortcut.name = output.outputName
            shortcut.areaOperation = ShortcutAction.NOT_USED.value
            shortcut.siteID = siteId
            shortcut.outputID = output.id
            saveShortcut(context, shortcut)
        }

        fun hasAreaShortcut(
            context: Context,
            areaId: Long,
            siteId: Long,
            areaOperation: ShortcutAction
        ): Boolean {
            // With no DAO session the answer is true, reporting that a shortcut exists.
            val shortcutDao = getShortcutDao(context) ?: return true
            // "All areas" operations are matched per site, not per area
            return if (ShortcutAction.ARM_ALL == areaOperation || ShortcutAction.DISARM_ALL == areaOperation)
                shortcutDao.queryBuilder().where(
                    ShortcutDao.Properties.AreaOperation.eq(areaOperation.value),
                    ShortcutDao.Properties.SiteID.eq(siteId)
                ).build().forCurrentThread().list().count() != 0
            else
                shortcutDao.queryBuilder().where(
                    ShortcutDao.Properties.AreaID.eq(areaId),
                    ShortcutDao.Properties.AreaOperation.eq(areaOperation.value),
                    ShortcutDao.Properties.SiteID.eq(siteId)
                ).build().forCurrentThread().list().count() != 0
        }

        fun removeUnusedAreaShortcuts(context: Context, siteId: Long) {
            // Shortcuts whose area is in use stay; every other area shortcut of the site is
            // deleted one row at a time.
            for (shortcut in getAreaShortcuts(context, siteId)) {
                if (shortcut.area.inUse)
                    continue
                val shortcutDao = getShortcutDao(context) ?: continue
                shortcutDao.delete(shortcut)
            }
        }

        fun removeDoorShortcuts(context: Context, siteId: Long) {
            // Deletes every door shortcut of the site regardless of door state, unlike
            // removeUnusedDoorShortcuts.
            for (shortcut in getDoorShortcuts(context, siteId)) {
                val shortcutDao = getShortcutDao(context) ?: continue
                shortcutDao.delete(shortcut)
            }
        }

        fun removeUnusedDoorShortcuts(context: Context, siteId: Long) {
            for (shortcut in getDoorShortcuts(context, siteId)) {
                val state = shortcut.door.doorState
                // Only a non-null state equal to the NOT_USED code leads to deletion, the same
                // test refreshDoorShortcuts uses to skip a door.
                if (state == null || state != DoorState.NOT_USED.code)
                    continue
                val shortcutDao = getShortcutDao(context) ?: continue
                shortcutDao.delete(shortcut)
            }
        }

        fun removeOutputShortcuts(context: Context, siteId: Long) {
            // Deletes all output shortcuts of the site, whether or not the output is in use.
            for (shortcut in getOutputShortcuts(context, siteId)) {
                val shortcutDao = getShortcutDao(context) ?: continue
                shortcutDao.delete(shortcut)
            }
        }

        fun removeUnusedOutputShortcuts(context: Context, siteId: Long) {
            for (shortcut in getOutputShortcuts(context, siteId)) {
                // Deletes only shortcuts whose output is not in use; in-use ones are left for
                // refreshOutputShortcuts to rename.
                if (!shortcut.output.inUse) {
                    val shortcutDao = getShortcutDao(context) ?: continue
                    shortcutDao.delete(shortcut)
                }
            }
        }

        /**
         * Does nothing with no DAO session; the remaining indices keep their gap until
         * renumberShortcuts is called.
         */
        fun deleteShortcut(context: Context, shortcut: Shortcut) {
            val shortcutDao = getShortcutDao(context)
            shortcutDao?.delete(shortcut)
        }

        /**
         * Deletes all of the site's shortcuts; the sorted order has no effect on the result.
         */
        fun removeSiteShortcuts(context: Context, siteId: Long) {
            val shortcuts =
                getSortedShortcuts(context, siteId)
            val shortcutDao = getShortcutDao(context) ?: return
            for (shortcut in shortcuts) {
                shortcutDao.delete(shortcut)
            }
        }

        fun hasDoorShortcut(
            context: Context,
            doorId: Long,
            siteId: Long
        ): Boolean {
            // With no DAO session the answer is true, as in hasAreaShortcut.
            val shortcutDao = getShortcutDao(context) ?: return true
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.DoorID.eq(doorId),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list().count() != 0
        }

        /**
         * Counts by loading the site's rows, so with no DAO session the count is 0.
         */
        fun getShortcutCount(context: Context, siteId: Long): Int {
            return getSiteShortcuts(context, siteId).size
        }

        fun getSiteShortcuts(
            context: Context,
            siteId: Long
        ): List<Shortcut> {
            val shortcutDao = getShortcutDao(context) ?: return emptyList()
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list()
        }

        /**
         * insertOrReplace overwrites a stored row with the same key, so both adding and editing go
         * through here; with no DAO session it does nothing.
         */
        fun saveShortcut(context: Context, shortcut: Shortcut) {
            val shortcutDao = getShortcutDao(context)
            shortcutDao?.insertOrReplace(shortcut)
        }

        fun hasOutputShortcut(
            context: Context,
            outputId: Long,
            siteId: Long
        ): Boolean {
            // With no DAO session the answer is true, as in hasDoorShortcut.
            val shortcutDao = getShortcutDao(context) ?: return true
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.OutputID.eq(outputId),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list().count() != 0
        }

        /**
         * This assigns 1..n in index order, and saves only the rows whose
         * index changes. For example, indices 2, 5, 6 become 1, 2, 3 with three saves, while 1, 2,
         * 4 saves only the third row. A null index is always rewritten.
         */
        fun renumberShortcuts(context: Context, siteId: Long) {
            var expected = 1
            for (shortcut in getSortedShortcuts(context, siteId)) {
                if (shortcut.index == null || shortcut.index != expected) {
                    shortcut.index = expected
                    saveShortcut(context, shortcut)
                }
                // expected advances for every row, changed or not, so the positions stay 1..n.
                expected++
            }
        }

        fun hasDoorShortcuts(context: Context, siteId: Long): Boolean {
            // Unlike hasDoorShortcut, no DAO session here answers false.
            val shortcutDao = getShortcutDao(context) ?: return false
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.DoorID.isNotNull(),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list().size > 0
        }

        fun hasOutputShortcuts(context: Context, siteId: Long): Boolean {
            // Unlike hasOutputShortcut, no DAO session here answers false.
            val shortcutDao = getShortcutDao(context) ?: return false
            return shortcutDao.queryBuilder().where(
                ShortcutDao.Properties.OutputID.isNotNull(),
                ShortcutDao.Properties.SiteID.eq(siteId)
            ).build().forCurrentThread().list().size > 0
        }

        fun refreshAreaShortcuts(context: Context, siteId: Long) {
            for (shortcut in getAreaShortcuts(context, siteId)) {
                val area = shortcut.area
                // Areas not in use are skipped; removeUnusedAreaShortcuts deletes their shortcuts
                // instead.
                if (!area.inUse)
                    continue
                // Each branch rebuilds the name exactly as addAreaShortcut does for that action
                // and saves only on change; ARM_ALL and DISARM_ALL match no branch, so their fixed
                // names are never rewritten.
                if (ShortcutAction.ARM.value == shortcut.areaOperation) {
                    val text = "%s \"%s\"".format(context.getString(R.string.add_area_shortcut_arm), shortcut.area.areaName)
                    if (shortcut.name != text) {
                        shortcut.name = text
                        saveShortcut(context, shortcut)
                    }
                }
                else if (ShortcutAction.ARM_PART_1.value == shortcut.areaOperation) {
                    // The part name is read again from the area, so renaming a part renames its
                    // shortcut on the next refresh.
                    val text = "%s \"%s\"".format(context.getString(R.string.add_area_shortcut_arm), shortcut.area.areaPart1Name)
                    if (shortcut.name != text) {
                        shortcut.name = text
                        saveShortcut(context, shortcut)
                    }
                }
                else if (ShortcutAction.ARM_PART_2.value == shortcut.areaOperation) {
                    val text = "%s \"%s\"".format(context.getString(R.string.add_area_shortcut_arm), shortcut.area.areaPart2Name)
                    if (shortcut.name != text) {
                        shortcut.name = text
                        saveShortcut(context, shortcut)
                    }
                }
                else if (ShortcutAction.DISARM.value == shortcut.areaOperation) {
                    // Disarm names use the disarm text with the full area name, mirroring the
                    // DISARM case in addAreaShortcut.
                    val text = "%s \"%s\"".format(context.getString(R.string.add_area_shortcut_disarm), shortcut.area.areaName)
                    if (shortcut.name != text) {
                        shortcut.name = text
                        saveShortcut(context, shortcut)
                    }
                }
            }
        }
    }
}
