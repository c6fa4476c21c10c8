package com.elnedor.okulaile.Models;

/** 10 while no video job runs. */
public class VideoUploadStatusState {
    public static int VideoUploadStatus = 10;
}
