/*
 * The app's one Room database, file peldetia.db: users with their emergency profiles, emergency
 * events, conversation history and the persisted emergency state snapshot. getInstance opens it
 * once per process on the application context.
 */
package com.peldetia.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.peldetia.core.data.dao.ConversationDao
import com.peldetia.core.data.dao.EmergencyEventDao
import com.peldetia.core.data.dao.EmergencyStateSnapshotDao
import com.peldetia.core.data.dao.UserDao
import com.peldetia.core.data.entity.ConversationEntity
import com.peldetia.core.data.entity.ConversationMessageEntity
import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import com.peldetia.core.data.entity.UserEntity

/**
 * Version 1 and these five entity classes have to agree with the tables PeldetiaDatabase_Impl
 * creates and with the version its open helper carries; exportSchema = false means no schema JSON
 * is written out for this version.
 */
@Database(
    entities = [
        UserEntity::class,
        EmergencyEventEntity::class,
        ConversationEntity::class,
        ConversationMessageEntity::class,
        EmergencyStateSnapshotEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class PeldetiaDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun emergencyEventDao(): EmergencyEventDao
    abstract fun conversationDao(): ConversationDao
    abstract fun emergencyStateSnapshotDao(): EmergencyStateSnapshotDao

    companion object {
        /**
         * Volatile so a thread taking the unlocked fast path in getInstance sees a fully built
         * database once another thread has stored it.
         */
        @Volatile
        private var instance: PeldetiaDatabase? = null

        /**
         * Checks instance twice: the second check inside the lock stops two racing first callers
         * from each building a database, and using the application context keeps the process-wide
         * singleton from holding on to an activity.
         */
        fun getInstance(context: Context): PeldetiaDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PeldetiaDatabase::class.java,
                    "peldetia.db",
                ).build().also { instance = it }
            }
    }
}
