package com.cylenex.autosync.sync;

import android.content.Context;

import com.cylenex.autosync.R;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * How a pair syncs. The codes are stored: 0 two-way, 1x upload methods, 2x download methods.
 */
public enum SyncMethod {
    TWO_WAY(0),
    UPLOAD_ONLY(10),
    UPLOAD_MIRROR(11),
    UPLOAD_THEN_DELETE(12),
    DOWNLOAD_THEN_DELETE(21),
    DOWNLOAD_MIRROR(22);

    private final int code;

    SyncMethod(int code) {
        this.code = code;
    }

    public static SyncMethod fromInt(int code) {
        for (SyncMethod method : values()) {
            if (method.code == code)
                return method;
        }
        throw new IllegalArgumentException("Unknown sync method " + code);
    }

    /**
     * The name from R.array.sync_method_names, which lists the methods in this enum's order.
     */
    public static String displayMethodName(Context context, SyncMethod method) {
        return context.getResources().getStringArray(R.array.sync_method_names)[method.ordinal()];
    }

    /**
     * The methods in the order of the spinner lists: all of them, or for a local folder the app
     * can't write to, only those that never change it.
     */
    private static SyncMethod[] spinnerMethods(boolean invalidLocal) {
        return invalidLocal ? new SyncMethod[]{UPLOAD_ONLY, UPLOAD_MIRROR} : values();
    }

    public static SyncMethod positionToMethod(int position, boolean invalidLocal) {
        SyncMethod[] methods = spinnerMethods(invalidLocal);
        return position >= 0 && position < methods.length ? methods[position] : methods[0];
    }

    /**
     * A method the list doesn't offer maps to the first position.
     */
    public static int methodToPos(SyncMethod method, boolean invalidLocal) {
        SyncMethod[] methods = spinnerMethods(invalidLocal);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i] == method)
                return i;
        }
        return 0;
    }

    public boolean canUpload() {
        return this == TWO_WAY || code / 10 == 1;
    }

    public boolean canDownload() {
        return this == TWO_WAY || code / 10 == 2;
    }

    public int toInt() {
        return code;
    }

    /**
     * Writes the code. Reads a code or a name.
     */
    public static class SyncMethodTypeAdapter extends TypeAdapter<SyncMethod> {
        @Override
        public void write(JsonWriter out, SyncMethod value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(value.toInt());
        }

        @Override
        public SyncMethod read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.NUMBER)
                return fromInt(in.nextInt());
            return valueOf(in.nextString());
        }
    }
}
