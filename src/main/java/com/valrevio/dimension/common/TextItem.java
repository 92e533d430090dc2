/*
 * Holds one string of text; HorizontalListAdapter shows it in a row.
 */
package com.valrevio.dimension.common;

public class TextItem {
    public String text;
}
