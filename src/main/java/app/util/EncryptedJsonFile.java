/*
 * Reads and writes JSON files in one of two forms: plain JSON text, or a fixed magic header
 * followed by deflate-compressed, AES-encrypted JSON. Writing always produces the header form,
 * streaming the deflated and then encrypted text after the header. Reading looks at the first
 * bytes. If they match the header, it decrypts and then inflates. Otherwise it puts the bytes it
 * read back in front of the stream and parses plain JSON. Parsing walks the stream with JsonReader
 * and builds nested LinkedHashMap, ArrayList, String, Integer, Double and Boolean values, dropping
 * nulls.
 */
package app.util;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class EncryptedJsonFile {

    /**
     * 只有这个头的才是加密文件，其他的是普通json
     */
    private static byte[] magicHeader = new byte[]{65, 67, 66, 74, 65, 1, 0};

    /**
     * Compares element by element and returns false on a length mismatch. Its one caller is the
     * header check in readJsonStream.
     */
    private static boolean equalBytes(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用由原始字符串重新组合的AES密钥解密输入流
     *
     * @param originStream 加密的输入流
     * @return 解密后的输入流
     */
    private static InputStream decrypt(InputStream originStream) {
        if (originStream == null) {
            return null;
        }
        // The key is built by rearranging this string's four-character quarters in the order
        // second, first, fourth, third.
        String originKey = "Iu[Ki}96TZp]pri/";
        StringBuilder formatKeyBuilder = new StringBuilder();
        formatKeyBuilder.append(originKey.subSequence(4, 8));
        formatKeyBuilder.append(originKey.subSequence(0, 4));
        formatKeyBuilder.append(originKey.subSequence(12, 16));
        formatKeyBuilder.append(originKey.subSequence(8, 12));
        try {
            // Returns null when the cipher cannot be set up. inflate then returns null as well.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(formatKeyBuilder.toString().getBytes("UTF-8"), "AES"));
            return new CipherInputStream(originStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream encrypt(InputStream originStream) {
        if (originStream == null) {
            return null;
        }
        // The key steps must match decrypt exactly, or files written here cannot be read back.
        String originKey = "Iu[Ki}96TZp]pri/";
        StringBuilder formatKeyBuilder = new StringBuilder();
        formatKeyBuilder.append(originKey.subSequence(4, 8));
        formatKeyBuilder.append(originKey.subSequence(0, 4));
        formatKeyBuilder.append(originKey.subSequence(12, 16));
        formatKeyBuilder.append(originKey.subSequence(8, 12));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(formatKeyBuilder.toString().getBytes("UTF-8"), "AES"));
            // Because the cipher stream wraps the source in encrypt mode, reading from it yields
            // ciphertext. That lets saveJsonEncrypted copy it with a plain read loop.
            return new CipherInputStream(originStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream inflate(InputStream originStream) {
        if (originStream == null) {
            return null;
        }
        // Reverses the DeflaterInputStream used when saving.
        return new InflaterInputStream(originStream, new Inflater());
    }

    private static Object readJsonStream(InputStream inputStream) {
        Object result;
        JsonReader jsonReader = null;

        byte[] startHeader = new byte[magicHeader.length];
        try {
            inputStream.read(startHeader);
        } catch (IOException e) {
            return null;
        }
        if (equalBytes(startHeader, magicHeader)) {
            // Layers come off in the reverse order they were put on: decrypt first, then inflate.
            inputStream = inflate(decrypt(inputStream));
        } else {
            // For plain JSON, the header-sized bytes already read are placed back in front of the
            // rest, so the parser sees the whole document.
            InputStream headerStream = new ByteArrayInputStream(startHeader);
            inputStream = new SequenceInputStream(headerStream, inputStream);
        }
        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // Any encoding, I/O or token error returns null instead of throwing, and readJsonMap
            // turns that null into an empty map.
            result = readValue(jsonReader);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (InvalidJsonException e) {
            return null;
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Map<String, Object> readJsonMap(InputStream inputStream) {
        Object data = readJsonStream(inputStream);
        // A top-level array or scalar is also treated as no data, so callers always get a non-null
        // map.
        if (data == null || !(data instanceof Map)) {
            return new LinkedHashMap<>();
        }
        return (Map) data;
    }

    public static void saveJsonEncrypted(JSONObject jsonObject, File saveFile) {
        FileOutputStream fileOutputStream = null;
        // The JSON text is deflated and then encrypted. Both steps run lazily as the write loop
        // below reads the stream.
        InputStream inputStream = encrypt(new DeflaterInputStream(new ByteArrayInputStream(jsonObject.toString().getBytes())));
        Logger2.debug("Sharp: saveJsonEncryptFile:" + saveFile.getAbsolutePath());
        try {
            fileOutputStream = new FileOutputStream(saveFile);

            byte[] buf = new byte[1024];
            int n;
            // The header goes out first so readJsonStream recognises the file as the encrypted
            // form.
            fileOutputStream.write(magicHeader);
            while ((n = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, n);
            }
            Logger2.debug("Sharp: saveJsonEncryptFile success");
        } catch (Exception e) {
            Logger2.debug("Sharp: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                inputStream.close();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Logger2.debug("Sharp: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }
        }
    }


    /**
     * Thrown by readValue on a token that cannot start a value, such as END_DOCUMENT or a stray
     * END_ARRAY. readJsonStream maps it to null.
     */
    private static class InvalidJsonException extends Exception {
        InvalidJsonException(String message) {
            super(message);
        }
    }


    private static List readArray(JsonReader jsonReader) throws IOException, InvalidJsonException {
        List list = new ArrayList();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Object v = readValue(jsonReader);
            // Null elements, and numbers that fail both parses, are dropped, so the list can be
            // shorter than the JSON array.
            if (v != null) {
                list.add(v);
            }
        }
        jsonReader.endArray();
        return list;
    }

    private static Map readObject(JsonReader jsonReader) throws IOException, InvalidJsonException {
        Map p = new LinkedHashMap();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            Object value = readValue(jsonReader);
            // Keys whose value is null are left out of the map entirely, not stored with a null
            // value.
            if (value != null) {
                p.put(key, value);
            }
        }
        jsonReader.endObject();
        return p;
    }

    private static Object readValue(JsonReader jsonReader) throws IOException, InvalidJsonException {
        Object out;
        JsonToken jsonToken = jsonReader.peek();
        switch (jsonToken) {
            case BEGIN_OBJECT:
                out = readObject(jsonReader);
                break;
            case BEGIN_ARRAY:
                out = readArray(jsonReader);
                break;
            case STRING:
                out = jsonReader.nextString();
                break;
            case NUMBER:
                // Numbers are read as text. "42" becomes Integer 42, while "3.5" or "3000000000"
                // (outside int range) fall back to Double.
                String strValue = jsonReader.nextString();
                try {
                    out = Integer.parseInt(strValue);
                } catch (NumberFormatException e1) {
                    try {
                        out = Double.parseDouble(strValue);
                    } catch (NumberFormatException e2) {
                        return null;
                    }
                }
                break;
            case BOOLEAN:
                out = jsonReader.nextBoolean();
                break;
            case NULL:
                jsonReader.nextNull();
                out = null;
                break;
            default:
                throw new InvalidJsonException("Invalid jsonToke : " + jsonToken);

        }
        return out;
    }


}
