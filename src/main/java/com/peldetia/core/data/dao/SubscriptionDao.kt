/*
 * Room access to a household's subscription. Both reads return a single row: if several rows share
 * a household, only the first one returned is delivered, and null is returned when there is none.
 */
package com.peldetia.core.data.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.peldetia.core.data.entity.SubscriptionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SubscriptionDao {
    @Query("SELECT * FROM subscriptions WHERE household_id = :householdId")
    fun observeByHousehold(householdId: String): Flow<SubscriptionEntity?>

    @Query("SELECT * FROM subscriptions WHERE household_id = :householdId")
    suspend fun getByHousehold(householdId: String): SubscriptionEntity?

    @Upsert
    suspend fun upsert(subscription: SubscriptionEntity)
}
