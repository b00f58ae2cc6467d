/*
 * A vector tile layer that remembers each style parameter it has sent to its decoder, so
 * re-applying a value that is already in force does nothing.
 */
package org.zenvevex.neshan.map;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.util.StringUtils;
import org.talsario.datasources.TileDataSource;
import org.talsario.layers.VectorTileLayer;
import org.talsario.vectortiles.MBVectorTileDecoder;

public class StyledTileLayer extends VectorTileLayer {

    private String styleName;
    private MBVectorTileDecoder decoder;
    private Map<String, String> styleParameters;
    public StyledTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource, decoder);
        this.decoder = decoder;
        styleParameters = new HashMap<>();
    }

    /**
     * Returns false and leaves the decoder untouched when the stored value is non-empty and equal.
     * Otherwise it sets the value on the decoder, records it and returns true, so an empty value
     * is re-sent every time.
     */
    public boolean applyStyleParameter(String parameter, String valueString){
        String value = styleParameters.get(parameter);
        if (StringUtils.isNotEmpty(value)&& value.equals(valueString)) {
            return false;
        }else{
            decoder.setStyleParameter(parameter , valueString);
            styleParameters.put(parameter,valueString);
        }
        return true;
    }
    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }
}
