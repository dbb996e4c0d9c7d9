package com.elrorio.inet.http;

/**
 * An HTTP request that uploads a file.  When streaming is enabled, the file
 * that is the body of one of its parts is sent from disk in blocks instead of
 * being read into the message.
 */
public class HttpFileUpload extends HttpRequest {
    private boolean streaming;

    /**
     * Creates a file upload request.
     *
     * @param url       the URL of the request
     * @param streaming true to send the file from disk in blocks
     * @throws HttpException if the URL is not valid
     */
    public HttpFileUpload(String url, boolean streaming) throws HttpException {
        super(url);
        // Set once here; this class has no setter, so the mode is fixed for the life of the
        // request.
        this.streaming = streaming;
    }

    /**
     * Tells whether the file is sent from disk in blocks.
     *
     * @return true if streaming is enabled
     */
    public boolean IsStreamingEnabled() {
        return streaming;
    }
}
