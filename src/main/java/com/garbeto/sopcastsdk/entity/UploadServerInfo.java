package com.garbeto.sopcastsdk.entity;

/** The upload server of a stream: its id and where to connect. */
public class UploadServerInfo {
    public String stream_id;
    public String host;
    public int port;
}
