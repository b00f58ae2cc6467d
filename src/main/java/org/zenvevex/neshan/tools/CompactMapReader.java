/*
 * Decodes a binary stream into a map from integer keys to integer values. The layout is an int
 * version, then an unsigned byte run count (0–255), then for each run an int value, a key count
 * and that many key deltas. Each run's keys are running sums of its deltas, and all of them map to
 * the run's value. Any IOException is logged and produces an empty map, dropping entries already
 * read. The stream is never closed.
 */
package org.zenvevex.neshan.tools;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class CompactMapReader {
    private final DataInputStream input;
    private int version;

    public CompactMapReader(InputStream inputStream) {
        this.input = new DataInputStream(inputStream);
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Integer> read() {
        try {
            HashMap<Integer, Integer> map = new HashMap<>();
            version = readHeader();
            readEntries(map);
            return map;
        } catch (IOException ex) {
            Logger.getLogger(CompactMapReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new HashMap<>();
    }

    private int readHeader() throws IOException {
        return input.readInt();
    }

    private void readEntries(Map<Integer, Integer> result) throws IOException {
        int totalRun = input.readUnsignedByte();
        for (int i = 0; i < totalRun; i++) {
            readRun(result, readHeader());
        }
    }

    private void readRun(Map<Integer, Integer> result, int value) throws IOException {
        int totalKey = readValue();
        int key = 0;
        for (int i = 0; i < totalKey; i++) {
            // Keys restart from 0 in each run; deltas 5, 2, 10 give the keys 5, 7, 17. A key that
            // repeats takes the later run's value.
            key = key + readValue();
            result.put(key, value);
        }
    }

    private int readValue() throws IOException {
        int value;
        byte run = input.readByte();
        // Tag 1, 2 or 4 selects an unsigned byte, an unsigned short or an int. Any other tag
        // throws IllegalStateException, which read() does not catch.
        switch (run) {
            case 1:
                value = input.readUnsignedByte();
                break;
            case 2:
                value = input.readUnsignedShort();
                break;
            case 4:
                value = input.readInt();
                break;
            default:
                throw new IllegalStateException("run supported byte read:" + run);
        }
        return value;
    }

    /**
     * Returns 0 until read() has run.
     */
    public int getVersion() {
        return version;
    }
}
