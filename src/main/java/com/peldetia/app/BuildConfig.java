package com.peldetia.app;

public final class BuildConfig {
  public static final String PELDETIA_AI_URL = "https://ai-service.example";
  public static final String PELDETIA_PLUS_CHECKOUT_URL = "https://plus-checkout.example";
  public static final String FIREBASE_EMULATOR_HOST = "";
  public static final String GEMINI_API_KEY = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final String PLACES_API_KEY = "";
  public static final String REVENUECAT_API_KEY = "";
  public static final String APPLICATION_ID = "com.ligaya.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "0.8.7";
}
