package org.zenvevex.neshan.speech;

import b.ad;

import d.b.f;
import d.b.t;

public interface TtsApi {
    @f(a = "tts")
    d.b_2<ad> fetchSpeech(@t(a = "string") String string, @t(a = "voice") String voice);
}
