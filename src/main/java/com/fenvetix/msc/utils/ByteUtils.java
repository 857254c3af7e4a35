package com.fenvetix.msc.utils;

import com.fenvetix.msc.common.message.MessageData;

import java.io.IOException;
import java.text.ParseException;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Byte Utils
 */
public class ByteUtils {

    public static BASE64Decoder decoder = new BASE64Decoder();
    public static BASE64Encoder encoder = new BASE64Encoder();

    private static String lineSep = System.getProperty("line.separator");

    public static String encode(MessageData data) {
        String keyStr = encoder.encode(data.getKey());
        keyStr = keyStr.replace(lineSep, "");
        String valueStr = encoder.encode(data.getValue());
        valueStr = valueStr.replace(lineSep, "");
        StringBuffer sb = new StringBuffer();
        sb.append(keyStr);
        sb.append("-|-");
        sb.append(valueStr);
        return sb.toString();
    }

    public static MessageData decode(String msgString) throws IOException {
        // the pattern splits on every '-', so "key-|-value" yields [key, "|", value]
        String[] kv = msgString.split("-|-");
        byte[] key = decoder.decodeBuffer(kv[0]);
        byte[] value = decoder.decodeBuffer(kv[2]);
        MessageData msg = new MessageData(key, value);
        return msg;
    }

    public static void main(String[] args) throws ParseException {

    }
}
