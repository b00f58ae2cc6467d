/*
 * Holds a label and value pair and renders it as an HTML fragment: a bold, coloured label, then
 * the value and a fixed suffix.
 */
package org.zenvevex.neshan.routing.cache;

public class PriceLabels {
    public static class PriceLabel {
        public final String label, value;

        public PriceLabel(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("<font color='#10c074'><b>%s</b></font>: %s \u062a\u0648\u0645\u0627\u0646", label, value);
        }

    }

}
