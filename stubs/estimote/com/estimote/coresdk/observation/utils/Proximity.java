// Stand-in for Estimote's beacon SDK: how near a beacon is.
package com.estimote.coresdk.observation.utils;

public enum Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }
