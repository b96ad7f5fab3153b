// Thin stand-in: Glide 3's GenericLoaderFactory under its shrunk name; the app only receives it.
package com.a.a.d.c;

public final class c_2 {
}
