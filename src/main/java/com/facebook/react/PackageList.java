/*
 * Gives the React host its packages: one ExpoModulesPackage built over the FastCrypto and
 * PaymentListener module classes. Each call returns a new mutable list, so the caller may add to
 * it.
 */
package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import expo.modules.fastcrypto.FastCryptoModule;
import expo.modules.paymentlistener.PaymentListenerModule;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's autolinked packages. A full React Native build generates this file; here it lists the
 * app's own Expo modules.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ExpoModulesPackage(Arrays.asList(FastCryptoModule.class, PaymentListenerModule.class))
    ));
  }
}
