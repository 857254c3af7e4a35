/*
 * Reads Java-serialized message objects back from a local file, one per call. The constructor
 * opens a FileInputStream and wraps it in an ObjectInputStream, which reads the stream header at
 * once, so a file without a valid header fails during construction. Callers then call readValue in
 * a loop until it returns null at end of file, and call close to release both streams.
 */
package com.fenvetix.msc.serialize;

import com.fenvetix.msc.client.consumer.message.AbstractMessage;
import com.fenvetix.msc.client.consumer.message.MessageTuple;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDeserializable {

    private static final Logger logger = LoggerFactory
            .getLogger(MessageDeserializable.class);
    private File file;
    private FileInputStream fis = null;
    private ObjectInputStream ois = null;

    public MessageDeserializable(File file) throws FileNotFoundException, IOException {

        this.file = file;
        initReader();
    }

    public void initReader() throws IOException {

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("file not found");
            throw new FileNotFoundException();
        }
        try {
            // The ObjectInputStream constructor reads the serialization header, so an empty or
            // foreign file fails here; fis is closed before rethrowing so the file handle is not
            // left open.
            ois = new ObjectInputStream(fis);
        } catch (IOException e) {
            /* close the resource */
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    logger.error("close the fos error");
                }
            }
            logger.error("io exception", e);
            throw new IOException();
        }

    }

    /**
     * Closes the wrapping stream before the file stream, each in its own try, so a failure on the
     * first still lets the second close.
     */
    public void close() {

        try {
            if (ois != null) {
                ois.close();
            }
        } catch (IOException e) {
            logger.error("close stream error");
        }


        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e) {
            logger.error("close stream error");
        }
    }

    /**
     * End of file yields null rather than an exception, which is the caller's signal to stop; a
     * missing class is rethrown as ClassNotFoundException and any other failure as a plain
     * Exception.
     */
    public AbstractMessage readValue() throws Exception {

        MessageTuple value = null;
        try {
            // The cast expects every record to be a MessageTuple; any other type raises
            // ClassCastException, which the generic branch turns into a plain Exception.
            value = (MessageTuple) ois.readObject();
        } catch (ClassNotFoundException e) {
            logger.error("read data from local fileSystem error, ClassNotFound", e);
            throw new ClassNotFoundException();
        } catch (EOFException e) {
            logger.debug("get the end of the local message file");

            return null;

        } catch (Exception e) {
            logger.error("error, and stop", e);
            throw new Exception("error occurs when read message from local file");
        }

        return value;
    }

    /**
     * Prints each message of a fixed local file as text until end of file or the first error, then
     * closes the reader in finally.
     */
    public static void main(String[] args) throws EOFException {

        MessageDeserializable handler = null;

        try {
            handler = new MessageDeserializable(new File("/tmp/mscfolder/2015-07-02-test2.log"));

            AbstractMessage m = null;
            boolean flag = true;

            while (flag) {
                try {
                    if ((m = handler.readValue()) != null) {
                        System.out.println(new String(m.getMessage()));
                    } else {
                        flag = false;
                    }
                } catch (Exception e) {
                    logger.error("error", e);
                    flag = false;
                }
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (handler != null) {
                handler.close();
            }
        }


    }


}
