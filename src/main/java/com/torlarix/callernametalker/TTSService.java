/*
 * Announces incoming callers by voice. The service listens for call state changes, and when a call
 * rings it looks up the number in the contacts provider on a background task, then speaks "<name>
 * is calling" on the ring stream. The listener, the lookup task and announceNumber share state
 * through the fields: callState, contactName, isAnnounced and contactList. onStartCommand must run
 * first, since it builds the speech engine and registers the listener. Going idle or off-hook
 * stops and shuts down the engine and resets the per-call fields, and onPostExecute announces only
 * while callState is still ringing.
 */
package com.torlarix.callernametalker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TTSService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Mirrors the last state the listener saw and is seeded from getCallState in onCreate, so a
     * lookup that finishes late can tell whether the call is still ringing.
     */
    int callState;
    TextToSpeech textToSpeech;
    TelephonyManager telephonyManager;
    PhoneStateListener callStateListener;
    AudioManager audioManager;
    String phoneNumber = "", contactName = "";
    /**
     * Set by announceNumber and reset when the call goes idle or off-hook; while it is true, a
     * ringing event starts no new lookup.
     */
    boolean isAnnounced = false;
    String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                           ContactsContract.CommonDataKinds.Phone.NUMBER};
    /**
     * Matches a row whose NUMBER equals either argument: the raw incoming number or the trimmed
     * form built in doInBackground.
     */
    String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " =? OR "
            + ContactsContract.CommonDataKinds.Phone.NUMBER + " =?";

    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    // Filled by the lookup's worker thread and cleared on the main thread.
    List<ContactModel> contactList = Collections.synchronizedList(new ArrayList<ContactModel>());
    ArrayList<ContactModel> ctctListToSend = new ArrayList<ContactModel>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        callState = telephonyManager.getCallState();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start builds a new engine, shutting down the one before; the listener below is
        // registered once.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // The engine reports readiness later through onInit on this service.
        textToSpeech = new TextToSpeech(getApplicationContext(), this);
        // onInit sets the language again once the engine reports success.
        textToSpeech.setLanguage(Locale.US);

        // This local shadows the field and is only stored and registered when the field is still
        // null, so later starts build a listener that is never used.
        PhoneStateListener callStateListener = new PhoneStateListener() {
            // Capture The PhoneState
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {

                    // Hang-up resets the per-call fields so that the next ringing call gets a
                    // fresh lookup and announcement.
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = TelephonyManager.CALL_STATE_IDLE;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                            textToSpeech.shutdown();
                        }
                        isAnnounced = false;
                        contactName = "";
                        contactList.clear();

                        Log.i("TTS CALL_STATE_IDLE", "PhoneNumber "
                                + phoneNumber + "\n incomingNumber "
                                + incomingNumber);
                        break;
                    // Answering a call silences any speech in progress and resets the same
                    // per-call fields as hang-up.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                            textToSpeech.shutdown();
                        }
                        Log.i("TTS CALL_STATE_OFFHOOK", "PhoneNumber "
                                + phoneNumber + "\n incomingNumber "
                                + incomingNumber);
                        isAnnounced = false;
                        contactName = "";
                        contactList.clear();

                        break;
                    case TelephonyManager.CALL_STATE_RINGING:

                        callState = TelephonyManager.CALL_STATE_RINGING;
                        // Stored in the field because doInBackground reads it as the untrimmed
                        // query argument.
                        phoneNumber = incomingNumber;

                        // Get Contact Name from number
                        if (!isAnnounced) {
                            // doInBackground runs off the main thread, and onPostExecute then runs
                            // back on the main thread.
                            new ContactTask().execute(phoneNumber);
                            Log.i("TTS CALL_STATE_RINGING", "PhoneNumber "
                                    + phoneNumber + "\n incomingNumber "
                                    + incomingNumber);
                        }

                        break;
                    default:
                        break;
                }
            };
        };

        // Register a Listener on Service Call, once per service
        if (this.callStateListener == null) {
            this.callStateListener = callStateListener;
            // From now on, every call state change is delivered to onCallStateChanged.
            telephonyManager.listen(callStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The listener and the engine go with the service.
        if (callStateListener != null) {
            // LISTEN_NONE stops call state callbacks for this listener.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Method To Initialise TTS
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // A language result of missing data or not supported is only logged, and speech is
            // still attempted later.
            int result = textToSpeech.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.i("TTS", "This Language is not supported");
            }
        } else {
            Log.i("TTS", "Initilization Failed!");
        }
    }

    /**
     * Marks the call announced, then queues the phrase with QUEUE_ADD on the ring stream set
     * through KEY_PARAM_STREAM. For example, contactName "Alice" is spoken as "Alice is calling".
     * Any exception, such as from an engine already shut down, is printed and swallowed.
     */
    public void announceNumber() {
        isAnnounced = true;
        Log.i("TTS", "Announce Number");
        try {
            HashMap<String, String> speechParams = new HashMap<String, String>();
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String
                    .valueOf(AudioManager.STREAM_RING));

            textToSpeech.speak(contactName + " is calling",
                    TextToSpeech.QUEUE_ADD, speechParams);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Takes the incoming number as its single parameter and yields the number of matching contact
     * rows.
     */
    class ContactTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Integer doInBackground(Object... params) {

            String phNumber = params[0].toString();

            try {

                // Trims a number longer than 10 characters: a leading '+' drops three characters
                // and a leading '0' drops one. For example, "+441234567890" (13 chars) becomes
                // "1234567890" and "01234567890" becomes "1234567890", while a 10-character number
                // is left unchanged.
                if (phNumber.length() > 10
                        && (phNumber.startsWith("+") || phNumber
                                .startsWith("0"))) {
                    if (phNumber.startsWith("+")) {
                        phNumber = phNumber.substring(3);
                    } else {
                        phNumber = phNumber.substring(1);
                    }
                }

                // Sorting by the upper-cased display name makes index 0 the case-insensitively
                // first name among the matches.
                Cursor cursor = getContentResolver().query(uri, projection,
                        where, new String[] { phoneNumber, phNumber },
                        "UPPER(" + ContactsContract.Data.DISPLAY_NAME
                                + ") ASC");
                // A null or empty cursor leaves contactList untouched, so the count returned is
                // whatever the list already holds.
                if (cursor == null) {

                } else if (cursor.getCount() == 0) {

                } else {
                    int indexName = cursor
                            .getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int indexNumber = cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // Cleared before filling so that the count reflects only this query's rows.
                    contactList.clear();

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                            .moveToNext()) {
                        String name = cursor.getString(indexName);
                        String number = cursor.getString(indexNumber);
                        // Stored numbers get the same trimming as the incoming number.
                        if (number.length() > 10
                                && (number.startsWith("+") || number
                                        .startsWith("0"))) {
                            if (number.startsWith("+")) {
                                number = number.substring(3);
                            } else {
                                number = number.substring(1);
                            }
                        }
                        contactList.add(new ContactModel(name, number));

                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.i("AdapterSize", "SizeSC " + contactList.size());
            return contactList.size();

        }

        @Override
        protected void onPostExecute(Object result) {
            // The boxed Integer from doInBackground is read back through its string form.
            int matchCount = Integer.parseInt(result.toString());
            // A call answered or ended during the lookup has cleared the list: nothing is said.
            if (callState != TelephonyManager.CALL_STATE_RINGING) {
                return;
            }
            // With no match the phrase becomes "Unknown number  is calling" and is spoken only if
            // that preference is on. Otherwise the first sorted name is spoken, gated by the other
            // preference.
            if (matchCount == 0) {
                contactName = "Unknown number ";
                if (CallAnnPrefs.getIsAnnounceUnknown(getApplicationContext()))
                    announceNumber();
            } else {
                contactName = contactList.get(0).getName();
                Log.i("AdapterSize", "SizeSC " + contactName);
                if (CallAnnPrefs.getIsAnnouncePhone(getApplicationContext())) {
                    announceNumber();
                }

            }

        }

    }

}
