package com.midania.crossstitcheditor;

/**
 * Text change callbacks. Each one receives the text concerned.
 */
public abstract interface TextCallback {
    public abstract void onRemoveText(String text);
    public abstract void onAddText(String text);
    public abstract void onSelectText(String text);
    public abstract void onClearText(String text);
}
