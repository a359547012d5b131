package org.obdevik.deco.android;

public final class BuildConfig {

  public static final boolean DEBUG = true;
}
