/*
 * Marker type shared by the DAO classes; it declares no methods.
 */
package org.zenvevex.neshan.data.dao;

public interface Dao {
}
