/*
 * Turns text into spoken audio. It fetches the audio from an HTTP speech endpoint, caches each
 * result as a file in the app cache's speech folder and plays it with a MediaPlayer. cacheSpeech
 * and speakNow start the service with an action, and onHandleIntent routes both to requestSpeech.
 * requestSpeech plays from the cache when the file exists; otherwise it downloads and stores the
 * file and may play it. A private SharedPreferences file named TTS is the shared state: it holds
 * each cached file's last-use time, a count of cached entries that drives trimming, and the
 * request time of the last playback.
 */
package org.zenvevex.neshan.speech;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.util.StringUtils;

public class TextToSpeechService extends IntentService {

    /**
     * onHandleIntent matches these action and extra keys exactly; an intent with any other action
     * does nothing.
     */
    private static final String ACTION_READ_IMMEDIATELY = "org.zenvevex.mocklocation.action.READ_IMMEDIATELY";
    private static final String ACTION_CACHE = "org.zenvevex.mocklocation.action.CACHE";

    private static final String EXTRA_TEXT = "org.zenvevex.mocklocation.extra.TEXT";

    /**
     * Downloads and stores the audio without playing it. If the file is already cached, it only
     * refreshes the file's last-use time.
     */
    public static void cacheSpeech(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_CACHE);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    /**
     * Plays the text at once, using the cached file when one exists and downloading it otherwise.
     */
    public static void speakNow(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_READ_IMMEDIATELY);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    /**
     * Only one player exists at a time. Each new playback releases the previous player, and the
     * completion listener sets this field back to null.
     */
    private MediaPlayer mediaPlayer;
    private NavigatorDataSaverHandler dataSaver;
    private OkHttpClient httpClient;
    private Retrofit retrofit;

    public TextToSpeechService() {
        super("TextToSpeechService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is handled directly inside onStartCommand on the main thread instead of being
        // queued to IntentService's worker thread; the fetch itself is asynchronous. START_STICKY
        // can bring the service back with a null intent, which onHandleIntent ignores.
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Locks the same monitor as the synchronized playback methods, so the player is not
        // released while playFile is creating or starting one.
        synchronized (this) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Loaded once per service instance; its speaker setting chooses the voice for every
        // request.
        if (dataSaver == null) {
            dataSaver = new NavigatorDataSaverHandler(getBaseContext());
            dataSaver.load();
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_READ_IMMEDIATELY.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                speakImmediately(text);
            } else if (ACTION_CACHE.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                cacheText(text);
            }
        }
    }

    private void cacheText(final String text) {
        requestSpeech(text, false, dataSaver.speaker);
    }

    private void speakImmediately(final String text) {
        requestSpeech(text, true, dataSaver.getSpeaker());
    }

