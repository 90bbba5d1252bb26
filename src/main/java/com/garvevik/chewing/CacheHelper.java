package com.garvevik.chewing;

/**
 * Audio95254 only declares a field of this type and clears it on disconnect; nothing is called.
 */
public class CacheHelper {
}
