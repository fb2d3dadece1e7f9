// A plain stand-in for the Backendless client's user, written for this project; not the real library.
package com.backendless;

import java.util.HashMap;
import java.util.Map;

public class BackendlessUser {
    final Map<String, Object> m_properties = new HashMap<String, Object>();

    public void setEmail(String email) {
        m_properties.put("email", email);
    }

    public void setPassword(String password) {
        m_properties.put("password", password);
    }

    public void setProperty(String key, Object value) {
        m_properties.put(key, value);
    }

    public String getObjectId() {
        return (String) m_properties.get("objectId");
    }
}
