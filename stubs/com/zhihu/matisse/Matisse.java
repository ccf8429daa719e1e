/*
 * Stand-in for the Matisse image picker library, which no registry here serves. It holds only
 * what the app calls: obtainResult, the image Uris that the picker's result intent carries.
 */
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects Uris from the intent's ClipData or data Uri, unlike Matisse, which reads them from its
 * own result extra.
 */
public final class Matisse {

    /** The result's ClipData items, else its data Uri, else none. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
