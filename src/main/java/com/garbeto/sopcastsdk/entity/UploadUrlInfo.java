package com.garbeto.sopcastsdk.entity;

public class UploadUrlInfo {
    public int error_code;
    public String upload_url;
}
