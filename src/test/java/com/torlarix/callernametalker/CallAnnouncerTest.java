/*
 * Drives the whole announce flow through Robolectric: setUp registers the in-memory contacts
 * provider and makes AsyncTask work run at once, and callState sets the shadow call state, sends
 * the broadcast and idles the looper so CallReceiver asks for a start or stop. startRinging builds
 * the service from the recorded start and calls onStartCommand, ring also idles the looper so the
 * lookup's result is spoken, and hangUp checks the stop and destroys the service. A test must ring
 * before it hangs up, since hangUp destroys the controller that startRinging sets.
 */
package com.torlarix.callernametalker;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import contacts.ContactsProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Rings the phone as Android does: the call state, then the PHONE_STATE broadcast to CallReceiver;
 * the test starts and stops TTSService where Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAnnouncerTest {

    /**
     * Bob's contact stores this exact string and alice's stores it without the +44, yet the tests
     * expect alice's name to be announced.
     */
    static final String CALLER = "+441234567890";
    /**
     * Matches no number added in setUp, so it takes the unknown-caller path.
     */
    static final String STRANGER = "+449999999999";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each ring, so after a hang-up it points to the next call's service.
     */
    ServiceController<TTSService> service;

    @Before
    public void setUp() {
        // Routes Phone.CONTENT_URI inserts and queries to the stub's in-memory table under the
        // contacts authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // ContactTask's lookup runs at once; its onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addContact("Bob", CALLER);
        addContact("alice", "1234567890");
        // A number that neither test caller matches, so every lookup sees a non-matching row.
        addContact("Carol", "5555555555");
    }

    void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    void setPref(String key, boolean value) {
        // commit writes at once, so the service created by the next ring already reads the new
        // value.
        app.getSharedPreferences(Util.PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    void callState(int state, String number, String extraState) {
        // The number reaches the app only through this shadow call state, since the broadcast
        // below carries no number extra.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState));
        // Delivers the broadcast to CallReceiver, along with anything already waiting on the main
        // looper, before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service that the ring asked for; its lookup's result waits on the looper. */
    ShadowTextToSpeech startRinging(String number) {
        callState(CALL_STATE_RINGING, number, TelephonyManager.EXTRA_STATE_RINGING);
        // Robolectric only records the start, so the test builds the service itself from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(TTSService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        // The newest TextToSpeech instance is taken as this service's engine, so this must run
        // right after the service is created and started.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Rings from the number and returns the speech engine of the service that the ring starts. */
    ShadowTextToSpeech ring(String number) {
        ShadowTextToSpeech speech = startRinging(number);
        // Runs the lookup's onPostExecute, where the announcement is spoken.
        shadowOf(Looper.getMainLooper()).idle();
        return speech;
    }

    void hangUp() {
        callState(CALL_STATE_IDLE, "", TelephonyManager.EXTRA_STATE_IDLE);
        // The idle broadcast must have made CallReceiver ask for a stop; Robolectric only records
        // it, so destroy runs the service's own teardown.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
    }

    @Test
    public void knownCallerIsAnnouncedByTheFirstMatchingNameOnTheRingStream() {
        ShadowTextToSpeech speech = ring(CALLER);

        assertEquals(Arrays.asList("alice is calling"), speech.getSpokenTextList());
        // getLastParams is the Bundle of the last speak call, so this checks that the announcement
        // went to the ring stream.
        assertEquals(AudioManager.STREAM_RING, ShadowTextToSpeech.getLastParams()
                .getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        hangUp();

        // A leading 0 is cut too, so the national form finds the trimmed contact alone.
        assertEquals(Arrays.asList("alice is calling"), ring("01234567890").getSpokenTextList());
    }

    @Test
    public void unknownCallerIsAnnouncedAsUnknownNumber() {
        // The expected text holds two spaces between "number" and "is", so any change to how the
        // phrase is built must keep or update that.
        assertEquals(Arrays.asList("Unknown number  is calling"),
                ring(STRANGER).getSpokenTextList());
    }

    @Test
    public void preferencesTurnEachAnnouncementOff() {
        setPref("isAnnouncePhone", false);
        assertTrue(ring(CALLER).getSpokenTextList().isEmpty());
        hangUp();

        // Turns the first switch back on so only the unknown switch is under test, as preferences
        // carry over between rings within a test.
        setPref("isAnnouncePhone", true);
        setPref("isAnnounceUnknown", false);
        assertTrue(ring(STRANGER).getSpokenTextList().isEmpty());
    }

    @Test
    public void answeringOrHangingUpStopsSpeechAndTheNextCallIsAnnouncedOnce() {
        ShadowTextToSpeech first = ring(CALLER);
        TTSService stopped = service.get();
        // Off-hook reaches no branch of CallReceiver, so the stop and shutdown checked next come
        // from the service reacting to the call state itself.
        callState(CALL_STATE_OFFHOOK, CALLER, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(first.isStopped());
        assertTrue(first.isShutdown());
        hangUp();

        ShadowTextToSpeech second = ring(CALLER);
        assertEquals(Arrays.asList("alice is calling"), second.getSpokenTextList());
        // The stopped service no longer hears the phone.
        assertFalse(stopped.isAnnounced);
        hangUp();
        assertTrue(second.isStopped());
        assertTrue(second.isShutdown());
    }

    @Test
    public void aRepeatedStartOrAnEndedCallDuringTheLookupIsAnnouncedOnceOrNot() {
        // Android sends PHONE_STATE twice, so a second start may come before the lookup's result.
        startRinging(CALLER);
        // A second start on the same instance before the looper runs the first lookup's result;
        // exactly one announcement must follow.
        service.get().onStartCommand(service.getIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the newest engine, so the single phrase must hold even if the second start made
        // another one.
        assertEquals(Arrays.asList("alice is calling"), shadowOf(
                ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        hangUp();

        ShadowTextToSpeech speech = startRinging(CALLER);
        // The idle inside hangUp runs the pending lookup result only after the call state is
        // already idle, so that result must not be spoken.
        hangUp();
        assertTrue(speech.getSpokenTextList().isEmpty());
    }
}
