// Thin stand-in: Glide 3's Priority under its shrunk name (same constants).
package com.a.a;

public enum i_2 { IMMEDIATE, HIGH, NORMAL, LOW }
