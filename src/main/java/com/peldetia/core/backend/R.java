package com.peldetia.core.backend;

public final class R {
  private R() {}
}
