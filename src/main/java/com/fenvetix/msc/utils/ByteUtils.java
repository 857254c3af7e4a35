package com.fenvetix.msc.utils;

import com.fenvetix.msc.common.message.MessageData;

import java.io.IOException;
import java.text.ParseException;

import java.util.Base64;

/**
 * Byte Utils
 */
public class ByteUtils {

    public static Base64.Decoder decoder = Base64.getDecoder();
    public static Base64.Encoder encoder = Base64.getEncoder();

    private static String lineSep = System.getProperty("line.separator");

    public static String encode(MessageData data) {
        // a null key is journaled as an empty string and read back as null
        String keyStr = data.getKey() == null ? "" : encoder.encodeToString(data.getKey());
        keyStr = keyStr.replace(lineSep, "");
        String valueStr = encoder.encodeToString(data.getValue());
        valueStr = valueStr.replace(lineSep, "");
        StringBuffer sb = new StringBuffer();
        sb.append(keyStr);
        sb.append("-|-");
        sb.append(valueStr);
        return sb.toString();
    }

    public static MessageData decode(String msgString) throws IOException {
        // the pattern splits on every '-', so "key-|-value" yields [key, "|", value]
        // a limit of -1 keeps the empty value of "key-|-"
        String[] kv = msgString.split("-|-", -1);
        byte[] key = kv[0].isEmpty() ? null : decoder.decode(kv[0]);
        byte[] value = decoder.decode(kv[2]);
        return new MessageData(key, value);
    }

    public static void main(String[] args) throws ParseException {

    }
}
