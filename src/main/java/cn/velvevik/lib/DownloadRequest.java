/*
 * Carries the parameters of one download: descriptive text, target file names, offset, request
 * type and HTTP-related strings.
 */
package cn.velvevik.lib;

import java.util.ArrayList;
import java.util.List;

public class DownloadRequest {
    public String title, description, encoding, entry, lang;
    public long offset;
    public int requestType;
    public String savePath, mimeType, referer;
    public List<String> fileNames;

    /**
     * fileNames starts as an empty list so callers can add names without a null check; encoding,
     * entry and lang stay null.
     */
    public DownloadRequest() {
        title = null;
        description = null;
        offset = 0;
        requestType = 0;
        savePath = null;
        mimeType = null;
        referer = null;
        fileNames = new ArrayList<String>();
    }
}
