package com.garbeto.sopcastsdk.entity;

public class UploadServerResponse {
    public UploadServerInfo params;
}
