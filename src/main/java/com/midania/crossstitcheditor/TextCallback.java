/*
 * Callbacks that each receive a text string for one action: saving, deleting or opening a design,
 * or viewing an exported file.
 */
package com.midania.crossstitcheditor;

public abstract interface TextCallback {
    public abstract void onSaveDesign(String text);
    public abstract void onDeleteDesign(String text);
    public abstract void onViewExportedFile(String text);
    public abstract void onOpenDesign(String text);
}