    private void requestSpeech(final String text, final boolean play, final String voice) {
        String f = StringUtils.toFileName(text);
        // For the voice "ava" a trailing underscore is added, so the cached file name for a given
        // text differs from the name used by other voices.
        if (voice.equalsIgnoreCase("ava")) f += "_";

        final String fileName = f;
        // The request time is taken before any cache or network work. claimPlaySlot compares it
        // later so that a request older than the last one played stays silent.
        final long now = System.currentTimeMillis();
        // A cache hit returns here whether or not it actually played. With play false, a hit means
        // nothing more has to be done.
        if (playCached(fileName, play, now)) return;

        // The HTTP client and Retrofit are built once per service instance, with a 10-second
        // connect timeout and a 60-second read timeout.
        if (retrofit == null) {
            httpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://tts.maps.example/")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }

        TtsApi api = retrofit.create(TtsApi.class);
        retrofit2.Call<ResponseBody> fetchSpeech = api.fetchSpeech(new SpeechRequest(text).string, voice);
        fetchSpeech.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody body = response.body();
                    // Retrofit returns a null body for unsuccessful HTTP statuses, so an error
                    // response is neither cached nor played.
                    if (body != null) {
                        try {
                            InputStream in = body.byteStream();
                            File file = writeToCache(in, fileName);
                            // The entry is recorded only after the file is fully written.
                            // Recording it may trigger trimming of the cache.
                            touchCacheEntry(fileName);
                            if (play) playFile(file, now);
                        } finally {
                            // The body is closed even when writing or playing throws.
                            body.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private synchronized boolean playCached(String fileName, boolean play, long now) {
        // check if cached
        File dir = new File(getCacheDir().getAbsolutePath() + "/speech");
        // The speech folder is created on first use. If it cannot be created, the method reports a
        // cache miss.
        if (!dir.exists() && !dir.mkdir()) return false;
        File file = new File(dir + "/" + fileName);
        if (file.exists()) {
            try {
                touchCacheEntry(fileName);
                if (play) playFile(file, now);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private synchronized void touchCacheEntry(String fileName) {
        SharedPreferences preferences = getSharedPreferences("TTS", Context.MODE_PRIVATE);
        // A value of -1 marks a file that has no entry yet, so the count grows only for new files.
        long existing = preferences.getLong("file_" + fileName, -1);
        if (existing == -1) {
            int count = preferences.getInt("key_count", 0);
            preferences.edit()
                    .putLong("file_" + fileName, System.currentTimeMillis())
                    .putInt("key_count", count + 1)
                    .apply();
            // count holds the value before this entry, so trimming first runs when the 202nd entry
            // is added (count 201). apply updates the in-memory preferences at once, so trimCache
            // already sees the new key.
            if (count > 200) trimCache();
        } else {
            preferences.edit().putLong("file_" + fileName, System.currentTimeMillis()).apply();
        }
    }

    private void trimCache() {
        SharedPreferences preferences = getSharedPreferences("TTS", Context.MODE_PRIVATE);
        // Entries are ordered by last-use time with the oldest first; 200 is only the queue's
        // initial capacity.
        PriorityQueue<Map.Entry<String, Long>> queue = new PriorityQueue<>(200, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        Map<String, ?> preferenceEntries = preferences.getAll();
        for (Map.Entry<String, ?> entity : preferenceEntries.entrySet()) {
            if (entity.getKey().startsWith("file_")) {
                // Only keys starting with "file_" are queued. The cast relies on those values
                // having been stored with putLong.
                queue.add((Map.Entry<String, Long>) entity);
            }
        }
        // Deletes the least recently used entries until 133 remain. For example, with 202 entries,
        // 69 files and their keys are removed.
        while (queue.size() > 133) {
            Map.Entry<String, Long> entry = queue.poll();
            String fileName = entry.getKey().substring("file_".length());
            deleteCacheFile(fileName);
        }
    }

    /**
     * Removes the key and decrements the count even if the file was already gone, because the
     * result of delete is not checked.
     */
    private synchronized void deleteCacheFile(String fileName) {
        new File(getCacheDir().getAbsolutePath() + "/speech/" + fileName).delete();
        SharedPreferences preferences = getSharedPreferences("TTS", Context.MODE_PRIVATE);
        int count = preferences.getInt("key_count", 0);
        preferences.edit()
                .remove("file_" + fileName)
                .putInt("key_count", count - 1)
                .apply();
    }

    private File writeToCache(InputStream in, String fileName) throws IOException {
        // The speech folder was created earlier by playCached, which requestSpeech always calls
        // before any download.
        File file = new File(getCacheDir().getAbsolutePath() + "/speech/" + fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            try {
                int len;
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream, which ends the copy.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The partial file is deleted so that playCached never treats it as a cached hit. The
            // exception is then rethrown to onResponse.
            file.delete();
            throw e;
        }
        return file;
    }

    private synchronized void playFile(File file, long now) throws IOException {
        // The slot is claimed before the in-call check, so a request skipped during a call still
        // moves lastPlay forward.
        if (!claimPlaySlot(now)) return;

        // Any utterance that is still playing is stopped and replaced by the new one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // While the audio mode is MODE_IN_CALL nothing is played; the file stays cached.
        boolean ringing = ((AudioManager) getSystemService(AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
        if (!ringing) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.fromFile(file));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // The field is set to null so that stopService, onDestroy and the next
                    // playFile call do not touch a released player.
                    mediaPlayer = null;
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer call the completion listener, which then
                    // releases the player.
                    return false;
                }
            });
            // Prepares the local file synchronously. An IOException here reaches the caller's
            // catch block.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
    }

    private synchronized boolean claimPlaySlot(long now) {
        SharedPreferences preferences = getSharedPreferences("TTS", Context.MODE_PRIVATE);
        long lastPlay = preferences.getLong("lastPlay", 0);
        // Example: a request made at time 1000 is still downloading while a request made at 2000
        // plays and stores 2000. When the first download finishes, 2000 > 1000, so it is not
        // played. Equal times are allowed to play.
        if (lastPlay > now) {
            return false;
        }

        preferences.edit().putLong("lastPlay", now).apply();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; it cannot be bound.
        return null;
    }
}
