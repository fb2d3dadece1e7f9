// A plain stand-in for the Backendless client's fault, written for this project; not the real library.
package com.backendless.exceptions;

public class BackendlessFault {
    private String m_code;
    private String m_message;

    public BackendlessFault(String code, String message) {
        m_code = code;
        m_message = message;
    }

    public String getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return "BackendlessFault{ code: '" + m_code + "', message: '" + m_message + "' }";
    }
}
