/*
 * Retrofit definition of a GET to "tts" with "string" and "voice" query parameters. It returns the
 * raw body, which TextToSpeechService writes to a file and plays.
 */
package org.zenvevex.neshan.speech;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TtsApi {
    @GET("tts")
    Call<ResponseBody> fetchSpeech(@Query("string") String string, @Query("voice") String voice);
}
