package com.sun.jna.win32;

import com.sun.jna.Library;

/**
 * Stand-in for JNA's Windows-only StdCallLibrary, for running off Windows. JNA refuses the stdcall
 * convention there; this marker only extends Library, so Kernel32 binds with the C convention to
 * the kernel32 stand-in (kernel32.c). It is compiled into the test classes, ahead of JNA's jar.
 */
public interface StdCallLibrary extends Library {
}
