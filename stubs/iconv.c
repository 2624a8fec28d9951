/*
 * Stand-in for the native iconv library (libiconv.so) that ZBar's Android package ships next to
 * libzbarjni.so. The JVM build decodes in Java (ZXing), so nothing here is needed; the library
 * only exists so that ScanFragment's System.loadLibrary("iconv") finds a library to load.
 */
