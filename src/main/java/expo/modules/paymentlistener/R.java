package expo.modules.paymentlistener;

public final class R {
  private R() {}
}
