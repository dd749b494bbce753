/*
 * Shows one folder at a time in a list dialog and keeps the current folder in a field, so picking
 * a subfolder reopens the dialog there. The parallel entries and names lists share indexes, which
 * is how a tapped row maps back to its File. setStartPath must run before show, and the activity
 * must implement FileListener.
 */
package com.meldania.md5checker.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file chooser: a dialog lists a folder, with an entry to go up, then its folders and files by
 * name. A folder opens in its place; a file closes the dialog and goes to the activity, which is
 * the FileListener.
 */
public class FileBrowser {

    public interface FileListener {
        void onFileSelected(FileBrowser chooser, File file);
    }

    /**
     * Gives other packages a way in, since the FileBrowser constructor is package-private.
     */
    public static class FileChooser extends FileBrowser {
        public FileChooser(Activity activity) {
            super(activity);
        }
    }

    private final Activity activity;
    private File folder;

    FileBrowser(Activity activity) {
        this.activity = activity;
    }

    public FileBrowser setStartPath(String path) {
        folder = new File(path);
        return this;
    }

    public void show() {
        final List<File> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // Only a folder with a parent gets the ".." row, so the root lists its contents alone.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable path or a non-folder; the dialog then shows only
        // "..", if there is a parent.
        if (files == null) files = new File[0];
        Arrays.sort(files);
        // Two passes over the sorted array put folders first, then files, each in File's pathname
        // order; for example, b/ comes before a.txt.
        for (boolean directories : new boolean[]{true, false}) {
            for (File file : files) {
                if (file.isDirectory() == directories) {
                    entries.add(file);
                    names.add(file.getName() + (directories ? "/" : ""));
                }
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(folder.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = entries.get(which);
                        if (chosen.isDirectory()) {
                            folder = chosen;
                            show();
                        } else ((FileListener) activity).onFileSelected(FileBrowser.this, chosen);
                    }
                })
                .show();
    }
}
