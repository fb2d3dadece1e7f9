// A plain stand-in for the Backendless client's uploaded file, written for this project; not the real library.
package com.backendless.files;

public class BackendlessFile {
    private String m_fileURL;

    public BackendlessFile(String fileURL) {
        m_fileURL = fileURL;
    }

    public String getFileURL() {
        return m_fileURL;
    }
}
