/*
 * Holds a primary and a secondary string, set once in the constructor and exposed only through
 * getters.
 */
package com.valrevio.dimension.common;

public class LabelPair {

    private String m_primary;
    private String m_secondary;

    public LabelPair(String primary, int id, String secondary) {
        m_primary   = primary;
        m_secondary = secondary;
    }

    public String getSecondary() {
        return m_secondary;
    }

    public String getPrimary() {
        return m_primary;
    }
}
