package com.dalrivia.rn_qrcode_reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
