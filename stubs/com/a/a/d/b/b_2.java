// Thin stand-in: Glide 3's DiskCacheStrategy under its shrunk name (the constant the app uses).
package com.a.a.d.b;

public enum b_2 { NONE }
