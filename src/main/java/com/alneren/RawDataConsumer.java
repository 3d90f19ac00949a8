/*
 * Callback that receives a raw data stream together with its file extension, MIME type, charset
 * and JSON metadata.
 */
package com.alneren;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import net.sf.json.JSONObject;

public interface RawDataConsumer
{
    void accept(InputStream source, String fileExt, String mimeType, Charset charset, JSONObject metadata) throws IOException;
}
