/*
 * Keeps one Lucene IndexWriter on the app's "karaj" index directory open for as long as any caller
 * holds it, and normalizes text for indexing and querying. acquireWriter opens the writer on first
 * use and counts holders. release decrements that count and closes the writer when it reaches
 * zero, so every acquireWriter must be paired with exactly one release. Both methods are
 * synchronized on the single instance, so one thread cannot close the writer while another is
 * opening or acquiring it. normalizePersian wraps normalizeChars, which rewrites characters in
 * place and may shorten the text.
 */
package org.zenvevex.neshan.index;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.util.StemmerUtil;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Shares a single reference-counted index writer
 */
public class IndexManager {

    public final static IndexManager instance = new IndexManager();
    private IndexWriter writer;
    private AtomicInteger openCount = new AtomicInteger(0);

    private IndexManager() {
    }

    /**
     * Uses the same Lucene 3.6 PersianAnalyzer that PointSearcher's query parser uses, so indexed
     * terms and query terms are tokenized alike.
     */
    private IndexWriter openIndexWriter(Context context) throws IOException {
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        String path = context.getApplicationInfo().dataDir + "/databases/karaj";
        FSDirectory fsDirectory = FSDirectory.open(new File(path));
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, analyzer);
        return new IndexWriter(fsDirectory, config);
    }

    public synchronized IndexWriter acquireWriter(Context context) throws IOException {
        if (writer == null) {
            writer = openIndexWriter(context);
        }
        // The count goes up even when the writer already exists, so nested acquires each need
        // their own release.
        openCount.incrementAndGet();
        return writer;
    }

    public synchronized void release() {
        try {
            if (openCount.decrementAndGet() == 0) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // A failed close keeps the index's write lock, which would stop the next
                        // writer from opening; rollback releases it.
                        writer.rollback();
                        throw e;
                    } finally {
                        // Runs whether close succeeded or failed, so the next acquireWriter opens
                        // a fresh writer instead of handing out a closed one.
                        openCount.set(0);
                        writer = null;
                    }
                }
            }
        } catch (IOException e) {
            // A failed close or rollback is only logged, so release never throws.
            e.printStackTrace();
            //closing just ignored
        }
    }

    //region Persian Normalizer
    /**
     * Normalizes the input string
     *
     * @return A normalized string
     */
    public static String normalizePersian(String input) {
        char[] buffer = input.toCharArray();
        int length = buffer.length;
        length = normalizeChars(buffer, length);
        return new String(buffer, 0, length);
    }

    /**
     * Normalizes the input buffer in place
     *
     * @return new length of the buffer
     */
    public static int normalizeChars(char s[], int len) {
        for (int i = 0; i < len; i++) {
            switch (s[i]) {
                case '\u0643':
                    s[i] = '\u06a9';
                    break;
                case '\u064a':
                    s[i] = '\u06cc';
                    break;
                case '\u06c0':
                case '\u06c1':
                    s[i] = '\u0647';
                    break;
                case '\u0626':
                case '\u06d2':
                    s[i] = '\u06cc';
                    break;
                case '\u0654':
                    // Deleting shifts the rest of the buffer left and lowers len by one, so i
                    // steps back to re-examine the character now in this slot. For example, a
                    // length-3 buffer with this mark at index 1 returns length 2.
                    len = StemmerUtil.delete(s, i, len);
                    i--;
                    break;
                case '\u06f0':
                    s[i] = '0';
                    break;
                case '\u06f1':
                    s[i] = '1';
                    break;
                case '\u06f2':
                    s[i] = '2';
                    break;
                case '\u06f3':
                    s[i] = '3';
                    break;
                case '\u06f4':
                    s[i] = '4';
                    break;
                case '\u06f5':
                    s[i] = '5';
                    break;
                case '\u06f6':
                    s[i] = '6';
                    break;
                case '\u06f7':
                    s[i] = '7';
                    break;
                case '\u06f8':
                    s[i] = '8';
                    break;
                case '\u06f9':
                    s[i] = '9';
                    break;
                case '\u0622':
                    s[i] = '\u0627';
                    break;
                default:
                    break;
            }

        }

        return len;
    }
//endregion
}
