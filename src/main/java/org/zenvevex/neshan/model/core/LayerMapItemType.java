/*
 * Kinds of map source a LayerMapItem can hold, offline or online.
 */
package org.zenvevex.neshan.model.core;

public enum LayerMapItemType {
    offlineVector, onlineVector, onlineVector3D,onlineVectorTraffic, offlineRaster, onlineRaster;
}
