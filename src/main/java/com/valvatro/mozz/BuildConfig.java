package com.valvatro.mozz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
