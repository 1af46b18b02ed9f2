package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.LogRecord
import au.com.caltezo.ifobcontrol.R

/**
 * Provides a set of functions to manage the _LogRecord_ entities (specific log entries) and the data repository they represent.
 * @see au.com.caltezo.ifob_control.IfobControl
 * @see au.com.caltezo.ifob_control.LogRecordDao
 */
class LogRecordService
{
    companion object
    {
        /**
         * Obtain the LogRecordDao object from the application's DAO session.
         * @param context the context within which this service is operating.
         * @return the LogRecordDao object if available, otherwise null.
         */
        private fun getLogRecordDao(context: Context): LogRecordDao?
        {
            // The cast throws if the application class is not IfobControl. With no DAO session,
            // every function here returns null or an empty list, or does nothing.
            val ifobControl = (context.applicationContext as IfobControl)
            val daoSession = ifobControl.getDaoSession()
            return daoSession?.logRecordDao
        }
    
        /**
         * Get a log record with a specified internal entity key value.
         * This is used to retrieve existing log records that have been previously saved to the repository
         * @param context the context within which this service is operating.
         * @param id the log record key.
         * @return the matching log record if found, otherwise null.
         * @see app.sitedata.LogRecord
         */
        fun getLogRecord(context: Context, id: Long): LogRecord?
        {
            val logRecordDao = getLogRecordDao(context)
            // Null when no record has this key or the DAO is unavailable.
            return logRecordDao?.load(id)
        }

        /**
         * Delete any log record(s) with specified key.
         * @param context the context within which this service is operating.
         * @param id the log record key.
         * @see app.sitedata.LogRecord
         */
        fun deleteLogRecord(context: Context, id: Long)
        {
            val logRecordDao = getLogRecordDao(context)
            // Nothing is deleted when no record has that key.
            logRecordDao?.delete(getLogRecord(context, id) ?: return)
        }

        /**
         * Delete all log records.
         * @param context the context within which this service is operating.
         * @see app.sitedata.LogRecord
         */
        fun clearLog(context: Context)
        {
            val logRecordDao = getLogRecordDao(context)
            // Does nothing when the DAO is unavailable.
            logRecordDao?.deleteAll()
        }

        /**
         * Get all log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the log records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getSiteLogs(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Includes every section of the site. Returns an empty list, never null, if any step
            // yields null.
            return logRecordDao?.queryBuilder()?.where(LogRecordDao.Properties.SiteID.eq(siteId))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all access information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the access information log records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getAccessLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Section is matched against the text of a string resource. Records only match if
            // their stored Section equals that resource's current text, so changing the text
            // changes which records are found. The same holds for the section queries below.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.acc)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all alarm information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the alarm information log records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getAlarmLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern as getAccessLog, using R.string.alm.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.alm)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all emergency information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the emergency information log records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getEmergencyLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.eme.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.eme)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all open or closed information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the open or closed information log records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getOpenCloseLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.ocl.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.ocl)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all remote access software information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the remote access software information records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getRasLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.ras.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.ras)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all system information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the system information records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getSystemLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.sys.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.sys)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all log records of the _tst_ section for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the _tst_ section records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getTamperLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.tst.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.tst)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Get all zone information log records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the zone information records for that site, if found, otherwise an empty list.
         * @see app.sitedata.LogRecord
         */
        fun getZoneLog(context: Context, siteId: Long): List<LogRecord>
        {
            val logRecordDao = getLogRecordDao(context)
            // Same pattern, using R.string.zne.
            return logRecordDao?.queryBuilder()?.where(
                    LogRecordDao.Properties.SiteID.eq(siteId),
                    LogRecordDao.Properties.Section.eq(context.getString(R.string.zne)))?.orderDesc(LogRecordDao.Properties.Id)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Save a list of log records.
         * @param context the context within which this service is operating.
         * @param logRecords a list of log records to save.
         * @see app.sitedata.LogRecord
         */
        fun saveLogRecords(context: Context, logRecords: Iterable<LogRecord>)
        {
            val logRecordDao = getLogRecordDao(context)
            // The whole iterable is handed over in one call. Nothing is written when the DAO is
            // unavailable.
            logRecordDao?.insertOrReplaceInTx(logRecords)
        }
    }
}
