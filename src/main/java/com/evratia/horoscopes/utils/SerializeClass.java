/*
 * Converts objects to and from byte arrays with standard Java serialization, and turns every
 * failure into a null return.
 */
package com.evratia.horoscopes.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SerializeClass {
    /**
     * Serialize object
     *
     * @param o Object
     * @return byte[] or NULL
     */
    public static byte[] serializeObject(Object o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            ObjectOutput out = new ObjectOutputStream(baos);
            out.writeObject(o);
            // Closing before toByteArray flushes the object stream's buffered bytes into baos.
            out.close();
            result = baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Deserialize object
     *
     * @param b byte[]
     * @return Object or <c>null<c/>
     */
    public static Object deserializeObject(byte[] b) {
        // Any failure, including a null or corrupt array, returns null. A caller cannot tell that
        // apart from a serialized null and must cast the result itself.
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (IOException ioe) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
