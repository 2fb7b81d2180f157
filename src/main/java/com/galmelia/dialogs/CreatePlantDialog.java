/*
 * A bare dialog subclass that only passes its context on to the platform Dialog.
 */
package com.galmelia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

public class CreatePlantDialog extends Dialog{

    public CreatePlantDialog(@NonNull Context context) {
        super(context);
    }
}
