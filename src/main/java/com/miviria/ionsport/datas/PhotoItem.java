package com.miviria.ionsport.datas;

/**
 * A photo of a workout record: urlThumbnail is its file path or its address on the server.
 */
public class PhotoItem {
    public String urlThumbnail;
}
