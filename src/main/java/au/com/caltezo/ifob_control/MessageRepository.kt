/*
 * Wraps the database access object for site messages in static helpers that look up, list, count,
 * replace and delete messages by id or site. Each call fetches the access object fresh from the
 * application's session. When no session exists, the call does nothing or returns null or an empty
 * list.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Message

class MessageRepository {
    companion object {
        /**
         * Casts the application context to IfobControl, so a context from any other application
         * class throws; a null session gives a null result, which every caller turns into a no-op
         * or an empty result.
         */
        private fun getMessageDao(context: Context): MessageDao? {
            val daoSession = (context.applicationContext as IfobControl).getDaoSession()
            return daoSession?.getMessageDao()
        }

        fun deleteMessage(context: Context, id: Long) {
            val dao = getMessageDao(context) ?: return
            // Loads the row first so that delete receives an entity; an unknown id returns without
            // touching the database.
            val messageToDelete = getMessage(context, id) ?: return
            dao.delete(messageToDelete)
        }

        fun deleteMessagesForSite(context: Context, siteId: Long) {
            // Ids descend, so the 100 largest ids for the site are kept; with 130 messages, the 30
            // with the smallest ids are deleted one at a time. The huge limit is there because the
            // query builder accepts an offset only together with a limit.
            val dao = getMessageDao(context) ?: return
            // Newest first, skipping the first 100
            val doomedMessages = dao.queryBuilder()
                .where(MessageDao.Properties.SiteID.eq(siteId))
                .orderDesc(MessageDao.Properties.Id)
                .limit(Int.MAX_VALUE).offset(100)
                .build()
                .forCurrentThread()
                .list()

            for (message in doomedMessages) {
                dao.delete(message)
            }
        }

        fun getMessage(context: Context, id: Long): Message? {
            val dao = getMessageDao(context) ?: return null
            return dao.load(id)
        }

        fun listMessagesForSite(context: Context, siteId: Long): List<Message> {
            val dao = getMessageDao(context) ?: return emptyList()
            return dao.queryBuilder()
                    .where(MessageDao.Properties.SiteID.eq(siteId))
                    .orderDesc(MessageDao.Properties.Id)
                    .build()
                    .forCurrentThread()
                    .list()
        }

        fun countUnreadMessages(context: Context, siteId: Long): Int {
            // Counts by loading every unread message rather than with a count query.
            return listUnreadMessages(context, siteId).size
        }

        fun listUnreadMessages(context: Context, siteId: Long): List<Message> {
            val dao = getMessageDao(context) ?: return emptyList()
            return dao.queryBuilder()
                .where(MessageDao.Properties.SiteID.eq(siteId), MessageDao.Properties.Read.eq(false))
                .orderDesc(MessageDao.Properties.Id)
                .build()
                .forCurrentThread()
                .list()
        }

        fun updateMessage(context: Context, message: Message) {
            val dao = getMessageDao(context) ?: return
            dao.insertOrReplace(message)
        }
    }
}
