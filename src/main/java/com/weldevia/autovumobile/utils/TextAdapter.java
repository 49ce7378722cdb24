package com.weldevia.autovumobile.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that does nothing, so callers override only the events they need.
 */
public abstract class TextAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
