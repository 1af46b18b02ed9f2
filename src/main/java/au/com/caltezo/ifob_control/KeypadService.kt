package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Keypad

/**
 * Provides a set of functions to manage the _Keypad_ entities and the data repository they represent.
 * @see au.com.caltezo.ifob_control.IfobControl
 * @see au.com.caltezo.ifob_control.KeypadDao
 */
class KeypadService
{
    companion object
    {
        /**
         * Obtain the KeypadDao object from the application's DAO session.
         * @param context the context within which this service is operating.
         * @return the KeypadDao object if available, otherwise null.
         */
        private fun getKeypadDao(context: Context): KeypadDao?
        {
            // The cast throws if the application class is not IfobControl. With no DAO session,
            // every function here returns null or an empty list, or does nothing.
            val ifobControl = context.applicationContext as IfobControl
            val daoSession = ifobControl.getDaoSession()
            return daoSession?.keypadDao
        }

        /**
         * Finds a keypad with the specified keypad id.
         * This is used to retrieve existing keypads that have been previously saved to the repository
         * @param context the context within which this service is operating.
         * @param keypadId the keypad number.
         * @return the matching keypad if found, otherwise null.
         * @see app.sitedata.Keypad
         */
        private fun getKeypad(context: Context, keypadId: Long): Keypad?
        {
            val keypadDao = getKeypadDao(context)
            // Null when no keypad matches or the DAO is unavailable.
            return keypadDao?.load(keypadId) }

        /**
         * Delete any keypad(s) with specified keypad id.
         * @param context the context within which this service is operating.
         * @param keypadId the keypad number
         * @see app.sitedata.Keypad
         */
        fun deleteKeypad(context: Context, keypadId: Long)
        {
            val keypadDao = getKeypadDao(context)
            // Nothing is deleted when no keypad has that id.
            keypadDao?.delete(getKeypad(context, keypadId) ?: return)
        }

        /**
         * Finds a keypad with the supplied keypad id and site... identifiers.
         * This is used to retrieve existing keypads that have been previously revised and saved to the repository.
         * @param context the context within which this service is operating.
         * @param keypadId the keypad number.
         * @param siteId the site identifier.
         * @return the matching keypad if found, otherwise null.
         * @see app.sitedata.Keypad
         */
        fun findKeypad(context: Context, keypadId: Long, siteId: Long): Keypad?
        {
            val keypadDao = getKeypadDao(context)
            // Both the keypad id and the site id must match.
            val query = keypadDao?.queryBuilder()?.where(
                KeypadDao.Properties.Id.eq(keypadId),
                KeypadDao.Properties.SiteID.eq(siteId))?.build()
            val keypads = query?.forCurrentThread()?.list()
            // Only the first match is returned; null when nothing matches or the DAO is
            // unavailable.
            return if (keypads?.isNotEmpty() == true) keypads[0] else null
        }

        /**
         * Finds a list of keypads for the supplied site.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the matching keypads.
         * @see app.sitedata.Keypad
         */
        fun getKeypadsForSite(context: Context, siteId: Long): List<Keypad>
        {
            val keypadDao = getKeypadDao(context)
            // Only keypads of the given site are included.
            val query = keypadDao?.queryBuilder()?.where(KeypadDao.Properties.SiteID.eq(siteId))?.orderDesc(KeypadDao.Properties.Id)?.build()
            // Empty list, never null, when the DAO or query is unavailable.
            return query?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Save a keypad.
         * @param context the context within which this service is operating.
         * @param keypad the keypad instance to be saved/updated.
         * @see app.sitedata.Keypad
         */
        fun saveKeypad(context: Context, keypad: Keypad)
        {
            val keypadDao = getKeypadDao(context)
            // Does nothing when the DAO is unavailable.
            keypadDao?.insertOrReplace(keypad)
        }
    }
}
