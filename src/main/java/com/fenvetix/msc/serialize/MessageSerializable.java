/*
 * Appends messages as Java-serialized objects to a per-topic, per-day file under a data directory.
 * The constructor builds the name, creates the file if it is missing and opens an appending
 * stream. An empty file gets a plain ObjectOutputStream; a file that already holds data gets a
 * MyObjectOutputStream instead. writeMessages drains a queue and then closes both streams, so an
 * instance writes no more after it returns.
 */
package com.fenvetix.msc.serialize;

import com.fenvetix.msc.client.consumer.message.MessageTuple;
import com.fenvetix.msc.utils.MSCDataQueue;
import com.fenvetix.msc.utils.MyObjectOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSerializable extends AbstractSerializable {

    private static final Logger logger = LoggerFactory
            .getLogger(MessageSerializable.class);
    private String dataPath = null;
    private String topic = null;
    private String fileName = null;
    private File file = null;
    private FileOutputStream fos = null;
    private ObjectOutputStream oos = null;

    public MessageSerializable(String dataPath, String topic) throws IOException {

        this.dataPath = dataPath;
        this.topic = topic;
        fileName = generateFileName();
        // The date is taken once here, so a writer kept open past midnight keeps appending to the
        // earlier day's file.
        file = new File(this.dataPath + "/" + fileName);
        validatePath(file);

        initWrite();
    }

    private void initWrite() throws IOException {
        try {
            // The true flag opens in append mode, so records already written to the same day's
            // file are kept.
            fos = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            logger.error("file not exist" + file.toString(), e);
            throw new FileNotFoundException();
        }
        try {
            // Only a zero-length file gets the plain ObjectOutputStream, whose constructor writes
            // the stream header; any file with content takes the other branch.
            if (file.length() < 1) {
                oos = new ObjectOutputStream(fos);

            } else {
                oos = new MyObjectOutputStream(fos);
            }
        } catch (IOException e) {
            /* close the resource */
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    logger.error("close the fos error");
                }
            }
            logger.error("error while create ObjectOutputStream object", e);
            throw new IOException();
        }


    }

    /**
     * Creates the file only when absent; createNewFile does not make parent directories, so
     * dataPath must already exist.
     */
    public void validatePath(File file) throws IOException {

        if (!file.exists()) {
            try {
                logger.debug("file does not exist:" + file.toString());
                file.createNewFile();
                logger.debug("create local data file:" + file.toString());
            } catch (IOException e) {
                logger.error("create file error" + file.toString(), e);
                throw new IOException();
            }
        }


    }

    /**
     * data like 2015-06-30-test1.log
     */
    public String generateFileName() {

        // The name is the current date, a dash, the topic and ".log", e.g. topic "orders" gives
        // "yyyy-MM-dd-orders.log" with today's date filled in.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String prefixName = sdf.format(date);
        String suffixName = ".log";
        StringBuffer sb = new StringBuffer();
        sb.append(prefixName).append("-").append(topic).append(suffixName);
        String tmpFileName = sb.toString();
        logger.info("generate local data file name:" + tmpFileName);
        return tmpFileName;

    }

    @Override
    public  void writeMessage(Object message) {

        try {
            // An IOException is logged and not rethrown, so the caller goes on to the next
            // message.
            oos.writeObject(message);
            logger.debug("write message:" + message);
        } catch (IOException e) {
            logger.error("write message error", e);
        }
    }

    @Override
    public void writeMessages(MSCDataQueue dataQueue) {

        MessageTuple messageTuple = null;
        // getMessage polls without blocking, so the loop ends the first time the queue is empty,
        // even if producers add more later.
        while ((messageTuple = (MessageTuple) dataQueue.getMessage()) != null) {
            writeMessage(messageTuple);
        }
        // Closing here means any later writeMessage call hits a closed stream and only logs the
        // error.
        close();
    }


    /**
     * Closes the object stream first so its buffered data reaches the file before the file stream
     * is closed.
     */
    public void close() {
        try {
            if (oos != null) {
                oos.close();
            }
        } catch (IOException e) {
            logger.error("close output stream error", e);
        }

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            logger.error("close output stream error", e);
        }
    }

}
