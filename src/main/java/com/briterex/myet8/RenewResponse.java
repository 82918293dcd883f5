/*
 * Immutable pair of a response string and a wave length, set by the constructor and read back
 * through two getters.
 */
package com.briterex.myet8;

class RenewResponse {
    public RenewResponse(String strResponse, int nWaveLength) {
        m_nWaveLength = nWaveLength;
        m_strResponse = strResponse;
    }

    public int GetWaveLength() {
        return m_nWaveLength;
    }

    public String GetResponse() {
        return m_strResponse;
    }

    private int m_nWaveLength;
    private String m_strResponse;
}
