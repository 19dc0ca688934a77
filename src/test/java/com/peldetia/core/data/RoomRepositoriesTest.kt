/*
 * Exercises the Room-backed repositories against an in-memory PeldetiaDatabase, one repository per
 * test: emergency profile, conversations, emergency events and the emergency state snapshot. Each
 * test builds its repository from a DAO on the shared db field. It writes through that repository,
 * then reads back through a query or through the first value a Flow emits. JUnit makes a new
 * instance for each test method, so each test gets its own database, and the @After hook closes it
 * so no rows carry over.
 */
package com.peldetia.core.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.peldetia.core.ai.CompanionTurn
import com.peldetia.core.data.entity.EmergencyEventEntity
import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.MedicalInfo
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.data.repository.RoomConversationRepository
import com.peldetia.core.data.repository.RoomEmergencyEventRepository
import com.peldetia.core.data.repository.RoomEmergencyStateSnapshotRepository
import com.peldetia.feature.companion.ConversationRecorder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomRepositoriesTest {
    /**
     * The database lives only in memory, so its contents are gone once close() runs.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(),
        PeldetiaDatabase::class.java,
    ).build()

    @After fun close() = db.close()

    @Test fun profileWithTwoContactsIsSavedAndReadBack() = runBlocking {
        val repository = RoomEmergencyProfileRepository(db.userDao())
        // Before any save, an unknown user id reads back as null rather than as an empty profile.
        assertNull(repository.getProfile("u1"))
        val profile = EmergencyProfile(
            name = "Maria",
            phoneNumber = "+639123456789",
            medicalInfo = MedicalInfo(notes = "Asthma"),
            contacts = listOf(
                EmergencyContact("Nanay", "Mother", "+639170000001"),
                EmergencyContact("Kuya", "Brother", "+639170000002"),
            ),
        )
        repository.saveProfile("u1", profile)
        // assertEquals compares with equals, so this holds only if every field, including both
        // contacts in list order, comes back unchanged.
        assertEquals(profile, repository.getProfile("u1"))
        // A second save replaces the profile in the same row.
        repository.saveProfile("u1", profile.copy(contacts = profile.contacts.take(1)))
        // The contact count drops from 2 to 1, so the saved list replaces the stored contacts
        // instead of merging with them.
        assertEquals(1, repository.getProfile("u1")?.contacts?.size)
    }

    @Test fun recordedConversationIsListedRenamedPinnedSearchedAndDeleted() = runBlocking {
        val repository = RoomConversationRepository(db.conversationDao())
        var now = 1_000L
        // Injected clock: each call returns now and then increments it, so the recorder's
        // timestamps run 1000, 1001 and so on, rising in call order.
        val recorder = ConversationRecorder(repository) { now++ }
        val transcript = listOf(
            CompanionTurn(CompanionTurn.Speaker.USER, "Is it going to rain?"),
            CompanionTurn(CompanionTurn.Speaker.PELDETIA, "Bring an umbrella."),
        )
        // The first record creates the conversation and stores its two turns.
        recorder.record("u1", transcript)
        // Recording a longer transcript for the same user continues the conversation the recorder
        // already holds, adding only the new Thanks turn.
        recorder.record("u1", transcript + CompanionTurn(CompanionTurn.Speaker.USER, "Thanks"))
        // conversationId names the row both record calls wrote to.
        val id = recorder.conversationId!!
        // Started at 10 ms, well before the recorder's clock values from 1000, and the listing
        // below expects it second.
        val older = repository.startConversation("u1", "Older chat", nowEpochMillis = 10L)

        val listed = repository.observeConversations("u1").first()
        assertEquals(listOf(id, older), listed.map { it.id })
        // The title comes from the first user turn and the preview from the last turn recorded.
        assertEquals("Is it going to rain?", listed[0].title)
        assertEquals("Thanks", listed[0].lastMessagePreview)
        // Updating the conversation row on each turn keeps its earlier messages.
        assertEquals(
            listOf("Is it going to rain?", "Bring an umbrella.", "Thanks"),
            repository.getMessages(id).map { it.text },
        )

        repository.rename(id, "Weather")
        // getConversation reads the single row directly, without going through the listing Flow.
        assertEquals("Weather", repository.getConversation(id)?.title)
        // Search matches part of a message's text, and a renamed title.
        assertEquals(listOf(id), repository.searchConversations("u1", "umbrella").first().map { it.id })
        // The lowercase query matches the capitalised renamed title, so the title search ignores
        // case.
        assertEquals(listOf(id), repository.searchConversations("u1", "weath").first().map { it.id })

        repository.setPinned(older, true)
        // Once pinned, the older conversation moves ahead of the newer one, so pinned state
        // outranks recency in the listing.
        assertEquals(listOf(older, id), repository.observeConversations("u1").first().map { it.id })

        repository.delete(id)
        assertEquals(listOf(older), repository.observeConversations("u1").first().map { it.id })
        // Deleting the conversation also leaves no messages stored under its id.
        assertTrue(repository.getMessages(id).isEmpty())
    }

    @Test fun emergencyEventsAreObservedByUserNewestFirst() = runBlocking {
        val repository = RoomEmergencyEventRepository(db.emergencyEventDao())
        repository.save(EmergencyEventEntity("e1", "u1", "MEDICAL", "ACTIVE", 100L, null))
        repository.save(EmergencyEventEntity("e2", "u1", "FIRE", "ACTIVE", 200L, null))
        repository.save(EmergencyEventEntity("e3", "u2", "POLICE", "ACTIVE", 300L, null))
        // Saving e1 again with the same id replaces the ACTIVE row with the RESOLVED one rather
        // than adding a second row.
        repository.save(EmergencyEventEntity("e1", "u1", "MEDICAL", "RESOLVED", 100L, 150L))

        val events = repository.observeByUser("u1").first()
        // e3 belongs to u2 and is filtered out, and e2 (started at 200) comes before e1 (started
        // at 100), newest first.
        assertEquals(listOf("e2", "e1"), events.map { it.id })
        // events[1] is e1, and it carries the resolution time from its second save.
        assertEquals(150L, events[1].resolvedAtEpochMillis)
    }

    @Test fun snapshotRowIsWrittenObservedAndCleared() = runBlocking {
        val repository = RoomEmergencyStateSnapshotRepository(db.emergencyStateSnapshotDao())
        // With nothing saved, the current-snapshot Flow emits null.
        assertNull(repository.observeCurrent().first())
        val snapshot = EmergencyStateSnapshotEntity(
            emergencyEventId = "e1",
            mainState = "EMERGENCY_ACTIVE",
            locationFlowState = "LOCATION_SHARED",
            unified911FlowState = "IDLE",
            emergencyServiceFlowState = "IDLE",
            familyAlertFlowState = "SENT",
            companionState = "LISTENING",
            lastUpdatedAtEpochMillis = 42L,
        )
        repository.save(snapshot)
        // The second save overwrites the one current row, so the observed mainState is the later
        // value.
        repository.save(snapshot.copy(mainState = "USER_MARKED_SAFE"))
        assertEquals("USER_MARKED_SAFE", repository.observeCurrent().first()?.mainState)
        repository.clear()
        // After clear, a direct read also returns null.
        assertNull(repository.getCurrent())
    }
}
