package com.peldetia.core.data;

public final class R {
  private R() {}
}
