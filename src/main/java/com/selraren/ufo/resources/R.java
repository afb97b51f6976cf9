package com.selraren.ufo.resources;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int app_name =
    2131623964;

    private string() {
    }
  }

  public static final class drawable {
    public static final int notifybg1412 =
    2131099835;

    private drawable() {
    }
  }

}
