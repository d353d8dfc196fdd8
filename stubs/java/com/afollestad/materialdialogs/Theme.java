// Stand-in for com.afollestad.materialdialogs.Theme (material-dialogs 0.9): only the value the app uses.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT
}
