/*
 * Static wrappers that each forward their arguments to one platform call for biometric prompts,
 * keystore key specs or task descriptions. None of them checks the SDK level itself.
 */
package app.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;


import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

/** 按 SDK 版本调用的平台 API 入口，调用方负责版本判断。 */
public abstract class ApiHelper {

  /**
   * The executor runs the listener when the negative button is pressed.
   */
  public static void setNegativeButtonCompat(BiometricPrompt.Builder b, CharSequence text, ExecutorService executor, DialogInterface.OnClickListener listener) {
    b.setNegativeButton(text, executor, listener);
  }

  /**
   * Requests StrongBox backing; key generation then fails with StrongBoxUnavailableException on
   * devices without StrongBox.
   */
  public static void applyStrongBoxBacked(KeyGenParameterSpec.Builder spec) {
    spec.setIsStrongBoxBacked(true);
  }

  /**
   * Icon 0 means no icon; note that the arguments are taken as color first and title second but
   * passed as title first.
   */
  public static ActivityManager.TaskDescription newTaskDescription(
      int colorPrimary, String title) {
    return new ActivityManager.TaskDescription(
        title, /* icon= */ 0, colorPrimary);
  }

  public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
    return new BiometricPrompt.Builder(context);
  }

  public static BiometricPrompt.CryptoObject newCryptoObject(Cipher c) {
    return new BiometricPrompt.CryptoObject(c);
  }

  /**
   * Returns the builder for chaining, while applyUnlockedDeviceRequired sets the same flag without
   * returning it.
   */
  public static KeyGenParameterSpec.Builder withUnlockedDeviceRequired(
      KeyGenParameterSpec.Builder spec) {
    return spec.setUnlockedDeviceRequired(true);
  }

  public static void applyUnlockedDeviceRequired(
      KeyGenParameterSpec.Builder spec) {
    spec.setUnlockedDeviceRequired(true);
  }

  public static void setNegativeButtonWithExecutor(
      BiometricPrompt.Builder b, CharSequence text, ExecutorService executor, DialogInterface.OnClickListener listener) {
    b.setNegativeButton(text, executor, listener);
  }

  /** 仅做类型检查：参数不是 AuthenticationResult 时抛 ClassCastException。 */
  public static void checkAuthenticationResult(Object o) {
    BiometricPrompt.AuthenticationResult result = (BiometricPrompt.AuthenticationResult) o;
  }

  public static void doNothing() {}

}
