package com.fenvetix.msc.utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Appends to a file that already holds an object stream. No second header is written; a reset
 * marker takes its place, so one ObjectInputStream reads the earlier and the appended objects.
 */
public class MyObjectOutputStream extends ObjectOutputStream {

    public MyObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        reset();
    }
}
