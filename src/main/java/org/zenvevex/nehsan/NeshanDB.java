/*
 * Loads a native library when the class is initialized, passes the constructor arguments to native
 * init and keeps the long handle it returns. getConnection hands that handle back to native code
 * to obtain a JDBC Connection.
 */
package org.zenvevex.nehsan;

import java.lang.reflect.Field;
import java.sql.Connection;

public class NeshanDB {
    static {
        System.loadLibrary("neshan");
    }

    private final long internalRefrence;

    public NeshanDB(Object userName, Field passwordStr, Field connectionStr, byte[] key) {
        this.internalRefrence = init(userName, passwordStr, connectionStr, key);
    }

    public Connection getConnection() {
        return newConnection(internalRefrence);
    }

    private native long init(Object userName, Field passwordStr, Field connectionStr, byte[] key);

    private native java.sql.Connection newConnection(long ref);
}
