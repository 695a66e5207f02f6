package app.biometric;

import android.content.DialogInterface;

/** Handles a click on the biometric prompt's negative button. */
public interface ButtonListener extends DialogInterface.OnClickListener {
}
