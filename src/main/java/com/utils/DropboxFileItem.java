/*
 * Carries one file's name, contents and modified time in public fields. The constructor stores the
 * array it is given without copying it.
 */
package com.utils;

/**
 * One file as native code receives it from DropboxInterface: its name, its bytes and its modified
 * time in milliseconds.
 */
public class DropboxFileItem {
    public String mName;
    public byte[] mData;
    public long mModifiedTime;

    public DropboxFileItem(String name, byte[] data, long modifiedTime) {
        mName = name;
        mData = data;
        mModifiedTime = modifiedTime;
    }
}
