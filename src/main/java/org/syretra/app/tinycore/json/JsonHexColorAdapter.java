/*
 * Moshi adapter pair that turns a hex color string into a qualified int and writes the int back as
 * hex.
 */
package org.syretra.app.tinycore.json;

import android.graphics.Color;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public final class JsonHexColorAdapter {

    @FromJson @JsonHexColor
    public final int fromJson(String json) {
        return Color.parseColor(json);
    }

    @ToJson
    public final String toJson(@JsonHexColor int color) {
        // Prints all 32 bits as eight lowercase hex digits, alpha first. For example, opaque red
        // 0xFFFF0000 gives "#ffff0000".
        return String.format("#%08x", color);
    }

}
