package expo.modules.fastcrypto;

public final class R {
  private R() {}
}
