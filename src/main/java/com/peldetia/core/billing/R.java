package com.peldetia.core.billing;

public final class R {
  private R() {}
}
