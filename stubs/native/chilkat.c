/* Empty stand-in for the native Chilkat library: it only lets System.loadLibrary("chilkat") succeed. */
