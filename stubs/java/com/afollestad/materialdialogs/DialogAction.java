// Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs 0.9): the buttons the app uses.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
