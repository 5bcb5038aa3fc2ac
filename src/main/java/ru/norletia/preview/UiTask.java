/*
 * Runnable that, when run, sends its text to exportDocument for action 0, openExternal for 1, and
 * copyText for any other code. Its fields are public and are read only at run time.
 */
package ru.norletia.preview;

public class UiTask implements Runnable {
    public MainActivity activity;
    public int action;
    public String text;

    public UiTask(MainActivity activity, int action, String text) {
        this.activity = activity;
        this.action = action;
        this.text = text;
    }

    @Override public void run() {
        if (action == 0) activity.exportDocument(text);
        else if (action == 1) activity.openExternal(text);
        else activity.copyText(text);
    }
}
