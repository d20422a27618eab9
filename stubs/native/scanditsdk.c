/* Stand-in for the native recognition library: empty, so that System.loadLibrary finds a library to load. The recognition itself runs in stubs/java. */
