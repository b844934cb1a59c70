package com.brinetec.androidFreeTelechargementgest;

/**
 * Main declares a field of this type and never uses it.
 */
public class ListDownloadAdapter {

}
