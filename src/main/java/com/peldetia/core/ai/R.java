package com.peldetia.core.ai;

public final class R {
  private R() {}
}
